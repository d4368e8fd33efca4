package uk.co.jalsabex.driver;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.LinearLayout;
import androidx.fragment.app.FragmentActivity;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DriverActivity extends FragmentActivity {

    interface Job<T> {
        T run() throws Exception;
    }

    private DriverClockEditor clockEditor;

    private JSONObject clockEditDay;

    private DriverShiftClock.State clockState;

    private DriverShifts shifts;

    /**
     * Read from the worker thread to spot superseded requests, hence volatile.
     */
    private volatile int shiftRequest;

    private PhoneState phone;

    private DriverApi.DayRead readingDay;

    private final ExecutorService interactiveWork = Executors.newFixedThreadPool(2);

    private final ExecutorService rotaReads = Executors.newFixedThreadPool(2);

    private final Map<String, DayObservation> liveDays = new HashMap<>();

    private String liveDevice = "";

    DriverApi api = new DriverApi();

    /**
     * -1 means no clock save is in flight.
     */
    private int clockWriteGeneration = -1;

    private String attendanceDraftId = "";

    private String restoreAttendanceId = "";

    private boolean attendanceAvailable = true;

    private AttendanceForm attendanceForm;

    private LocalDate dayShownOn;

    private JSONObject openDay;

    private JSONObject liveMonth;

    private long monthCheckedAt;

    private String shiftMonth = "";

    private String selectedShiftDate = "";

    private LinearLayout page;

    private String token = "";

    private String driver = "";

    private String pending = "";

    private boolean offline;

    private boolean resumed;

    /**
     * Polls run only while the activity is resumed and online, and are quiet so an unchanged rota
     * is not repainted.
     */
    private final Runnable pollShifts = () -> {
        DriverShifts current = shifts;
        if (current != null && resumed && !offline) loadShifts(current.month(), true);
    };

    private final Handler main = new Handler(Looper.getMainLooper());

    private volatile int generation;

    private void saveClockEdit(DriverClockEditor.Change change) {
        DriverClockEditor editor = clockEditor;
        JSONObject source = clockEditDay;
        // A save is refused while one from the same generation is still in flight; both outcomes
        // reset clockWriteGeneration to -1 to allow the next one.
        if (editor == null || source == null || generation == clockWriteGeneration
                || offline || token.isEmpty() || !ensureGps() || !ensureContacts()) return;
        // Captured so that a result arriving after sign-out or a device change is dropped instead
        // of being applied to another session.
        String expectedDriver = driver;
        String expectedDevice = liveDevice;
        String expectedToken = token;
        String date = change.duty().date();
        clockWriteGeneration = generation;
        editor.saving(true);
        editor.feedback("Saving your clock times…");
        jobOn(interactiveWork, () -> {
            if (!allowedShiftAction(expectedDriver, expectedDevice)) {
                throw new DriverApi.Failure(409, "Sign in to adjust clock times.");
            }
            return DriverShiftClock.adjust(api, phone, expectedDriver, expectedDevice, expectedToken, change);
        }, state -> {
            if (!expectedDriver.equals(driver) || !expectedDevice.equals(liveDevice)) return;
            clockWriteGeneration = -1;
            clockState = state;
            // Dropping the cached day and month forces the next visit to read them again rather
            // than show pre-save times.
            liveDays.remove(date);
            liveMonth = null;
            // Only the editor that is still on screen reopens its own day; otherwise the current
            // screen is refreshed in place.
            if (editor == clockEditor) {
                openShiftDay(source);
                message("Clock times saved.");
            } else if (shifts != null) {
                refreshShiftClock();
                loadShifts(shifts.month(), true);
            } else if (attendanceForm == null && openDay != null && date.equals(openDay.optString("date"))) {
                openShiftDay(openDay);
            }
        }, error -> {
            if (!expectedDriver.equals(driver) || !expectedDevice.equals(liveDevice)) return;
            clockWriteGeneration = -1;
            liveDays.remove(date);
            liveMonth = null;
            if (deniedAttendance(error)) return;
            if (editor != clockEditor) return;
            editor.saving(false);
            editor.feedback(error instanceof DriverApi.Failure && !unavailable(error)
                    ? error.getMessage()
                    : "AutoTonk could not confirm the change. Retry these times or reopen the day.");
        });
    }

    private void rememberMonth(JSONObject value) {
        liveMonth = value;
        monthCheckedAt = SystemClock.elapsedRealtime();
        JSONArray values = value.optJSONArray("attendanceDays");
        if (values == null) {
            liveDays.clear();
            return;
        }
        Map<String, DayObservation> next = new HashMap<>();
        long checked = SystemClock.elapsedRealtime();
        for (int i = 0; i < values.length(); i++) {
            JSONObject day = values.optJSONObject(i);
            if (day == null) continue;
            // Writing the preserved day back into the array keeps the month JSON and the day
            // observation showing the same receipt; if the write fails the array keeps the
            // server's entry but the map still gets the preserved one.
            JSONObject preserved = withLatestReceipt(day);
            if (preserved != day) {
                try {
                    values.put(i, preserved);
                } catch (JSONException ignored) {
                    // Keep the original entry.
                }
            }
            next.put(day.optString("date"), new DayObservation(preserved, checked, false));
        }
        // Clearing only after the loop matters, because withLatestReceipt reads the previous
        // observations from liveDays while the new map is built.
        liveDays.clear();
        liveDays.putAll(next);
    }

    private JSONObject withLatestReceipt(JSONObject day) {
        DayObservation previous = liveDays.get(day.optString("date"));
        if (previous == null) return day;
        try {
            return AttendanceDay.preserveReceipt(day, previous.day());
        } catch (JSONException ignored) {
            return day;
        }
    }

    private boolean deniedAttendance(Exception error) {
        if (!(error instanceof DriverApi.Failure)) return false;
        int status = ((DriverApi.Failure) error).status;
        // Only 401 and 403 end the session; other failures are left to the caller.
        if (status != 401 && status != 403) return false;
        phone.rejectSession(driver, liveDevice);
        pending = "";
        getIntent().removeExtra("notice");
        lock();
        message("Your access to AutoTonk could not be verified. Sign in again.");
        return true;
    }

    private void loadShifts(String month) {
        loadShifts(month, false);
    }

    private void scheduleRotaRefresh(JSONObject rota, long elapsed) {
        main.removeCallbacks(pollShifts);
        if (!resumed || offline || shifts == null) return;
        String state = rota.optString("status");
        long delay;
        if ("loading".equals(state)) {
            delay = 5_000;
        } else if ("ready".equals(state)) {
            long requested = rota.optLong("refreshAfterMs", 300_000);
            // The server's hint is clamped to 1 s to 5 min, so a refreshAfterMs of 200 polls after
            // 1000 ms and one of 900000 after 300000 ms; a missing hint means 5 min.
            long bounded = Math.max(1_000, Math.min(300_000, requested));
            delay = bounded;
        } else {
            delay = 60_000;
        }
        // Time already spent is subtracted, but the next poll is never sooner than 1 s.
        main.postDelayed(pollShifts, Math.max(1_000, delay - elapsed));
    }

    private void loadShifts(String month, boolean quiet) {
        DriverShifts view = shifts;
        if (view == null || !ensureGps()) return;
        if (offline || token.isEmpty()) {
            shiftMonth = month;
            view.offline(phone.savedRota(driver, "month:" + month));
            return;
        }
        String session = token;
        String expectedDriver = driver;
        String expectedDevice = liveDevice;
        // Each call takes a new number; a job or callback whose number is no longer current is
        // stale and does nothing.
        int request = ++shiftRequest;
        DriverShifts expectedView = view;
        main.removeCallbacks(pollShifts);
        boolean targetChanged = !month.equals(shiftMonth) || view.getChildCount() == 0;
        if (targetChanged) view.waiting();
        shiftMonth = month;
        DriverApi.DayRead observation = newDayRead();
        jobOn(rotaReads, () -> {
            // Skip the read when a newer request has replaced this one.
            if (request != shiftRequest) return null;
            JSONObject fresh = api.month(month, session, observation);
            // A reply for another month would be stored under this month's key, so it is rejected
            // as a conflict.
            if (!month.equals(fresh.optString("month"))) {
                throw new DriverApi.Failure(409, "AutoTonk returned a different rota month.");
            }
            if (!observation.cancelled()) {
                AttendanceDay.attachMonthShifts(fresh, expectedDriver);
                // Every nested day block must belong to the signed-in driver before anything is
                // saved on the phone.
                for (String key : new String[] {
                        "current", "next", "currentAttendance", "nextAttendance"}) {
                    JSONObject nested = fresh.optJSONObject(key);
                    if (nested != null) AttendanceDay.requireOwner(nested, expectedDriver);
                }
                // When reporting is unavailable the saved rota is not overwritten; outcomes
                // already saved are merged into the fresh copy instead.
                if (fresh.optBoolean("attendanceAvailable", true)) {
                    phone.saveRota(expectedDriver, expectedDevice, "month:" + month, fresh);
                } else {
                    AttendanceDay.keepSavedOutcomes(
                            fresh,
                            phone.savedRota(expectedDriver, "month:" + month)
                    );
                }
            }
            return fresh;
        }, fresh -> {
            // Results apply only while readingDay still holds this observation and no newer
            // request or shifts view has taken over.
            if (readingDay != observation
                    || request != shiftRequest || shifts != expectedView || fresh == null
                    || !ensureGps()) return;
            readingDay = null;
            attendanceAvailable = fresh.optBoolean("attendanceAvailable", true);
            String retainedToday = liveMonth == null ? "" : liveMonth.optString("today");
            String freshToday = fresh.optString("today");
            // Only a quiet poll follows the date rollover, and only when a full yyyy-MM-dd today
            // has left the shown month; substring(0, 7) keeps yyyy-MM.
            if (quiet && retainedToday.startsWith(month + "-")
                    && freshToday.length() == 10 && !freshToday.startsWith(month + "-")) {
                // The backend's today has moved into another month; show that month instead.
                shiftMonth = freshToday.substring(0, 7);
                selectedShiftDate = freshToday;
                home();
                return;
            }
            // A quiet poll that returns the same rota leaves the screen as it is.
            boolean unchanged = quiet && liveMonth != null
                    && liveMonth.toString().equals(fresh.toString());
            // Remembered before painting so that the view and later day opens use the same
            // observations.
            rememberMonth(fresh);
            if (!unchanged) {
                expectedView.show(fresh);
            }
            if (clockState == null || clockState.checking()) refreshShiftClock();
            shiftMonth = expectedView.month();
            scheduleRotaRefresh(fresh, 0);
        }, error -> {
            // A 401 or 403 locks the app even for a stale request, as long as it belongs to the
            // current driver and device.
            if (expectedDriver.equals(driver) && expectedDevice.equals(liveDevice)
                    && deniedAttendance(error)) return;
            if (readingDay != observation
                    || request != shiftRequest || shifts != expectedView) return;
            readingDay = null;
            clearLiveShifts();
            // When the service cannot be reached, fall back to the saved rota if there is one.
            if (unavailable(error)) {
                JSONObject saved = phone.savedRota(expectedDriver, "month:" + month);
                if (saved != null) expectedView.offline(saved);
                else expectedView.failed("The rota is unavailable. Check your connection and try again.");
            } else {
                attendanceAvailable = false;
                expectedView.failed(error.getMessage());
            }
        });
    }

    private JSONObject readDay(String date, String session, String expectedDriver,
                               int minimum, boolean live,
                               DriverApi.DayRead observation) throws Exception {
        JSONObject fresh;
        try {
            // The third argument is the inverse of live, so a live read passes false, the same
            // form the retry uses.
            fresh = api.day(date, session, !live, observation);
        } catch (DriverApi.Failure error) {
            // A non-live read rejected with 400 is retried once in the live form.
            if (live || error.status != 400 || observation.cancelled()) throw error;
            fresh = api.day(date, session, false, observation);
        }
        AttendanceDay.requireOwner(fresh, expectedDriver);
        // A revision below the one already shown means the reply is older than what the driver
        // saw.
        if (!date.equals(fresh.optString("date"))
                || fresh.optInt("revision", -1) < minimum) {
            throw new DriverApi.Failure(409, "The day changed. Refresh My shifts.");
        }
        return fresh;
    }

    private void openShiftDay(JSONObject rotaDay) {
        String date = rotaDay.optString("date");
        // Anything other than yyyy-MM-dd is ignored, so no day page or read is started for it.
        if (!date.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) return;
        selectedShiftDate = date;
        DayObservation observed = liveDays.get(date);
        JSONObject day = observed == null ? rotaDay : observed.day();
        if (offline || token.isEmpty()) {
            paintDay(phone.offlineDay(driver, day), false, "Offline · Saved day");
            return;
        }
        boolean liveOk = observed != null
                && attendanceAvailable && day.optBoolean("attendanceAvailable", true);
        boolean allowedOk = day.optBoolean("rotaVerified")
                && day.has("canReport") && day.has("canRecordWork")
                && day.optInt("revision", -1) >= 0;
        boolean observationCurrent = observed != null
                && SystemClock.elapsedRealtime() - observed.checked()
                < 300000L;
        boolean authoritativeReady = liveOk && observationCurrent
                && (allowedOk || observed.fromDay());
        String checking = AttendanceDay.provisional(day)
                ? "This shift is provisional. AutoTonk verifies it when you submit."
                : "";
        if (!authoritativeReady && checking.isEmpty() && !(liveOk && allowedOk)) {
            checking = "Checking this date with AutoTonk…";
        }
        paintDay(day, liveOk, (!attendanceAvailable || !day.optBoolean("attendanceAvailable", true))
                ? "Attendance reporting is unavailable." : checking);

        // Without a recent confirmed read the day is fetched again; if it is confirmed but lacks
        // the permission fields, the live form is requested.
        if (attendanceAvailable && !authoritativeReady) {
            // No recent confirmed read of this day: fetch it again.
            refreshDay(day, false);
        } else if (liveOk && !allowedOk) {
            // The known day lacks the confirmed fields; ask for the live day.
            refreshDay(day, true);
        }
    }

    private void refreshDay(JSONObject current, boolean live) {
        String date = current.optString("date");
        String session = token;
        String expectedDriver = driver;
        String expectedDevice = liveDevice;
        if (offline || session.isEmpty() || !ensureGps()) return;
        DriverApi.DayRead observation = newDayRead();
        // A day without a revision gives a minimum of 0, so any reply with a revision of 0 or more
        // passes.
        int expectedRevision = current.optInt("revision", 0);
        jobOn(rotaReads, () -> {
            return readDay(date, session, expectedDriver, expectedRevision, live, observation);
        }, fresh -> {
            if (readingDay != observation
                    || !expectedDriver.equals(driver) || !expectedDevice.equals(liveDevice)) return;
            readingDay = null;
            JSONObject latest = withLatestReceipt(fresh);
            attendanceAvailable = latest.optBoolean("attendanceAvailable", true);
            // Remember the confirmed day for later visits.
            liveDays.put(date, new DayObservation(latest, SystemClock.elapsedRealtime(), true));
            if (attendanceAvailable) {
                // Saving the day runs off the main thread; its result and any failure are ignored.
                jobOn(interactiveWork, () -> {
                    phone.saveRota(expectedDriver, expectedDevice, "day:" + date, latest);
                    return null;
                }, ignored -> {}, ignored -> {});
            }
            if (attendanceForm != null) {
                if (!date.equals(attendanceForm.day.optString("date"))) return;
                // Document uploads do not depend on the rota revision; other modes need the form's
                // revision to match exactly.
                boolean matches = attendanceAvailable && AttendanceDay.can(latest, attendanceForm.mode)
                        && ("document".equals(attendanceForm.mode)
                        || latest.optInt("revision", -1)
                        == attendanceForm.day.optInt("revision", 0));
                if (matches) attendanceForm.refreshRota(latest);
                attendanceForm.connected(matches);
                message(matches ? "" : !attendanceAvailable
                        ? "Attendance reporting is unavailable. Your entries are still here."
                        : "This date changed. Open the day again to check your entry.");
                // An unverified non-live read is followed by one live read.
                if (!live && !matches && attendanceAvailable && !latest.optBoolean("rotaVerified")) {
                    refreshDay(latest, true);
                }
            } else if (openDay != null && date.equals(openDay.optString("date"))) {
                String banner = !attendanceAvailable ? "Attendance reporting is unavailable."
                        : AttendanceDay.provisional(latest)
                        ? "This shift is provisional. AutoTonk verifies it when you submit."
                        : !latest.optBoolean("rotaVerified") ? "Some rota information for this date is unconfirmed." : "";
                paintDay(latest, attendanceAvailable, banner);
                if (!live && attendanceAvailable && !latest.optBoolean("rotaVerified")) {
                    refreshDay(latest, true);
                }
            }
        }, error -> {
            if (expectedDriver.equals(driver) && expectedDevice.equals(liveDevice)
                    && deniedAttendance(error)) return;
            if (readingDay != observation) return;
            readingDay = null;
            // A failed read drops the cached day so the next open fetches it instead of trusting
            // it.
            liveDays.remove(date);
            String note = (unavailable(error))
                    ? "Could not verify this date. Saved information is shown."
                    : error.getMessage();
            if (attendanceForm != null) {
                attendanceForm.connected(false);
                message(note);
            } else if (openDay != null && date.equals(openDay.optString("date"))) {
                paintDay(current, false, note);
            }
        });
    }

    private void paintDay(JSONObject day, boolean live, String banner) {
        if (!beginDriverPage("shiftDay")) return;
        openDay = day;
        // Recorded in UK time so refreshAttendanceDate can tell when the date has rolled over.
        dayShownOn = LocalDate.now(AttendanceDay.UK);
        heading(AttendanceDay.date(day.optString("date"), true));
        AttendanceDetails details = new AttendanceDetails(this, day, live && attendanceAvailable,
                kind -> editAttendance(day, kind), duty -> editClock(day, duty));
        page.addView(details, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if (banner != null && !banner.isEmpty()) message(banner);
        addButton(page, "Back to My shifts", R.drawable.driver_back, false, this::home);
    }

    private void refreshAttendanceDate() {
        // An open attendance form is never replaced by a date change.
        if (offline || openDay == null || attendanceForm != null || dayShownOn == null
                || dayShownOn.equals(LocalDate.now(AttendanceDay.UK))) return;
        // The UK date has changed since the day was shown; reopen it.
        openShiftDay(openDay);
    }

    private static String attendanceTitle(String mode) {
        switch (mode) {
            case "attending": return "Confirm attendance";
            case "absent": return "Report absence";
            case "worked_full": return "Worked full shift";
            case "worked_partial": return "Worked fewer hours";
            case "worked_overtime": return "Worked overtime";
            default: return "Upload absence document";
        }
    }

    private void editAttendance(JSONObject day, String mode) {
        if (offline || driver.isEmpty() || token.isEmpty() || !attendanceAvailable) {
            message("Connect to AutoTonk to continue.");
            return;
        }
        if (!AttendanceDay.can(day, mode)) return;
        // Each newly opened form gets its own draft id.
        String requestId = UUID.randomUUID().toString();
        presentAttendance(day, mode, null, requestId);
    }

    private void presentAttendance(JSONObject day, String mode, JSONObject failed, String requestId) {
        if (!beginDriverPage("attendance")) return;
        attendanceDraftId = requestId;
        // Opening a form clears any pending restore, so a restore id never carries over into a new
        // form.
        restoreAttendanceId = "";
        openDay = day;
        heading(attendanceTitle(mode));
        attendanceForm = new AttendanceForm(this, day, mode, failed,
                this::chooseAttendanceFile, this::sendAttendance);
        page.addView(attendanceForm, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        addButton(page, "Back to day", R.drawable.driver_back, false, () -> openShiftDay(day));
    }

}
