/*
 * Receives push messages for the driver app and turns them into system notifications. Update
 * messages go to a background job. Every other message is handled under a shared lock, which
 * serializes it with other code that uses the same lock. It must name the device in the stored
 * profile, and that profile must be recently verified. It then gets checked by kind (shift clock,
 * extra shift, bulletin reminder, plain notice) and keyed by a marker, so each notification is
 * posted once. An in-app inbox broadcast goes out before the notification permission is checked,
 * so the open app can refresh even when alerts are blocked.
 */
package uk.co.jalsabex.driver;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public final class DriverMessaging extends FirebaseMessagingService {
    static final String CHANNEL = "driver_updates", INBOX_CHANGED = "uk.co.jalsabex.driver.INBOX_CHANGED";
    static final String EXTRA_SHIFTS = "uk.co.jalsabex.driver.EXTRA_SHIFTS";
    static final String SHIFT_CLOCK = "uk.co.jalsabex.driver.SHIFT_CLOCK";
    static final String OFFER_DEVICE = "offerDevice", CLOCK_EXPIRY = "clockReminderExpiresAt";
    String updateOrigin = BuildConfig.DRIVER_ORIGIN;
    static void channel(Context context) { context.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL, "Driver updates and shift reminders", NotificationManager.IMPORTANCE_HIGH)); }
    /**
     * True only if app notifications are enabled and the channel is absent or not set to none. On
     * API 33 and later, the runtime POST_NOTIFICATIONS permission must also be granted.
     */
    static boolean allowed(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
        return manager.areNotificationsEnabled() && (channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE)
                && (Build.VERSION.SDK_INT < 33 || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
    }
    @Override public void onNewToken(final String token) { DriverRegistrationRetry.rotated(this, token); }
    @Override public void onMessageReceived(final RemoteMessage message) {
        // Either a "type" or a "kind" of app_update counts as an update, and such messages never
        // reach display.
        if ("app_update".equals(message.getData().get("type")) || "app_update".equals(message.getData().get("kind"))) {
            DriverBackgroundJobs.updateReceived(this, updateOrigin);
            return;
        }
        synchronized (PhoneState.notificationLock) { display(message.getData()); }
    }
    /**
     * Posts under a fixed tag and id, so repeated calls replace one notification. setOnlyAlertOnce
     * keeps a re-post from sounding again. Request code 73 keeps this PendingIntent apart from the
     * request code 0 used in display.
     */
    static void showRequiredUpdate(Context context) {
        DriverUpdates.Release release = DriverUpdates.saved(context);
        if (release == null || !DriverUpdates.required(context) || !allowed(context)) return;
        channel(context);
        PendingIntent intent = PendingIntent.getActivity(context, 73,
                new Intent(context, DriverActivity.class).setAction("uk.co.jalsabex.driver.UPDATE_POLICY"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(context, CHANNEL).setSmallIcon(R.drawable.driver_notification)
                .setContentTitle("Example Group update required")
                .setContentText("Open the app to install version " + release.name() + ".").setOnlyAlertOnce(true)
                .setAutoCancel(true).setContentIntent(intent).build();
        // A SecurityException from notify is swallowed, so a revoked permission just drops the
        // notice.
        try {
            context.getSystemService(NotificationManager.class).notify("approved-driver-update", 1, notification);
        } catch (SecurityException ignored) {
        }
    }
    private void display(final Map<String, String> data) {
        String id = data.get("id"), device = data.get("device"); JSONObject state = new PhoneState(this).profile();
        // The 36-character hex-and-dash pattern is a coarse filter. The message is dropped unless
        // its device equals the profile's device and the profile is recently verified.
        if (id == null || !id.matches("[a-f0-9-]{36}") || device == null || !PhoneState.recentlyVerified(state)
                || !device.equals(state.optString("device"))) return;
        // The default marker is device plus id, for example "d1:abc…". Each kind below overwrites
        // it with its own namespace, so the kinds never collide.
        String marker = device + ":" + id; boolean offer = "extra_shift".equals(data.get("kind"));
        boolean clock = "shift_clock".equals(data.get("kind")); long expiry = 0;
        if (clock) {
            if (!"on".equals(data.get("action")) && !"off".equals(data.get("action"))) return;
            try {
                // Rebuilding the UUID from its parsed form and comparing it to id rejects strings
                // that pass the pattern but are not canonical UUIDs. A malformed one throws and is
                // caught below.
                if (!UUID.fromString(id).toString().equals(id) || data.get("expiresAt") == null) return;
                // toEpochMilli can overflow for extreme instants, hence the ArithmeticException
                // catch. An expiry at or before now drops the reminder.
                expiry = Instant.parse(data.get("expiresAt")).toEpochMilli();
                if (expiry <= System.currentTimeMillis()) return;
                marker = device + ":shift-clock:" + id;
            } catch (IllegalArgumentException | DateTimeParseException | ArithmeticException error) { return; }
        } else if (offer) {
            try {
                if (!UUID.fromString(id).toString().equals(id) || data.get("startAt") == null) return;
                // An offer whose start is now or already past is dropped, since it can no longer
                // be taken.
                if (!Instant.parse(data.get("startAt")).isAfter(Instant.now())) return;
                marker = device + ":extra-shift:" + id;
            } catch (IllegalArgumentException | DateTimeParseException error) { return; }
        } else if (data.containsKey("reminderDay")) {
            // The reminder day is compared with today's date in the Europe/London zone as an ISO
            // string such as 2024-…; a reminder for any other day is ignored.
            String today = LocalDate.now(ZoneId.of("Europe/London")).toString();
            if (!"bulletin".equals(data.get("kind")) || !today.equals(data.get("reminderDay"))) return;
            id = data.containsKey("bulletinId") ? data.get("bulletinId") : id;
            if (id == null || !id.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")) return;
            // The marker holds the day rather than the id, so at most one bulletin reminder per
            // device per day is shown.
            marker = device + ":bulletin-reminder:" + today;
        }
        // Limited to this package so only the app's own receivers get the inbox signal. Offer and
        // clock messages add the device, and clock messages also add the expiry millis.
        Intent inbox = new Intent(INBOX_CHANGED).setPackage(getPackageName());
        if (offer || clock) inbox.putExtra(OFFER_DEVICE, device);
        if (clock) inbox.putExtra(CLOCK_EXPIRY, expiry);
        sendBroadcast(inbox);
        if (!allowed(this)) return;
        // Each marker is shown at most once.
        SharedPreferences seen = getSharedPreferences("notifications", MODE_PRIVATE);
        if (seen.contains(marker)) return;
        channel(this); Intent open = offer || clock
                ? new Intent(this, DriverActivity.class).setAction(clock ? SHIFT_CLOCK : EXTRA_SHIFTS)
                .setData(Uri.parse("tonkingroup://" + (clock ? "shift-clock/" : "extra-shifts/") + device + "/" + id))
                .putExtra(OFFER_DEVICE, device)
                : new Intent(this, DriverActivity.class).setData(Uri.parse("tonkingroup://notice/" + id)).putExtra("notice", id);
        if (clock) open.putExtra(CLOCK_EXPIRY, expiry);
        // FLAG_IMMUTABLE plus FLAG_UPDATE_CURRENT lets the intent's extras be refreshed without
        // the system or other apps changing them.
        PendingIntent intent = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.driver_notification).setContentTitle(data.get("title"))
                .setContentText(data.get("body"))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(data.get("body")))
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE).setAutoCancel(true).setContentIntent(intent);
        // The timeout is the remaining time until expiry. It is floored at 1 ms because the expiry
        // may pass while the message is being processed, and the timeout must stay positive.
        if (clock) builder.setTimeoutAfter(Math.max(1L, expiry - System.currentTimeMillis()));
        // Private visibility hides the real title and body on a locked screen. For offers and
        // clock reminders this generic public version is shown there instead.
        if (offer || clock)
            builder.setPublicVersion(new NotificationCompat.Builder(this, CHANNEL)
                    .setSmallIcon(R.drawable.driver_notification).setContentTitle(clock ? "Shift clock reminder" : "Available extra shifts")
                    .setContentText(clock ? "Open My shifts." : "Open the app to check availability.").build());
        Notification notification = builder.build();
        try {
            // The marker is the notification tag, so a later message with the same marker replaces
            // this one rather than adding another.
            getSystemService(NotificationManager.class).notify(marker, 1, notification);
        } catch (SecurityException ignored) {
            return;
        }
        // The marker is recorded only after notify succeeds. A post blocked by a SecurityException
        // is therefore not counted as seen and can be shown later.
        seen.edit().putBoolean(marker, true).apply();
    }
}
