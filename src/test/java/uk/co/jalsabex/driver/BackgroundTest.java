/*
 * Drives the app's background work after a sign-in: push-token registration and its retry job, the
 * GPS tracking service and its status light, the boot receiver that re-arms the location job, and
 * push messages that post notifications. The static job and run helpers take the system's place.
 * They build DriverBackgroundJobs and call onStartJob with hand-made JobParameters, while pending
 * asks the JobScheduler whether a job id is queued. Each test starts from signInToHome and uses
 * the shared server stub. Stopping and restarting that stub forces a failure and then the
 * recovery.
 */
package uk.co.jalsabex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.view.View;

import java.time.Instant;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Push registration and its retry, GPS tracking, push messages, restarts. */
public class BackgroundTest extends AppTest {
    /**
     * Only the job id carries meaning here; the other constructor arguments are nulls, an empty
     * string, an empty PersistableBundle, zero and false.
     */
    static JobParameters job(int id) {
        return new JobParameters(null, "", id, new PersistableBundle(), null, null, 0, false, false, false,
                null, null, null);
    }

    /** Runs one JobScheduler job through DriverBackgroundJobs, as the system would. */
    static DriverBackgroundJobs run(int id) {
        DriverBackgroundJobs service = Robolectric.buildService(DriverBackgroundJobs.class).create().get();
        // A true result from onStartJob tells the system the job carries on after the call
        // returns; the test fails if the service instead reports the work done at once.
        assertTrue(service.onStartJob(job(id)));
        return service;
    }

    /**
     * True while the scheduler still holds a job with this id, so a test can see whether a retry
     * or a restart scheduled it.
     */
    boolean pending(int id) {
        return app.getSystemService(JobScheduler.class).getPendingJob(id) != null;
    }

    @Test
    public void notificationsOffRegistersTheEmptyTokenAndRetriesThroughItsJob() throws Exception {
        signInToHome();
        // Sign-in asks for notification permission with request code 17, and the denial below
        // answers that same code.
        assertEquals(17, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The server is stopped before the denial, so the registration that follows fails and must
        // leave push work on the phone and a REGISTRATION job pending.
        server.stop();
        activity.onRequestPermissionsResult(17, new String[] {Manifest.permission.POST_NOTIFICATIONS},
                new int[] {PackageManager.PERMISSION_DENIED});
        PhoneState phone = new PhoneState(app);
        until("the failed registration", () -> phone.pushWork() != null && pending(DriverBackgroundJobs.REGISTRATION));
        // The pause shows that the pending push work outlasts a short wait rather than being
        // cleared by some other path.
        Thread.sleep(500);
        assertNotNull(phone.pushWork());
        server.restart();
        // Running the job by hand after the restart takes the place of the scheduler firing the
        // retry.
        run(DriverBackgroundJobs.REGISTRATION);
        until("the registration", () -> phone.pushWork() == null);
        // pushSynced ends as the empty string, which is the empty token registered while
        // notifications are off, and pushEnabled is recorded beside it.
        assertEquals("", phone.profile().optString("pushSynced"));
        assertTrue(phone.profile().has("pushEnabled"));
    }

    @Test
    public void trackingUploadsFixesAndTurnsTheLightGreen() {
        signInToHome();
        // Sign-in must have started DriverGpsService, and its intent is reused to create and start
        // the service: flags 0, start id 1.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DriverGpsService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(DriverGpsService.class, started).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(53.48);
        fix.setLongitude(-2.24);
        fix.setAccuracy(8);
        // The fix carries current wall-clock and elapsed-realtime times and an 8 m accuracy, since
        // GpsRulesTest shows that fixes without accuracy or outside the time window are refused.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        DriverGpsLight light = (DriverGpsLight) find(DriverGpsLight.class);
        // The background colour of the light's GradientDrawable reaching GREEN is what this test
        // takes as the server's acknowledgement.
        until("the acknowledged upload", () ->
                ((GradientDrawable) light.getBackground()).getColor().getDefaultColor() == DriverGpsLight.GREEN);
    }

    /**
     * Returns the first shown view of the type, or null when there is none, whereas
     * BulletinTest.first fails the test instead.
     */
    View find(Class<?> type) {
        for (View view : shown()) if (type.isInstance(view)) return view;
        return null;
    }

    @Test
    public void aRestartReArmsTheLocationJobWhoseRunStartsTracking() {
        signInToHome();
        // Cancelling every job first proves that the LOCATION job checked next was scheduled by
        // the boot receiver and was not left over from sign-in.
        app.getSystemService(JobScheduler.class).cancelAll();
        new DriverBackgroundJobs.Restart().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(pending(DriverBackgroundJobs.LOCATION));
        // Clearing the started services means the DriverGpsService start looked for below can only
        // come from running the job.
        shadowOf(app).clearStartedServices();
        run(DriverBackgroundJobs.LOCATION);
        until("tracking to start", () -> {
            Intent next = shadowOf(app).peekNextStartedService();
            return next != null && next.getComponent().getClassName().equals(DriverGpsService.class.getName());
        });
    }

    @Test
    public void anExtraShiftPushPostsANotificationThatOpensTheOffers() throws Exception {
        signInToHome();
        // The permission is granted after sign-in so that the push is able to post a notification.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The message names this phone's own device id, read from the stored profile.
        String device = new PhoneState(app).profile().optString("device");
        Bundle data = new Bundle();
        data.putString("id", "4a5b6c7d-8e9f-4a0b-9c1d-2e3f4a5b6c7d");
        data.putString("device", device);
        data.putString("kind", "extra_shift");
        // startAt lies one day, 86,400 s, ahead of now.
        data.putString("startAt", Instant.now().plusSeconds(86_400).toString());
        data.putString("title", "Extra shift available");
        data.putString("body", "A control room shift is available.");
        DriverMessaging messaging = Robolectric.buildService(DriverMessaging.class).create().get();
        messaging.onMessageReceived(new com.google.firebase.messaging.RemoteMessage(data));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Extra shift available", shadowOf(posted).getContentTitle());
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        // Handing the notification's saved intent to the activity is what opens the extra shifts
        // list.
        controller.newIntent(open);
        see("Available extra shifts");
        see("Control Room");
        // The same message is shown once.
        messaging.onMessageReceived(new com.google.firebase.messaging.RemoteMessage(data));
        // A second delivery of the same id still leaves a single notification.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }
}
