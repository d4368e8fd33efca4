/*
 * A foreground service that captures the device's location, stores accepted fixes in a local queue
 * and uploads them in batches while GPS sharing is permitted. onStartCommand promotes the service
 * with a notification, registers for network changes and starts a self-rescheduling tick on a
 * private handler thread. Each tick checks eligibility, (re)registers providers, probes for a
 * current fix when the newest fix is stale, and starts an upload. Provider callbacks, probes and
 * upload results all funnel onto that handler thread, which owns most fields. Uploads run on a
 * single sender thread, and their results are posted back to the handler. The volatile fields are
 * the state read across threads, and onDestroy sets stopped first so late callbacks see it.
 */
package uk.co.jalsabex.driver;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.SQLException;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.OperationCanceledException;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

// Orchestrates driver GPS capture and upload.
public final class DriverGpsService extends Service implements LocationListener {
    static final String CHANNEL = "driver_location";
    static final String CHANGED = "uk.co.jalsabex.driver.GPS_CHANGED";
    static final String OPEN = "uk.co.jalsabex.driver.OPEN_LOCATION";
    /**
     * The same id is used for startForeground and later notify calls, so a repost replaces the
     * ongoing notice rather than adding a second one.
     */
    private static final int NOTIFICATION = 72;
    /**
     * Starting upload backoff; each failure doubles it up to 25 s, giving waits of 5, 10, 20, 25,
     * 25 s.
     */
    private static final long FIRST_RETRY = 5_000;
    /**
     * A one-shot current-location request that has not answered within 12 s is cancelled and its
     * provider slot freed.
     */
    private static final long PROBE_TIMEOUT = 12_000;

    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    DriverApi api = new DriverApi();
    private PhoneState phone;
    private DriverGpsQueue queueOwner;
    private LocationManager manager;
    private ConnectivityManager network;
    private HandlerThread thread;
    private Handler handler;
    /**
     * Providers currently registered for continuous updates; configure compares this with the
     * wanted set to avoid re-registering.
     */
    private final Set<String> providers = new HashSet<>();
    /**
     * At most one outstanding probe per provider. The map is guarded by its own monitor because
     * cancelProbes can run on the main thread from the mode receiver.
     */
    private final Map<String, CancellationSignal> probes = new HashMap<>();
    private DriverGpsSampling sampling = new DriverGpsSampling();
    /**
     * The in-flight upload's DayRead, so cancelUpload can reach it from another thread.
     */
    private volatile DriverApi.DayRead transfer;
    private volatile boolean stopped;
    private boolean promoted;
    private boolean networkRegistered;
    private boolean sending;
    private boolean preciseWaiting;
    /**
     * Starts true so the first tick tries to send anything already stored.
     */
    private boolean queued = true;
    private boolean stationary;
    private boolean pausedBySettings;
    private volatile boolean locationEnabled;
    /**
     * Chosen so now - probedAt is at least 25 000 on the first check (for example 1 000 - (-25
     * 000) = 26 000), letting a probe run at once.
     */
    private long probedAt = -25_000;
    private long retryAt;
    private long nextUploadAt;
    private long retryDelay = FIRST_RETRY;
    private long samplingConsent;
    private String samplingDevice = "";
    /**
     * Fixes timed before this elapsed-realtime mark are rejected. It moves forward on promotion,
     * on each location-switch flip and on a grant change, so fixes captured before those events
     * are never stored.
     */
    private volatile long captureSinceNanos;

