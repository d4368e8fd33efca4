package uk.co.jalsabex.driver;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import androidx.fragment.app.FragmentActivity;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public final class DriverActivity extends FragmentActivity {
    /**
     * Shared by every instance of this activity and keyed by device, so an activity recreated
     * mid-write still sees the response another instance is confirming. Holds at most one decision
     * per device.
     */
    private static final ConcurrentMap<String, ExtraDecision>
            extraWrites = new ConcurrentHashMap<>();

    private final ExecutorService interactiveWork = Executors.newFixedThreadPool(2);
    private final ExecutorService readJournal = Executors.newSingleThreadExecutor();
    private final ExecutorService closingReads = Executors.newSingleThreadExecutor();
    private DriverShifts shifts;
    private JSONObject liveMonth;
    private final Map<String, DayObservation> liveDays = new HashMap<>();
    private String liveDevice = "";
    DriverApi api = new DriverApi();
    private JSONObject openDay;
    private JSONObject clockEditDay;
    private AttendanceForm attendanceForm;
    private DriverClockEditor clockEditor;
    private DriverShiftClock shiftClock;
    private DriverShiftClock.State clockState;
    private DriverApi.DayRead readingDay;
    private DriverShiftClock readingClock;
    private DriverShiftClock.Action unconfirmedClock;
    private String clockFeedback = "";
    /**
     * -1 means no clock write is in flight. A value equal to generation blocks reads and new
     * writes. Once generation moves on, a stale write no longer blocks.
     */
    private int clockWriteGeneration = -1;
    private int clockSequence;
    private DriverExtraShifts extraPanel;
    private DriverExtraShifts.Listing extraData;
    private ExtraDecision extraDecision;
    private ExtraDecision extraUnconfirmed;
    private DriverApi.DayRead extraRead;
    private boolean extraAgain;
    private boolean extraReady;
    private boolean extraSelected;
    private String extraOwner = "";
    private String extraDevice = "";
    private String extraFeedback = "";
    private String extraReadStatus = "";
    private final Runnable pollExtra = this::loadExtraShifts;
    private long monthCheckedAt;
    private volatile DriverBadges badges;
    private DriverControls.Navigation navigation;
    private volatile boolean foreground;
    private LinearLayout page;
    private PhoneState phone;
    private LinearLayout root;
    private ScrollView scroll;
    private String token = "";
    private String driver = "";
    private String tab = "Bulletins";
    private String screen = "login";
    private boolean offline = false;
    private boolean resumed = false;
    private String openNotice = "";
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile int generation = 0;

    private void visibleBadgeContent() {
        // Only mark content as seen while the activity is visible and focused.
        if (!foreground || badges == null || navigation == null || root == null
                || !root.isShown() || !root.hasWindowFocus()
                || !root.isAttachedToWindow()) {
            return;
        }
        if (screen.equals("notice") && tab.equals("Messages")
                && !openNotice.isEmpty()) {
            seenBadge("messages", List.of(openNotice));
            return;
        }
        DriverExtraShifts panel = extraPanel;
        // Offline, the cached listing counts as seen. Online, it counts only once a fresh read has
        // made it ready.
        if (panel != null && extraData != null
                && (extraReady || offline) && panel.isShown()
                && panel.getGlobalVisibleRect(new Rect())) {
            List<String> seen = new ArrayList<>();
            for (DriverExtraShifts.Offer offer : extraData.available()) {
                seen.add(offer.id());
            }
            seenBadge("shifts", seen);
        }
    }

    private DriverApi.DayRead newDayRead() {
        // Starting a day read cancels the previous one, so at most one is outstanding.
        cancelDayRead();
        readingDay = new DriverApi.DayRead();
        return readingDay;
    }

    private void detachExtraPanel() {
        main.removeCallbacks(pollExtra);
        // The cancel is handed to a separate executor so closing a read does not run on the main
        // thread.
        if (extraRead != null) extraRead.cancel(closingReads);
        extraRead = null;
        extraPanel = null;
        extraAgain = false;
        extraReady = false;
    }

    private void resetExtraShifts() {
        detachExtraPanel();
        extraData = null;
        extraDecision = null;
        extraUnconfirmed = null;
        extraFeedback = "";
        extraReadStatus = "";
        extraDevice = "";
        extraOwner = "";
        extraSelected = false;
    }

    private void showExtraShifts() {
        String device = phone.profile().optString("device");
        // A different driver or device discards all offer state, including pending decisions and
        // the cached listing of the previous owner.
        if (!driver.equals(extraOwner) || !device.equals(extraDevice)) {
            resetExtraShifts();
            extraSelected = true;
            extraOwner = driver;
            extraDevice = device;
        }
        if (extraData == null) {
            JSONObject saved = phone.savedRota(driver, "extra-shifts");
            if (saved != null) {
                // A corrupt saved listing is dropped and a fresh read fills it in.
                try { extraData = DriverExtraShifts.Listing.read(saved); }
                catch (Exception ignored) { extraData = null; }
            }
        }
        extraPanel = new DriverExtraShifts(this, this::respondToExtraShift);
        page.addView(extraPanel, -1, -2);
        // Re-check which offers are visible after layout and after scrolling.
        extraPanel.addOnLayoutChangeListener(
                (ignored, a, b, c, d, e, f, g, h) ->
                        ignored.post(this::visibleBadgeContent));
        scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) ->
                visibleBadgeContent());
        loadExtraShifts();
    }

    /**
     * This instance's own decision wins. Otherwise any decision still being confirmed for this
     * device blocks new responses and reads.
     */
    private ExtraDecision pendingExtra() {
        if (extraDecision != null) return extraDecision;
        return extraWrites.get(extraDevice);
    }

    private void paintExtra() {
        if (extraPanel == null) return;
        ExtraDecision decision = pendingExtra();
        String status = extraFeedback;
        if (!extraReadStatus.isEmpty()) {
            status = status.isEmpty() ? extraReadStatus
                    : status + "\n" + extraReadStatus;
        }
        // Responses are enabled only when online with a fresh listing. Stale or cached offers are
        // shown read-only.
        extraPanel.show(extraData, !offline && extraReady,
                status, decision == null ? "" : decision.offer().id(),
                decision != null && decision.accept());
        extraPanel.post(this::visibleBadgeContent);
    }

    private void nextExtraCheck(long delay) {
        main.removeCallbacks(pollExtra);
        // Polling stops whenever the panel is gone, the activity is paused, or the device is
        // offline.
        if (extraPanel != null && resumed && !offline) {
            main.postDelayed(pollExtra, delay);
        }
    }

    private void cacheExtra(DriverExtraShifts.Listing data) {
        // Owner and device are copied before the background save. A reset in the meantime
        // therefore cannot file this listing under the new owner.
        String owner = extraOwner;
        String device = extraDevice;
        readJournal.execute(() -> {
            try { phone.saveRota(owner, device, "extra-shifts", data.json()); }
            catch (Exception ignored) { }
        });
    }

    private void loadExtraShifts() {
        if (extraPanel == null || !ensureGps() || !ensureContacts()) return;
        main.removeCallbacks(pollExtra);
        if (offline || token.isEmpty()) {
            extraReady = false;
            extraReadStatus = "Offline \u00b7 Connect to check availability or respond.";
            paintExtra();
            return;
        }
        // No listing is read while a response is unconfirmed, because it could show the
        // pre-response state. This polls every 2 seconds until the write settles.
        ExtraDecision decision = pendingExtra();
        if (decision != null) {
            extraReady = false;
            extraReadStatus = "Confirming your response\u2026";
            paintExtra();
            nextExtraCheck(2000);
            return;
        }
        // Only one read runs at a time. A request made during a read is recorded and served 100 ms
        // after it finishes.
        if (extraRead != null) {
            extraAgain = true;
            return;
        }
        // Captures the token now, so a later sign-in or sign-out does not change which session
        // this read uses.
        var token = this.token;
        var read = new DriverApi.DayRead();
        // Taken before the request, so the badges treat offers as observed at request time, not at
        // reply time.
        long observation = DriverBadges.observation();
        extraRead = read;
        extraReadStatus = extraData == null ? "Loading extra shifts\u2026"
                : extraReady ? "" : "Checking the latest offers\u2026";
        paintExtra();
        jobOn(interactiveWork,
                () -> DriverExtraShifts.Listing.read(api.extraShifts(token, read)),
                data -> {
                    // Compares by identity. A read that was cancelled or replaced is ignored, even
                    // if it finishes later.
                    if (extraRead != read) return;
                    extraRead = null;
                    if (!ensureGps() || !ensureContacts() || extraPanel == null) return;
                    extraReady = true;
                    extraReadStatus = "";
                    if (badges != null) {
                        badges.observeOffers(data.available(), observation);
                        paintBadges();
                    }
                    // An unconfirmed acceptance counts as accepted once the
                    // latest listing shows the offer among the accepted ones.
                    if (extraUnconfirmed != null && extraUnconfirmed.accept()
                            && data.accepted().stream().anyMatch(accepted ->
                            accepted.id().equals(extraUnconfirmed.offer().id()))) {
                        extraFeedback = "Shift accepted.";
                        refreshRotaAfterOffer(extraUnconfirmed);
                    }
                    extraUnconfirmed = null;
                    // Writes the cache only when the listing changed. This avoids a journal write
                    // on every 30-second poll.
                    if (!data.equals(extraData)) cacheExtra(data);
                    extraData = data;
                    paintExtra();
                    boolean again = extraAgain;
                    extraAgain = false;
                    // Polls 100 ms later if a reload was requested mid-read, 6 s while the server
                    // reports it is still checking, and 30 s otherwise.
                    nextExtraCheck(again ? 100 : data.checking() ? 6000 : 30000);
                }, error -> {
                    if (extraRead != read) return;
                    extraRead = null;
                    extraAgain = false;
                    extraReady = false;
                    // A denied-attendance error is handled elsewhere, so nothing is painted and no
                    // retry is scheduled.
                    if (deniedAttendance(error)) return;
                    extraReadStatus = "Availability could not be checked. "
                            + "Refresh to try again.";
                    paintExtra();
                    nextExtraCheck(15000);
                });
    }

    private boolean allowedShiftAction(String expectedDriver, String expectedDevice) {
        JSONObject profile = phone.profile();
        return expectedDriver.equals(profile.optString("driver"))
                && expectedDevice.equals(profile.optString("device"))
                && profile.optBoolean("profileCompleted")
                && PhoneState.recentlyVerified(profile)
                && profile.optInt("gpsConsent") == 1
                && DriverGpsService.permissions(this)
                && DriverGpsService.enabled(this)
                && !DriverUpdates.required(this);
    }

    private void respondToExtraShift(DriverExtraShifts.Offer offer, boolean accept) {
        if (extraPanel == null || !extraReady || offline || token.isEmpty()
                || pendingExtra() != null) return;
        if (extraData == null || !extraData.available().contains(offer)
                || !ensureGps() || !ensureContacts()) return;
        // An offer that starts now or earlier cannot be answered. The listing is reloaded so it
        // drops out.
        if (!offer.start().toInstant().isAfter(Instant.now())) {
            extraReady = false;
            extraFeedback = "This shift has started.";
            loadExtraShifts();
            return;
        }
        var token = this.token;
        var decision = new ExtraDecision(extraOwner, extraDevice, offer, accept);
        extraDecision = decision;
        extraUnconfirmed = null;
        // Cancels any in-flight read so its pre-response listing cannot overwrite the decision's
        // outcome.
        if (extraRead != null) extraRead.cancel(closingReads);
        extraRead = null;
        extraAgain = false;
        extraReady = false;
        extraFeedback = "";
        extraReadStatus = "Confirming your response\u2026";
        paintExtra();
        jobOn(interactiveWork, () -> {
            // Claims the device slot atomically. A second response for the same device fails as a
            // 409 while the first is in flight, even when it comes from another instance.
            if (extraWrites.putIfAbsent(decision.device(), decision) != null) {
                throw new DriverApi.Failure(409,
                        "A shift response is already being confirmed.");
            }
            try {
                api.respondToExtraShift(offer.id(), accept, token,
                        () -> allowedShiftAction(decision.owner(), decision.device()));
                return true;
            } finally {
                // The two-argument remove frees the slot only if it still holds this decision, so
                // it never drops a newer decision's claim.
                extraWrites.remove(decision.device(), decision);
            }
        }, saved -> finishExtraDecision(decision, null),
                error -> finishExtraDecision(decision, error));
    }

    private void finishExtraDecision(ExtraDecision decision, Exception error) {
        // Only the current decision is finished. A result for a decision replaced by a reset is
        // dropped.
        if (decision != extraDecision) return;
        extraDecision = null;
        if (!decision.owner().equals(extraOwner)
                || !decision.device().equals(extraDevice)) return;
        if (error == null) {
            if (extraData != null) {
                extraData = extraData.responded(decision.offer(), decision.accept());
                cacheExtra(extraData);
                if (badges != null) {
                    badges.observeOffers(extraData.available(),
                            DriverBadges.observation());
                    paintBadges();
                }
            }
            extraFeedback = decision.accept() ? "Shift accepted." : "Offer ignored.";
            if (decision.accept()) refreshRotaAfterOffer(decision);
        } else {
            if (deniedAttendance(error)) return;
            // The outcome is unknown, so the next listing decides. If it shows the offer as
            // accepted, the acceptance is confirmed there.
            extraUnconfirmed = decision;
            boolean failure = error instanceof DriverApi.Failure;
            if (failure && ((DriverApi.Failure) error).status == 409) {
                extraFeedback = "This shift is no longer available or your rota has changed.";
            } else if (failure && ((DriverApi.Failure) error).status == 503) {
                extraFeedback = "Availability could not be verified.";
            } else {
                extraFeedback = "Your response could not be confirmed. "
                        + "Check the latest offers before responding again.";
            }
            // With no panel open, no listing will confirm the acceptance. The rota is refreshed
            // anyway in case the server took it.
            if (decision.accept() && extraPanel == null) {
                refreshRotaAfterOffer(decision);
            }
        }
        extraReadStatus = "";
        extraReady = false;
        // Reloads the offers even after success, so the panel reflects the server's view rather
        // than the local edit alone.
        if (extraPanel != null) loadExtraShifts();
    }

    private void refreshRotaAfterOffer(ExtraDecision decision) {
        if (!driver.equals(decision.owner()) || !liveDevice.equals(decision.device())) {
            return;
        }
        // An offer may cross midnight, so both dates are invalidated. For example, 22:00 on the
        // 3rd to 06:00 on the 4th clears both days. For a same-day offer the second remove does
        // nothing.
        String first = decision.offer().start().toLocalDate().toString();
        String second = decision.offer().end().toLocalDate().toString();
        liveMonth = null;
        liveDays.remove(first);
        liveDays.remove(second);
        // Cached data is invalidated even offline. It is only reloaded while resumed and online.
        if (!resumed || offline || token.isEmpty()) return;
        if (shifts != null) {
            loadShifts(shifts.month(), true);
        } else if (openDay != null && (first.equals(openDay.optString("date"))
                || second.equals(openDay.optString("date")))) {
            if (attendanceForm != null) verifyOpenForm();
            else openShiftDay(openDay);
        }
    }

    private void clearLiveShifts() {
        cancelDayRead();
        liveMonth = null;
        monthCheckedAt = 0;
        liveDays.clear();
    }

    private void refreshShiftClock() {
        DriverShiftClock clock = shiftClock;
        if (clock == null) return;
        if (offline || token.isEmpty()) {
            clock.show(clockState, false, "Connect to AutoTonk to clock on or off.");
            return;
        }
        if (clockWriteGeneration == generation) {
            clock.show(clockState, false, "Saving your clock entry\u2026");
            return;
        }
        // At most one read per clock view. Further refreshes wait for it.
        if (readingClock == clock) return;
        readingClock = clock;
        // Each read takes a new number. A result is kept only if no newer read or write started
        // since.
        int read = ++clockSequence;
        String expectedToken = token;
        String expectedDriver = driver;
        String expectedDevice = liveDevice;
        jobOn(interactiveWork, () -> DriverShiftClock.refresh(
                        api, phone, expectedDriver, expectedDevice, expectedToken),
                state -> {
                    if (read != clockSequence || clock != shiftClock
                            || !expectedDriver.equals(driver)
                            || !expectedDevice.equals(liveDevice)) return;
                    readingClock = null;
                    clockState = state;
                    // After a write whose result was lost, the read decides. The action counts as
                    // saved if it matches either the open entry or the last entry.
                    if (unconfirmedClock != null) {
                        clockFeedback = unconfirmedClock.recorded(state.open())
                                || unconfirmedClock.recorded(state.last()) ? ""
                                : "AutoTonk has no confirmed entry for that clock action.";
                        unconfirmedClock = null;
                    }
                    clock.show(state, !offline, clockFeedback);
                }, error -> {
                    if (read != clockSequence || clock != shiftClock
                            || !expectedDriver.equals(driver)
                            || !expectedDevice.equals(liveDevice)) return;
                    readingClock = null;
                    if (deniedAttendance(error)) return;
                    clock.show(clockState, false,
                            "Shift clock unavailable. Refresh My shifts to try again.");
                });
    }

    private void submitShiftClock(DriverShiftClock.Action action) {
        DriverShiftClock clock = shiftClock;
        if (clock == null || clockState == null || !action.equals(clockState.action())
                || clockWriteGeneration == generation || offline || token.isEmpty()
                || !ensureGps() || !ensureContacts()) return;
        String expectedDriver = driver;
        String expectedDevice = liveDevice;
        String expectedToken = token;
        clockWriteGeneration = generation;
        clockFeedback = "";
        unconfirmedClock = null;
        // Invalidates any in-flight read so it cannot replace the saving message or the state
        // about to be recorded.
        clockSequence++;
        readingClock = null;
        clock.show(clockState, false, "Saving your clock entry\u2026");
        jobOn(interactiveWork, () -> {
            // Checked again on the worker thread, since the profile or permissions may change
            // between the tap and the write.
            if (!allowedShiftAction(expectedDriver, expectedDevice)) {
                throw new DriverApi.Failure(409, "Sign in to clock on or off.");
            }
            return DriverShiftClock.record(api, phone, expectedDriver,
                    expectedDevice, expectedToken, action);
        }, state -> {
            if (!expectedDriver.equals(driver) || !expectedDevice.equals(liveDevice)) return;
            clockWriteGeneration = -1;
            clockState = state;
            if (shiftClock != null) shiftClock.show(state, !offline, "");
            liveMonth = null;
            liveDays.remove(action.duty().date());
            if (shifts != null) loadShifts(shifts.month(), true);
            else if (attendanceForm == null
                    && openDay != null && action.duty().date().equals(openDay.optString("date"))) {
                openShiftDay(openDay);
            }
        }, error -> {
            if (!expectedDriver.equals(driver) || !expectedDevice.equals(liveDevice)) return;
            clockWriteGeneration = -1;
            if (deniedAttendance(error) || shiftClock == null) return;
            // A transport error or an unavailable server leaves the outcome unknown, so a read is
            // made to verify it. Other failures show the server's message.
            if (!(error instanceof DriverApi.Failure) || unavailable(error)) {
                unconfirmedClock = action;
                clockFeedback = "Checking whether your clock entry was saved\u2026";
            } else {
                clockFeedback = error.getMessage();
            }
            shiftClock.show(clockState, false, clockFeedback);
            refreshShiftClock();
        });
    }

    private void editClock(JSONObject day, DriverShiftClock.Duty duty) {
        // Editing is blocked while a clock write is pending, and when the day and the duty refer
        // to different dates.
        if (offline || token.isEmpty() || clockWriteGeneration == generation
                || !day.optString("date").equals(duty.date())
                || !beginDriverPage("clockEdit")) return;
        clockEditDay = day;
        heading(duty.on().isEmpty() ? "Add clock times" : "Adjust clock times");
        clockEditor = new DriverClockEditor(this, duty, this::saveClockEdit);
        page.addView(clockEditor, -1, -2);
        addButton(page, "Back to day", R.drawable.driver_back, false,
                () -> openShiftDay(day));
    }

}
