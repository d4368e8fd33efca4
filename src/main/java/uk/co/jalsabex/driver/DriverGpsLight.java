/*
 * Paints a small round lamp green only when a recent GPS acknowledgement matches this view's
 * device and consent time, location permission and the location service are on, and a network is
 * active; otherwise it is red. One receipt is held statically for all lamps: acknowledged sets it,
 * unavailable clears it, and both repaint every attached lamp on the main thread. A green lamp
 * schedules its own repaint for the moment the receipt runs out.
 */
package uk.co.jalsabex.driver;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class DriverGpsLight extends View implements Runnable {
    static final long FRESH = 90_000L;
    static final int GREEN = 0xff177342;
    static final int RED = 0xffb42324;
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Weak keys mean a lamp that is discarded without being detached does not stay in the set.
     */
    private static final Set<DriverGpsLight> attached = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Volatile because it is written under the class lock but read by repaint on the main thread
     * without it.
     */
    private static volatile Receipt latest;
    private final GradientDrawable lamp = new GradientDrawable();
    private final String device;
    private final long consent;

    DriverGpsLight(Context context, PhoneState.GpsGrant grant) {
        super(context);
        device = grant == null ? "" : grant.device();
        consent = grant == null ? 0 : grant.consentedAt();
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        lamp.setShape(GradientDrawable.OVAL);
        setBackground(lamp);
        repaint();
    }

    /**
     * Takes the newest "at" value, skipping non-object entries and counting a missing value as 0.
     * If that entry is 90 seconds old or more, nothing changes and an older receipt is kept.
     * Otherwise the remaining life becomes an elapsedRealtime deadline, so a change to the wall
     * clock does not shift it; an entry 30 seconds old lasts 60 more seconds. A future timestamp
     * counts as age 0.
     */
    static synchronized void acknowledged(PhoneState.GpsGrant grant, JSONArray accepted) {
        long newest = 0;
        for (int index = 0; index < accepted.length(); index += 1) {
            JSONObject value = accepted.optJSONObject(index);
            if (value != null) newest = Math.max(newest, value.optLong("at"));
        }
        long age = Math.max(0, System.currentTimeMillis() - newest);
        if (age >= FRESH) return;
        latest = new Receipt(grant.device(), grant.consentedAt(),
                SystemClock.elapsedRealtime() + FRESH - age);
        changed();
    }

    static synchronized void unavailable(String device) {
        if (latest != null && latest.device().equals(device)) {
            latest = null;
            changed();
        }
    }

    /**
     * Views must be updated on the main thread; the copy lets lamps attach or detach while the
     * loop runs.
     */
    private static void changed() {
        main.post(() -> {
            for (DriverGpsLight light : new ArrayList<>(attached)) {
                light.run();
            }
        });
    }

    private void repaint() {
        // Clears any earlier expiry callback, so at most one is pending per lamp.
        removeCallbacks(this);
        Receipt accepted = latest;
        boolean green = accepted != null
                && accepted.device().equals(device)
                && accepted.consent() == consent
                && SystemClock.elapsedRealtime() < accepted.until()
                && DriverGpsService.permissions(getContext())
                && DriverGpsService.enabled(getContext())
                && getContext().getSystemService(ConnectivityManager.class).getActiveNetwork() != null;
        lamp.setColor(green ? GREEN : RED);
        // The expiry repaint is scheduled only while the lamp is visible; a later attach or
        // visibility change repaints again, and the minimum of 1 keeps the delay positive.
        if (green && isAttachedToWindow() && getWindowVisibility() == VISIBLE) {
            postDelayed(this, Math.max(1, accepted.until() - SystemClock.elapsedRealtime()));
        }
    }

    @Override
    public void run() {
        repaint();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached.add(this);
        run();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // A lamp that is not visible drops its expiry callback and keeps its last colour until it
        // is shown again.
        if (visibility == VISIBLE && lamp != null) run();
        else removeCallbacks(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(this);
        attached.remove(this);
        super.onDetachedFromWindow();
    }

    private record Receipt(String device, long consent, long until) {
    }
}