    private final BroadcastReceiver locationMode = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On API 30+ the broadcast carries the new switch state, which is applied first.
            if (Build.VERSION.SDK_INT >= 30
                    && intent.hasExtra(LocationManager.EXTRA_LOCATION_ENABLED)) {
                observeLocationSwitch(intent.getBooleanExtra(LocationManager.EXTRA_LOCATION_ENABLED, false));
            }
            // The state is then re-read from the system, covering older releases and broadcasts
            // without the extra.
            observeLocationSwitch(enabled(context));
            handler.post(tickSoon);
        }
    };

    /**
     * Held as one instance so removeCallbacks(publish) can cancel a delayed upload before a new
     * one is scheduled.
     */
    private final Runnable publish = this::upload;
    private final ConnectivityManager.NetworkCallback connectivity =
            new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network available) { handler.post(() -> {
            // A newly available network clears both the failure backoff and the idle wait, so
            // queued fixes go out immediately.
            retryAt = 0;
            nextUploadAt = 0;
            upload();
        }); }
        @Override
        public void onLost(Network lost) { handler.post(() -> {
            // onLost can fire while another network is still active, so freshness is marked
            // unavailable only when none remains.
            if (network.getActiveNetwork() == null) DriverGpsLight.unavailable(samplingDevice);
        }); }
    };
    private final Runnable tick = new Runnable() { @Override public void run() {
        if (stopped || !eligible()) return;
        boolean switchedOn = enabled(DriverGpsService.this);
        observeLocationSwitch(switchedOn);
        if (!switchedOn) {
            // The teardown and paused notice run only on the first tick after the switch goes off;
            // later ticks just reschedule.
            if (!pausedBySettings) {
                manager.removeUpdates(DriverGpsService.this);
                providers.clear();
                showNotice(true);
                changed();
            }
            // While location is off the loop polls every five minutes; the mode receiver and
            // provider callbacks wake it sooner through tickSoon.
            handler.removeCallbacks(this);
            handler.postDelayed(this, 5 * 60_000L);
            return;
        }
        if (pausedBySettings) showNotice(false);
        // configure runs first so providers and any grant-change resets are in place before
        // probing and uploading; scheduleCheck then sets the next tick.
        configure(); checkForFix(); upload(); scheduleCheck();
    } };
    /**
     * Removing the pending tick before running keeps a single tick chain alive.
     */
    private final Runnable tickSoon = () -> { handler.removeCallbacks(tick); tick.run(); };

    static boolean foregroundPermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    static boolean permissions(Context context) {
        // Background location is a separate permission only from API 29; older releases need just
        // the fine permission.
        return foregroundPermission(context) && (Build.VERSION.SDK_INT < 29
                || context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED);
    }

    static boolean enabled(Context context) {
        LocationManager location = context.getSystemService(LocationManager.class);
        return location != null && location.isLocationEnabled();
    }

    /**
     * Synchronized because it is called from the main-thread receiver and the handler thread. Only
     * transitions act; on a switch to off, probes and the in-flight upload are cancelled.
     */
    private synchronized void observeLocationSwitch(boolean nowEnabled) {
        if (locationEnabled == nowEnabled) return;
        locationEnabled = nowEnabled;
        captureSinceNanos = SystemClock.elapsedRealtimeNanos();
        if (!nowEnabled) {
            DriverGpsLight.unavailable(samplingDevice);
            cancelProbes();
            cancelUpload();
        }
    }

    static boolean start(Context context) {
        // Returns false without starting when permissions or the location switch are missing, and
        // also when the platform refuses a foreground start.
        if (!permissions(context) || !enabled(context)) return false;
        try { context.startForegroundService(
                new Intent(context, DriverGpsService.class)); return true; }
        catch (IllegalStateException | SecurityException ignored) { return false; }
    }

    /**
     * An empty device id is a no-op. Otherwise the service is stopped and that device's stored
     * fixes are deleted; database errors are ignored.
     */
    static void retire(Context context, String device) {
        if (device.isEmpty()) return;
        DriverGpsLight.unavailable(device);
        DriverBackgroundJobs.cancelLocation(context, device);
        context.stopService(new Intent(context, DriverGpsService.class));
        try (DriverGpsQueue queue = new DriverGpsQueue(context)) { queue.removeDevice(device); }
        catch (SQLException ignored) { }
    }

    private void changed() { sendBroadcast(new Intent(CHANGED).setPackage(getPackageName())); }

    @Override public void onCreate() {
        super.onCreate();
        phone = new PhoneState(this);
        queueOwner = new DriverGpsQueue(this);
        manager = getSystemService(LocationManager.class);
        // Seeded with the real state so the first observed switch is compared correctly.
        locationEnabled = enabled(this);
        network = getSystemService(ConnectivityManager.class);
        thread = new HandlerThread("Driver locations");
        thread.start();
        handler = new Handler(thread.getLooper());
        ContextCompat.registerReceiver(this, locationMode,
                new IntentFilter(LocationManager.MODE_CHANGED_ACTION),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (!eligible()) return START_NOT_STICKY;
        try {
            // Only the first promotion sets the capture mark, so repeated start commands do not
            // discard fixes already arriving.
            if (!promoted) captureSinceNanos = SystemClock.elapsedRealtimeNanos();
            // promoted is still false on the first call, so showNotice calls startForeground; if
            // that throws, the catch path waits for location and stops.
            showNotice(!enabled(this));
            promoted = true;
            DriverBackgroundJobs.trackingStarted(this, phone.gpsGrant());
        } catch (SecurityException | IllegalStateException denied) {
            DriverBackgroundJobs.waitForLocation(this);
            changed();
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // The network callback is registered once per service instance and unregistered in
        // onDestroy.
        if (!networkRegistered) {
            network.registerDefaultNetworkCallback(connectivity);
            networkRegistered = true;
        }
        handler.removeCallbacks(tick);
        handler.post(tick);
        return START_STICKY;
    }

    private void showNotice(boolean locationOff) {
        pausedBySettings = locationOff;
        NotificationManager notifications = getSystemService(NotificationManager.class);
        notifications.createNotificationChannel(new NotificationChannel(
                CHANNEL, "Driver location sharing", NotificationManager.IMPORTANCE_LOW));
        PendingIntent target = PendingIntent.getActivity(this, 0,
                new Intent(this, DriverActivity.class).setAction(OPEN),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.driver_notification).setContentTitle(
                        locationOff ? "Location sharing paused" : "Location sharing")
                .setContentIntent(target)
                .setOngoing(true).setOnlyAlertOnce(true).setShowWhen(false)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .build();
        // Once promoted, the notice is reposted under the same id to switch between the normal and
        // paused titles.
        if (promoted) {
            notifications.notify(NOTIFICATION, notification);
        } else if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICATION, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(NOTIFICATION, notification);
        }
    }

    /**
     * Checking has side effects: a failed permission or grant check stops the service. Before
     * promotion a disabled switch also stops it.
     */
    private boolean eligible() {
        if (stopped) return false;
        if (!permissions(this)) {
            cancelProbes();
            cancelUpload();
            // Failures here are swallowed so the stop still proceeds.
            try { phone.gpsPermissionLost(); } catch (Exception ignored) { }
            changed();
            stopSelf();
            return false;
        }
        // An already promoted service stays up with the paused notice instead.
        if (!promoted && !enabled(this)) {
            DriverBackgroundJobs.waitForLocation(this);
            changed();
            stopSelf();
            return false;
        }
        if (phone.gpsGrant() == null) {
            DriverGpsLight.unavailable(samplingDevice);
            changed();
            stopSelf();
            return false;
        }
        return true;
    }

    private void configure() {
        if (stopped || !permissions(this) || !enabled(this)) return;
        PhoneState.GpsGrant grant = phone.gpsGrant();
        if (grant == null) return;
        // A different device or consent time starts fresh sampling and upload state. The capture
        // mark moves only when a previous device existed, since onStartCommand already set it on
        // first promotion.
        if (!grant.device().equals(samplingDevice) || grant.consentedAt() != samplingConsent) {
            if (!samplingDevice.isEmpty()) captureSinceNanos = SystemClock.elapsedRealtimeNanos();
            samplingDevice = grant.device();
            samplingConsent = grant.consentedAt();
            sampling = new DriverGpsSampling();
            cancelProbes();
            probedAt = -25_000; retryAt = 0; nextUploadAt = 0; retryDelay = FIRST_RETRY; preciseWaiting = false; queued = true;
        }
        // Wanted providers are GPS plus one of fused (API 31+) or network; with gps, fused and
        // network all enabled on API 33 the set is {gps, fused}.
        List<String> available = manager.getProviders(true);
        Set<String> wanted = new LinkedHashSet<>();
        if (available.contains(LocationManager.GPS_PROVIDER)) wanted.add(LocationManager.GPS_PROVIDER);
        if (Build.VERSION.SDK_INT >= 31 && available.contains(LocationManager.FUSED_PROVIDER))
            wanted.add(LocationManager.FUSED_PROVIDER);
        else if (available.contains(LocationManager.NETWORK_PROVIDER))
            wanted.add(LocationManager.NETWORK_PROVIDER);
        boolean idle = sampling.stationary(SystemClock.elapsedRealtime());
        // Re-registration happens only when the provider set or the stationary mode changes.
        if (providers.equals(wanted) && stationary == idle) return;
        // All updates are removed and then re-requested; providers records only those whose
        // request did not throw.
        manager.removeUpdates(this);
        providers.clear();
        stationary = idle;
        // Stationary capture widens the update interval.
        long sampleTarget = idle ? DriverGpsSampling.STATIONARY : DriverGpsSampling.MOVING;
        for (String provider : wanted) {
            try {
                if (Build.VERSION.SDK_INT >= 31) {
                    // Moving capture asks for high accuracy from GPS, or from the
                    // only provider when GPS is absent; otherwise balanced power.
                    int quality = !idle && (provider.equals(LocationManager.GPS_PROVIDER)
                            || !wanted.contains(LocationManager.GPS_PROVIDER))
                                    ? LocationRequest.QUALITY_HIGH_ACCURACY
                                    : LocationRequest.QUALITY_BALANCED_POWER_ACCURACY;
                    // Updates no closer than 4 s apart, with no distance filter and no batching.
                    LocationRequest request = new LocationRequest.Builder(sampleTarget)
                            .setMinUpdateIntervalMillis(4_000)
                            .setMinUpdateDistanceMeters(0)
                            .setMaxUpdateDelayMillis(0)
                            .setQuality(quality).build();
                    // Deliver listener callbacks on the service handler thread.
                    manager.requestLocationUpdates(provider, request, runnable -> handler.post(runnable), this);
                } else {
                    // Before API 31 the same interval is requested with callbacks delivered on the
                    // handler thread's looper.
                    manager.requestLocationUpdates(provider, sampleTarget, 0, this, handler.getLooper());
                }
                providers.add(provider);
            } catch (SecurityException | IllegalArgumentException ignored) { }
        }
    }

    private void scheduleCheck() {
        if (stopped) return;
        long now = SystemClock.elapsedRealtime();
        long age = sampling.age(now);
        // Next tick when the newest fix turns 25 s old or probe spacing ends, clamped to 1–25 s.
        // With age 10 s and last probe 5 s ago, max(15 000, 20 000) gives 20 s; with age 30 s and
        // probe 30 s ago the result is clamped up to 1 s.
        long due = Math.max(25_000 - Math.min(25_000, age), probedAt + 25_000 - now);
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, Math.max(1_000, Math.min(25_000, due)));
    }

    private void checkForFix() {
        if (!permissions(this) || !enabled(this)) return;
        long now = SystemClock.elapsedRealtime();
        // Probes only when the newest fix is at least 25 s old and no probe ran in the last 25 s.
        if (sampling.age(now) < 25_000 || now - probedAt < 25_000) return;
        probedAt = now;
        List<String> available = manager.getProviders(true);
        // GPS is probed only if it is registered; network and fused are probed whenever enabled.
        if (providers.contains(LocationManager.GPS_PROVIDER))
            requestCurrent(LocationManager.GPS_PROVIDER);
        if (available.contains(LocationManager.NETWORK_PROVIDER))
            requestCurrent(LocationManager.NETWORK_PROVIDER);
        if (Build.VERSION.SDK_INT >= 31 && available.contains(LocationManager.FUSED_PROVIDER))
            requestCurrent(LocationManager.FUSED_PROVIDER);
    }

    private void requestCurrent(String provider) {
        CancellationSignal signal = new CancellationSignal();
        synchronized (probes) {
            if (stopped || !locationEnabled) return;
            // The stopped and switch checks sit under the same lock cancelProbes uses, so no probe
            // is added after a cancel has cleared the map.
            if (probes.putIfAbsent(provider, signal) != null) return;
        }
        try { LocationManagerCompat.getCurrentLocation(manager, provider, signal,
                runnable -> handler.post(runnable), location -> {
            synchronized (probes) {
                // Acts only if this signal still owns the slot; once the timeout or cancelProbes
                // has removed it, a late answer is ignored.
                if (!probes.remove(provider, signal)) return;
            }
            if (location != null && !stopped) onLocationChanged(location);
        });
        handler.postDelayed(() -> {
            synchronized (probes) {
                if (!probes.remove(provider, signal)) return;
            }
            signal.cancel();
        }, PROBE_TIMEOUT);
        } catch (OperationCanceledException
                 | SecurityException | IllegalArgumentException cancelled) {
            // A request that fails to start frees its slot so a later check can retry.
            synchronized (probes) {
                probes.remove(provider, signal);
            }
            signal.cancel();
        }
    }

    private void cancelProbes() {
        List<CancellationSignal> outstanding;
        synchronized (probes) {
            // Signals are copied under the lock and cancelled outside it.
            outstanding = new ArrayList<>(probes.values());
            probes.clear();
        }
        for (CancellationSignal signal : outstanding) signal.cancel();
    }

    @Override public void onLocationChanged(Location location) {
        // Fixes arriving on other threads are re-posted to the handler thread as a copy
        // independent of the caller's object.
        if (Looper.myLooper() != handler.getLooper()) {
            Location copy = new Location(location);
            handler.post(() -> onLocationChanged(copy));
            return;
        }
        if (!eligible() || !enabled(this)) return;
        PhoneState.GpsGrant grant = phone.gpsGrant();
        long now = SystemClock.elapsedRealtime();
        // Rejects fixes from before the capture mark, fixes from a grant that differs from the one
        // sampling was set up for, and fixes the sampler refuses.
        if (grant == null
                || location.getElapsedRealtimeNanos() < captureSinceNanos
                || !grant.device().equals(samplingDevice)
                || grant.consentedAt() != samplingConsent
                || !sampling.accepts(location, now, System.currentTimeMillis(), grant.consentedAt())) return;
        try (DriverGpsQueue queue = new DriverGpsQueue(this)) {
            synchronized (phone) {
                synchronized (PhoneState.notificationLock) {
                    // Conditions are re-checked under both locks so a revocation or grant change
                    // between the first check and the insert stops the fix from being stored.
                    if (stopped || !permissions(this) || !enabled(this)
                            || location.getElapsedRealtimeNanos() < captureSinceNanos
                            || !grant.equals(phone.gpsGrant())) return;
                    if (!queue.add(grant, location)) return;
                }
            }
            if (sampling.improves(location)) {
                preciseWaiting = true;
                // Upload without waiting for the idle interval.
                nextUploadAt = 0;
            }
            sampling.saved(location);
            // A change in stationary state reconfigures providers to the other interval.
            if (stationary != sampling.stationary(now)) configure();
            scheduleCheck();
            queued = true;
            upload();
        } catch (Exception storage) {
            // The fix is dropped when it cannot be stored.
        }
    }

    @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
    /**
     * Provider toggles run a tick at once instead of waiting for the schedule.
     */
    @Override public void onProviderEnabled(String provider) { handler.post(tickSoon); }
    @Override public void onProviderDisabled(String provider) { handler.post(tickSoon); }

    private void upload() {
        if (stopped || sending || !queued || !eligible() || !enabled(this)
                || network.getActiveNetwork() == null) return;
        long now = SystemClock.elapsedRealtime();
        // Sending waits for the later of the backoff and idle times; with retryAt 10 s ahead and
        // nextUploadAt 0, publish is posted 10 s later.
        long ready = Math.max(retryAt, nextUploadAt);
        long wait = ready - now;
        handler.removeCallbacks(publish);
        if (wait > 0) { handler.postDelayed(publish, wait); return; }
        PhoneState.GpsGrant grant = phone.gpsGrant();
        if (grant == null) {
            return;
        }
        // The DayRead is built with a condition that holds only while sharing may continue, and is
        // stored for cancelUpload.
        DriverApi.DayRead read = transfer = new DriverApi.DayRead(() -> !stopped
                && network.getActiveNetwork() != null && permissions(this) && enabled(this)
                && grant.equals(phone.gpsGrant()));
        // sending blocks overlapping uploads; clearing queued lets fixes saved during the send
        // mark new work.
        sending = true;
        queued = false;
        preciseWaiting = false;
        sender.execute(() -> {
            boolean drained = false;
            boolean sentBatch = false;
            boolean fullBatch = false;
            try (DriverGpsQueue queue = new DriverGpsQueue(this)) {
                JSONArray batch = queue.claim(grant);
                // Conditions are checked again on the sender thread after the batch is claimed.
                if (!stopped && network.getActiveNetwork() != null && permissions(this)
                        && enabled(this) && grant.equals(phone.gpsGrant()) && batch.length() > 0) {
                    api.gpsFixes(grant, batch, read);
                    if (!stopped && grant.equals(phone.gpsGrant())
                            && permissions(this) && enabled(this)) {
                        // Only report freshness while sharing is still allowed.
                        DriverGpsLight.acknowledged(grant, batch);
                    }
                    // Marked delivered only after gpsFixes returned without throwing.
                    queue.delivered(grant.device(), batch);
                    sentBatch = true;
                    fullBatch = batch.length() == DriverGpsQueue.BATCH;
                }
                // Drained means a batch went out or nothing was waiting; a non-empty batch held
                // back by the checks, or any exception, counts as unfinished and triggers backoff.
                drained = sentBatch || batch.length() == 0;
                fullBatch = sentBatch && fullBatch;
            } catch (DriverApi.Failure failed) {
                DriverGpsLight.unavailable(grant.device());
                // On a 401 the grant is reported as rejected, and the service stops if gpsRejected
                // returns true.
                if (failed.status == 401) {
                    try { if (phone.gpsRejected(grant)) { changed(); stopSelf(); } }
                    catch (Exception ignored) { }
                }
            } catch (Exception queueError) {
                DriverGpsLight.unavailable(grant.device());
            }
            boolean finished = drained;
            boolean uploadedBatch = sentBatch;
            boolean backlog = fullBatch;
            // Results are applied on the handler thread, which owns these fields.
            handler.post(() -> {
                sending = false;
                // The field is cleared only if no newer transfer replaced it.
                if (transfer == read) {
                    transfer = null;
                }
                if (finished) {
                    retryDelay = FIRST_RETRY; retryAt = 0;
                    if (uploadedBatch) {
                        // A full batch or a more precise fix uploads again at once;
                        // otherwise wait for the idle interval.
                        nextUploadAt = backlog || preciseWaiting
                                ? 0 : now + 25_000;
                    }
                    if (backlog) queued = true;
                } else {
                    queued = true;
                    // Failure backoff: retryAt moves ahead by the current delay, which then
                    // doubles up to 25 s.
                    retryAt = SystemClock.elapsedRealtime() + retryDelay;
                    retryDelay = Math.min(25_000, retryDelay * 2);
                }
                if (queued) upload();
            });
        });
    }

    private void cancelUpload() {
        DriverApi.DayRead read = transfer;
        // Cancellation runs on a new thread and is skipped if the read is already cancelled.
        if (read != null && !read.cancelled())
            read.cancel(runnable -> new Thread(runnable, "Close location upload").start());
    }

    @Override public void onDestroy() {
        // Set first so probe callbacks, upload lambdas and ticks that are still pending see the
        // service as stopped.
        stopped = true;
        DriverGpsLight.unavailable(samplingDevice);
        cancelProbes();
        cancelUpload();
        unregisterReceiver(locationMode);
        if (networkRegistered) network.unregisterNetworkCallback(connectivity);
        handler.removeCallbacksAndMessages(null);
        manager.removeUpdates(this);
        // After clearing pending messages, updates are removed again on the handler thread;
        // quitSafely then lets already-queued messages finish before the looper ends.
        handler.post(() -> { manager.removeUpdates(this); thread.quitSafely(); });
        sender.shutdownNow();
        queueOwner.close();
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    /**
     * The service does not support binding.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
