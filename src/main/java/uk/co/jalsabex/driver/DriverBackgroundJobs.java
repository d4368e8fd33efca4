/*
 * Schedules and runs three persisted JobScheduler jobs: a pending update check, a registration
 * retry and a periodic location-sharing recovery. Static entry points record what is owed in a
 * private SharedPreferences file and schedule the matching job. onStartJob runs the matching
 * static routine on a worker thread and reports the result back on the main thread. Update work is
 * marked by a random token, so a request that arrives during a check keeps the job alive. Location
 * work stores the device and consent time of a GPS grant and stops once that grant changes or
 * tracking starts, with two locks guarding these records and a runtime receiver.
 */
package uk.co.jalsabex.driver;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DriverBackgroundJobs extends JobService {
    static final int UPDATE = 811;
    static final int REGISTRATION = 812;
    static final int LOCATION = 813;
    static final String RECOVERY = "driver-location-recovery";
    private static final Object LOCATION_LOCK = new Object();
    private static final Object UPDATE_LOCK = new Object();
    /**
     * Process-wide flag that lets only one update check run at a time, whether it is started by a
     * message or by the job.
     */
    private static final AtomicBoolean checking = new AtomicBoolean();
    /**
     * Held statically so that cancelLocation can unregister the same receiver that
     * watchLocationSwitch registered, from any context.
     */
    private static BroadcastReceiver locationMode;
    private final ExecutorService workers = Executors.newFixedThreadPool(3);
    /**
     * Maps each job id to the parameters of its current run, so a result that arrives after a stop
     * or a newer start is dropped.
     */
    private final Map<Integer, JobParameters> active = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    private static SharedPreferences state(Context context) {
        return context.getSharedPreferences("driver_background_jobs", MODE_PRIVATE);
    }

    private static void schedule(Context context, int job) { schedule(context, job, false); }

    /**
     * Without replace, an already pending job with this id is kept as is; with replace, a new one
     * is always scheduled, and each carries a fresh random generation extra so it never equals the
     * one it supersedes.
     */
    private static void schedule(Context context, int job, boolean replace) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler == null || !replace && scheduler.getPendingJob(job) != null) return;
        JobInfo.Builder builder = new JobInfo.Builder(job, new ComponentName(context, DriverBackgroundJobs.class));
        if (replace) {
            PersistableBundle extras = new PersistableBundle();
            extras.putString("generation", UUID.randomUUID().toString());
            builder.setExtras(extras);
        }
        builder.setPersisted(true);
        // Location runs every 15 minutes (900000 ms) with no network requirement; the other jobs
        // need any network and back off exponentially from 30 s when they ask to be rescheduled.
        if (job == LOCATION) builder.setPeriodic(15 * 60_000L);
        else builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL);
        // Scheduling failures are swallowed, so callers cannot tell whether the job now exists.
        try { scheduler.schedule(builder.build()); } catch (IllegalStateException | SecurityException ignored) {}
    }

    static void registration(Context context) { schedule(context, REGISTRATION); }

    static void registrationChanged(Context context) { schedule(context, REGISTRATION, true); }

    /**
     * The token is committed synchronously before the job is scheduled, so the job always finds
     * it; the check is then also tried at once on the caller's thread.
     */
    static void updateReceived(Context context, String url) {
        synchronized (UPDATE_LOCK) {
            state(context).edit().putString("update", UUID.randomUUID().toString()).commit();
            schedule(context, UPDATE, true);
        }
        runUpdate(context, url);
    }

    /**
     * Returns false when another check already holds the flag, which the job treats as not
     * finished and retries.
     */
    static boolean runUpdate(Context context, String url) {
        if (!checking.compareAndSet(false, true)) return false;
        try { return checkUpdate(context, url); } finally { checking.set(false); }
    }

    /**
     * Example: token "A" is read and the check succeeds; if the store still holds "A" it is
     * removed and the commit result returned, but if token "B" arrived meanwhile, the result is
     * false because the key remains. A failed check likewise leaves the token in place; the policy
     * broadcast and required-update notice are sent either way.
     */
    private static boolean checkUpdate(Context context, String url) {
        String pending = state(context).getString("update", "");
        if (pending.isEmpty()) return true;
        boolean checked = false;
        try { DriverUpdates.check(context, url); checked = true; } catch (Exception ignored) {}
        context.sendBroadcast(new Intent("uk.co.jalsabex.driver.UPDATE_POLICY").setPackage(context.getPackageName()));
        DriverMessaging.showRequiredUpdate(context);
        synchronized (UPDATE_LOCK) {
            if (!checked || !pending.equals(state(context).getString("update", ""))) {
                return !state(context).contains("update");
            }
            return state(context).edit().remove("update").commit();
        }
    }

    /**
     * Only work whose marker survived is re-armed; with no grant the saved location record is
     * cleared, and with permission lost the loss is reported but the record is kept.
     */
    static void afterRestart(Context context) {
        if (state(context).contains("update")) schedule(context, UPDATE);
        if (DriverRegistrationRetry.pending(context)) registration(context);
        PhoneState state = new PhoneState(context);
        PhoneState.GpsGrant grant = state.gpsGrant();
        if (grant == null) { cancelLocation(context, state(context).getString("gpsDevice", "")); return; }
        if (!DriverGpsService.permissions(context)) {
            try { state.gpsPermissionLost(); } catch (Exception ignored) {}
            return;
        }
        rememberLocation(context, grant); runLocation(context);
    }

    /** Re-arms the jobs after the phone restarts or the app is updated. */
    public static final class Restart extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) { afterRestart(context); }
    }

    /**
     * Saves the grant's identity, keeps or schedules the periodic job and starts watching location
     * mode, all under the location lock.
     */
    private static void rememberLocation(Context context, PhoneState.GpsGrant grant) {
        synchronized (LOCATION_LOCK) {
            state(context).edit().putString("gpsDevice", grant.device())
                    .putLong("gpsConsent", grant.consentedAt()).commit();
            schedule(context, LOCATION); watchLocationSwitch(context); }
    }

    /**
     * Unlike afterRestart, this also posts the recovery notification at once.
     */
    static void waitForLocation(Context context) {
        PhoneState.GpsGrant grant = new PhoneState(context).gpsGrant();
        if (grant == null || !DriverGpsService.permissions(context)) return;
        rememberLocation(context, grant);
        locationNotice(context, grant);
    }

    /**
     * True only when the grant matches both the saved device and the saved consent time; any
     * mismatch marks it as a different grant.
     */
    private static boolean expected(Context context, PhoneState.GpsGrant grant) {
        return grant != null && grant.device().equals(state(context).getString("gpsDevice", ""))
                && grant.consentedAt() == state(context).getLong("gpsConsent", -1);
    }

    /**
     * Registers at most one receiver per process, and only while a device is saved; it uses the
     * application context so it outlives the caller, and every location mode change reruns
     * runLocation.
     */
    private static void watchLocationSwitch(Context context) {
        synchronized (LOCATION_LOCK) {
            if (locationMode != null || !state(context).contains("gpsDevice")) return;
            Context runtime = context.getApplicationContext();
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context received, Intent intent) { runLocation(received); }
            };
            ContextCompat.registerReceiver(runtime, receiver,
                    new IntentFilter(LocationManager.MODE_CHANGED_ACTION),
                    ContextCompat.RECEIVER_NOT_EXPORTED);
            locationMode = receiver;
        }
    }

    /**
     * A true result means the job has nothing left to do; with no saved device it is done at once.
     */
    static boolean runLocation(Context context) {
        String saved; long consent;
        synchronized (LOCATION_LOCK) {
            saved = state(context).getString("gpsDevice", "");
            consent = state(context).getLong("gpsConsent", -1);
        }
        if (saved.isEmpty()) return true;
        PhoneState state = new PhoneState(context);
        PhoneState.GpsGrant grant = state.gpsGrant();
        // The record is cleared only if its consent time is unchanged since it was read, so a
        // grant remembered in between is not wiped.
        if (grant == null || !saved.equals(grant.device()) || consent != grant.consentedAt()) {
            synchronized (LOCATION_LOCK) {
                if (consent == state(context).getLong("gpsConsent", -1)) cancelLocation(context, saved);
            }
            return true;
        }
        if (!DriverGpsService.permissions(context)) {
            try { state.gpsPermissionLost(); } catch (Exception ignored) {}
            cancelLocation(context, saved);
            return true;
        }
        // The grant and saved record are checked again under the notification lock, since either
        // may have changed since they were first read.
        synchronized (PhoneState.notificationLock) {
            if (!grant.equals(state.gpsGrant()) || !expected(context, grant)) return true;
            watchLocationSwitch(context);
            if (!DriverGpsService.start(context)) locationNotice(context, grant);
        }
        // Done only once the saved consent no longer belongs to this grant.
        return !expected(context, grant);
    }

    /**
     * Once tracking is running for the saved grant, the record, job, receiver and notice are no
     * longer needed.
     */
    static void trackingStarted(Context context, PhoneState.GpsGrant grant) {
        synchronized (LOCATION_LOCK) {
            if (!expected(context, grant)) return;
            cancelLocation(context, grant.device());
        }
    }

    /**
     * Acts only when the device matches the saved one, so a caller holding an old or empty device
     * cannot clear a newer record.
     */
    static void cancelLocation(Context context, String device) {
        synchronized (LOCATION_LOCK) {
            if (device.isEmpty() || !device.equals(state(context).getString("gpsDevice", ""))) return;
            state(context).edit().remove("gpsDevice").remove("gpsConsent").commit();
            context.getSystemService(JobScheduler.class).cancel(LOCATION);
            if (locationMode != null) { context.getApplicationContext().unregisterReceiver(locationMode); locationMode = null; }
            context.getSystemService(NotificationManager.class).cancel(RECOVERY, 1);
        }
    }

    /**
     * Nothing is posted for a stale grant, without the notification permission on API 33 and
     * later, or when notifications are off; the fixed tag and id make repeated posts replace one
     * notification, which cancelLocation removes.
     */
    private static void locationNotice(Context context, PhoneState.GpsGrant grant) {
        synchronized (LOCATION_LOCK) {
            if (!expected(context, grant) || Build.VERSION.SDK_INT >= 33
                    && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            { return; }
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (!manager.areNotificationsEnabled()) return;
            manager.createNotificationChannel(new NotificationChannel("driver_location",
                    "Driver location sharing", NotificationManager.IMPORTANCE_LOW));
            boolean enabled = DriverGpsService.enabled(context);
            PendingIntent open = PendingIntent.getActivity(context, 74,
                    new Intent(context, DriverActivity.class).setAction("uk.co.jalsabex.driver.OPEN_LOCATION"),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            try {
                manager.notify(RECOVERY, 1, new NotificationCompat.Builder(context, "driver_location")
                        .setSmallIcon(R.drawable.driver_notification)
                        .setContentTitle(enabled ? "Resume location sharing" : "Location sharing paused")
                        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE).setOnlyAlertOnce(true)
                        .setShowWhen(false).setContentIntent(open).setAutoCancel(true).build());
            } catch (SecurityException ignored) {}
        }
    }

    /**
     * Returns true because the work continues on a worker thread and ends with jobFinished.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        int id = params.getJobId();
        active.put(id, params);
        workers.execute(() -> {
            boolean ok = true;
            // A runtime exception counts as failure, so update and registration jobs are
            // rescheduled.
            try {
                if (id == UPDATE) ok = runUpdate(this, BuildConfig.DRIVER_ORIGIN);
                else if (id == REGISTRATION) ok = DriverRegistrationRetry.run(this, new DriverApi());
                else if (id == LOCATION) ok = runLocation(this);
            } catch (RuntimeException ignored) { ok = false; }
            boolean finished = ok;
            main.post(() -> {
                // Skips the result if the job was stopped or restarted with other parameters while
                // the worker ran.
                if (active.get(id) != params) return;
                active.remove(id);
                // Complete also requires the stored state to be clear; for example, a registration
                // run that returns true while a retry is still pending is not complete.
                boolean complete = finished
                        && (id != REGISTRATION || !DriverRegistrationRetry.pending(this))
                        && (id != UPDATE || !state(this).contains("update"));
                // Location never asks for a reschedule because it is periodic; the other jobs ask
                // whenever they are not complete, using the backoff set in schedule.
                jobFinished(params, id != LOCATION && !complete);
            });
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Removes only this run's entry and asks the system to reschedule the stopped job.
        active.remove(params.getJobId(), params);
        return true;
    }

    @Override
    public void onDestroy() { active.clear(); workers.shutdownNow(); super.onDestroy(); }
}
