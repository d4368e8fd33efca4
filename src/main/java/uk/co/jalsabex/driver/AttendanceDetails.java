/*
 * Builds a vertical list of text lines and buttons from one rota day's JSON. It shows the status
 * first, then the shifts that are not continuations, then the plan and worked hours, adjustments,
 * notes and a count of documents. Next come the clock duties, merged from "clockDuties" and
 * "clockRecords" by shift key. When the day is live it adds clock-time buttons that pass a Duty to
 * the clock callback. It then adds one button for each attendance mode that AttendanceDay.can
 * allows, and these pass the mode string to the mode callback.
 */
package uk.co.jalsabex.driver;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One rota day: its status, shifts, worked time and clock times, with a button for each attendance
 * report the day allows and a clock-time edit for each duty. Actions are offered only when live.
 */
final class AttendanceDetails extends LinearLayout {
    /**
     * MODES and ICONS are parallel arrays, so entry i of one belongs with entry i of the other and
     * both must change together; index 0 is the mode whose button is drawn as primary.
     */
    private static final String[] MODES = {"attending", "absent", "worked_full", "worked_partial",
            "worked_overtime", "document"};
    private static final int[] ICONS = {R.drawable.driver_check, R.drawable.driver_absence,
            R.drawable.driver_check, R.drawable.driver_time_less, R.drawable.driver_time_extra,
            R.drawable.driver_file};

    AttendanceDetails(Context context, JSONObject day, boolean live, Consumer<String> mode,
                      Consumer<DriverShiftClock.Duty> clock) {
        super(context);
        setOrientation(VERTICAL);
        String status = AttendanceDay.status(day);
        String reason = AttendanceDay.reason(AttendanceDay.text(day, "reason"));
        // The reason is added only for an "absent" status: a status "Absent" with reason "Ill"
        // shows as "Absent · Ill".
        if ("absent".equals(AttendanceDay.text(day, "status")) && !reason.isEmpty()) status += " · " + reason;
        label(status, 17, true);
        JSONArray shifts = AttendanceDay.shownShifts(day);
        // A day without shifts gives null, and the loop guard then shows no shift lines.
        for (int index = 0; shifts != null && index < shifts.length(); index++) {
            JSONObject shift = shifts.optJSONObject(index);
            if (shift != null && !AttendanceDay.continuation(shift)) label(DriverShifts.shiftText(shift), 15, false);
        }
        // A missing "actualMinutes" reads as -1, which hides the worked line; the plan line needs
        // a non-negative plan and either a shift start or some worked time.
        int plan = AttendanceDay.displayPlan(day), worked = day.optInt("actualMinutes", -1);
        if (plan >= 0 && (AttendanceDay.startsShift(day) || worked >= 0))
            label(AttendanceDay.planLabel(day) + " · " + AttendanceDay.hours(plan), 15, false);
        if (worked >= 0) label("Worked · " + AttendanceDay.hours(worked), 15, true);
        if (!AttendanceDay.adjustments(day).isEmpty()) label(AttendanceDay.adjustments(day), 15, false);
        if (!AttendanceDay.text(day, "notes").isEmpty()) label(AttendanceDay.text(day, "notes"), 15, false);
        JSONArray documents = day.optJSONArray("documents");
        // One document gives "1 document received" and three give "3 documents received".
        if (documents != null && documents.length() > 0)
            label(documents.length() == 1 ? "1 document received" : documents.length() + " documents received", 15, false);
        // A clock record replaces the rota duty with the same shift key.
        Map<String, JSONObject> duties = new LinkedHashMap<>();
        // "clockRecords" is read second, so its put overwrites a duty with the same shiftKey while
        // the LinkedHashMap keeps that key's first position; entries without a shiftKey all share
        // the key "", so only the last of them is kept.
        for (String key : new String[] {"clockDuties", "clockRecords"}) {
            JSONArray values = day.optJSONArray(key);
            for (int index = 0; values != null && index < values.length(); index++) {
                JSONObject value = values.optJSONObject(index);
                if (value != null) duties.put(value.optString("shiftKey"), value);
            }
        }
        for (JSONObject value : duties.values()) {
            DriverShiftClock.Duty duty;
            // A duty that Duty.read rejects is skipped, so one bad entry does not stop the other
            // duties from being listed.
            try { duty = DriverShiftClock.Duty.read(value); } catch (Exception invalid) { continue; }
            label("Duty " + duty.start() + " – " + duty.end() + (duty.on().isEmpty() ? " · Not clocked on"
                    : " · Clocked on " + AttendanceDay.clock(duty.on()))
                    + (duty.off().isEmpty() ? "" : " · Clocked off " + AttendanceDay.clock(duty.off())), 15, false);
            // The button needs both a live day and the day's "clockAvailable" flag; a duty not yet
            // clocked on offers "Add", otherwise "Adjust".
            if (live && day.optBoolean("clockAvailable"))
                button(duty.on().isEmpty() ? "Add clock times" : "Adjust clock times", R.drawable.driver_clock,
                        false, () -> clock.accept(duty));
        }
        // A day that is not live is read-only: it shows no mode buttons, and the clock buttons
        // above were already held back.
        if (!live) return;
        for (int index = 0; index < MODES.length; index++) {
            // Copied into a per-iteration local so each button's lambda passes its own mode.
            String chosen = MODES[index];
            if (AttendanceDay.can(day, chosen))
                button(DriverActivity.attendanceTitle(chosen), ICONS[index], index == 0, () -> mode.accept(chosen));
        }
    }

    /**
     * Strong lines are bold and drawn in INK, the others in GREY; each has 3dp of padding above
     * and below.
     */
    private void label(String value, int size, boolean strong) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(strong ? DriverControls.INK : DriverControls.GREY);
        if (strong) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setPadding(0, DriverControls.dp(getContext(), 3), 0, DriverControls.dp(getContext(), 3));
        addView(view, MATCH_PARENT, WRAP_CONTENT);
    }

    /**
     * Buttons fill the width with an 8dp gap above; only the first mode button is primary and
     * clock buttons never are.
     */
    private void button(String text, int icon, boolean primary, Runnable action) {
        LayoutParams params = new LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = DriverControls.dp(getContext(), 8);
        addView(DriverControls.action(getContext(), text, icon, primary, action), params);
    }
}
