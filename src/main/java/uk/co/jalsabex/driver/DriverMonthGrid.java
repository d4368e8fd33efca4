/*
 * Draws one month as a Monday-first calendar grid of tappable day cells, followed by a legend. Day
 * entries come from a JSON calendar keyed by ISO date. Children are built lazily in onMeasure only
 * when seven 48dp columns fit and the font scale is below 1.4, and they are removed again when the
 * space shrinks. Each cell carries collection row and column info for accessibility. Tapping a
 * cell up to the through date passes that day's JSON entry to the open callback.
 */
package uk.co.jalsabex.driver;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DriverMonthGrid extends LinearLayout {
    private static final String[] WEEK = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
    private final YearMonth month; private final LocalDate today, through; private final String selected;
    /**
     * Calendar entries indexed by their "date" string. If two entries share a date, the later one
     * in the array wins.
     */
    private final Map<String, JSONObject> days = new HashMap<>();
    private final Consumer<JSONObject> open; private boolean built;
    DriverMonthGrid(final Context context, final YearMonth month, final LocalDate today,
                    final LocalDate through, final String selected, final JSONArray calendar,
                    final Consumer<JSONObject> open) {
        super(context); setOrientation(VERTICAL); this.month = month; this.today = today; this.through = through;
        this.selected = selected; this.open = open;
        // A null calendar leaves the map empty, so every cell gets a default entry in cell().
        if (calendar != null) for (int i = 0; i < calendar.length(); i++) {
            JSONObject day = calendar.optJSONObject(i); if (day != null) days.put(day.optString("date"), day);
        }
    }
    private int dp(final int value) { return DriverControls.dp(getContext(), value); }
    @Override protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The grid is only shown when seven 48dp columns fit at a moderate font scale.
        boolean wide = View.MeasureSpec.getSize(widthMeasureSpec) >= dp(48) * 7 && getResources().getConfiguration().fontScale < 1.4f;
        if (wide && !built) { build(); built = true; }
        else if (!wide && built) { removeAllViews(); built = false; }
        // When narrow, the grid reports the full offered width but zero height, so it takes no
        // vertical space.
        if (!wide) { setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), 0); return; }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    private TextView text(final String value, final int size, final int color, final boolean bold) {
        TextView view = new TextView(getContext()); view.setText(value); view.setTextSize(size); view.setTextColor(color);
        view.setGravity(Gravity.CENTER); view.setIncludeFontPadding(false);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD); return view;
    }
    private void build() {
        LinearLayout header = new LinearLayout(getContext()); addView(header, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        for (String day : WEEK) {
            TextView label = text(day, 12, DriverControls.GREY, true); label.setPadding(0, dp(8), 0, dp(6));
            header.addView(label, new LayoutParams(0, WRAP_CONTENT, 1));
        }
        // The day-of-week value runs from 1 for Monday to 7 for Sunday, so the offset counts the
        // blank cells before day 1. A month starting on Wednesday gets offset 2.
        int offset = month.atDay(1).getDayOfWeek().getValue() - 1;
        // This is a ceiling division over leading blanks plus days. With offset 2 and 31 days, (2
        // + 31 + 6) / 7 = 5 weeks. A 31-day month starting on Sunday gives (6 + 31 + 6) / 7 = 6.
        int weeks = (offset + month.lengthOfMonth() + 6) / 7;
        LinearLayout rows = new LinearLayout(getContext()); rows.setOrientation(VERTICAL);
        addView(rows, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // The header row sits outside the rows container, so the collection's row count and each
        // cell's row index match week numbers only.
        rows.setAccessibilityDelegate(new AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setCollectionInfo(AccessibilityNodeInfo.CollectionInfo.obtain(weeks, 7, false,
                        AccessibilityNodeInfo.CollectionInfo.SELECTION_MODE_SINGLE));
            }
        });
        for (int week = 0; week < weeks; week++) {
            LinearLayout line = new LinearLayout(getContext()); rows.addView(line, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            for (int weekday = 0; weekday < 7; weekday++) {
                // With offset 2, week 0 weekday 0 gives day −1, which becomes a blank Space.
                // Weekday 2 gives day 1.
                int day = week * 7 + weekday - offset + 1;
                if (day < 1 || day > month.lengthOfMonth()) line.addView(new Space(getContext()), new LayoutParams(0, WRAP_CONTENT, 1));
                else line.addView(cell(month.atDay(day), week, weekday), new LayoutParams(0, WRAP_CONTENT, 1));
            }
        }
        LinearLayout legend = new LinearLayout(getContext());
        legend.setGravity(Gravity.START | Gravity.CENTER_VERTICAL); legend.setPadding(0, dp(7), 0, dp(3));
        addView(legend, new LayoutParams(MATCH_PARENT, WRAP_CONTENT)); legend(legend, "Recorded", DriverControls.RED, true);
        legend(legend, "Holiday", AttendanceDay.HOLIDAY, false); legend(legend, "Absent", AttendanceDay.ABSENCE, false);
    }
    private void legend(final LinearLayout row, final String label, final int color, final boolean check) {
        TextView item = text(label, 11, DriverControls.GREY, false); item.setGravity(Gravity.CENTER_VERTICAL);
        // The "Recorded" item uses the 13dp check icon. The others use a 10dp filled square with a
        // darker stroke chosen to match their fill colour.
        Drawable marker = check ? DriverControls.icon(getContext(), R.drawable.driver_check, color, 13)
                : DriverControls.shape(getContext(), color, color == AttendanceDay.HOLIDAY ? 0xFF85A38B
                        : color == AttendanceDay.ABSENCE ? 0xFFC49098 : color, 3, 1);
        int size = check ? dp(13) : dp(10); marker.setBounds(0, 0, size, size);
        item.setCompoundDrawablesRelative(marker, null, null, null); item.setCompoundDrawablePadding(dp(3));
        row.addView(item, new LayoutParams(0, WRAP_CONTENT, 1));
    }
    private View cell(final LocalDate date, final int cellRow, final int cellColumn) {
        String key = date.toString(); JSONObject entry = days.get(key);
        // A date missing from the calendar gets a stub entry marked not rota-verified, so the
        // status and colour helpers always receive an object.
        if (entry == null) {
            entry = new JSONObject(); try { entry.put("date", key).put("rotaVerified", false); } catch (JSONException ignored) {}
        }
        final JSONObject entryValue = entry;
        // A day is selectable only if it is not after the through date and a callback exists.
        // Selected means its ISO key equals the selected string.
        boolean selectable = !date.isAfter(through) && open != null, current = key.equals(selected), today = date.equals(this.today);
        String status = AttendanceDay.text(entry, "status"); boolean shift = AttendanceDay.startsShift(entry);
        String state = !selectable ? "Outside the available rota" : AttendanceDay.status(entry);
        // For a day that starts a shift, a plain "Scheduled shift" status collapses to "On-shift",
        // and any other status is prefixed with "On-shift · ".
        if (selectable && shift) state = "Scheduled shift".equals(state) ? "On-shift" : "On-shift · " + state;
        final String fullDate = AttendanceDay.date(key, true);
        final String spoken = (today ? "Today · " : "") + state;
        LinearLayout button = DriverControls.groupButton(getContext(), "Calendar day · " + key,
                () -> { if (selectable) open.accept(entryValue); });
        button.setOrientation(VERTICAL); button.setGravity(Gravity.CENTER); button.setSelected(current); button.setEnabled(selectable);
        button.setTooltipText(fullDate + " · " + spoken);
        ViewCompat.setAccessibilityDelegate(button, new AccessibilityDelegateCompat() {
            @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // On API 30 and later the state is carried by the state description, so the
                // content description holds only the date. Older versions append the state to it.
                info.setContentDescription(Build.VERSION.SDK_INT >= 30 ? fullDate : fullDate + ". " + spoken);
                info.setCollectionItemInfo(AccessibilityNodeInfoCompat.CollectionItemInfoCompat.obtain(
                        cellRow, 1, cellColumn, 1, false, current));
            }
        });
        ViewCompat.setStateDescription(button, spoken);
        button.setBackground(DriverControls.surface(getContext(), Color.WHITE, 0, 10, false));
        LinearLayout chip = new LinearLayout(getContext()); chip.setOrientation(VERTICAL); chip.setGravity(Gravity.CENTER);
        // The chip's children are hidden from accessibility, so the day is announced once through
        // the button's own description.
        chip.setMinimumHeight(dp(45)); chip.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        // A selected day with no attendance colour gets the soft fill, so the selection still
        // shows. The today stroke (red) takes precedence over the selected stroke (ink).
        int fill = AttendanceDay.color(entry); if (fill == Color.WHITE && current) fill = DriverControls.SOFT;
        int stroke = today ? DriverControls.RED : current ? DriverControls.INK : 0;
        chip.setBackground(DriverControls.shape(getContext(), fill, stroke, 10, today || current ? 2 : 0));
        LayoutParams chipLayout = new LayoutParams(MATCH_PARENT, WRAP_CONTENT); chipLayout.setMargins(dp(2), dp(2), dp(2), dp(2));
        button.addView(chip, chipLayout);
        LinearLayout dateLine = new LinearLayout(getContext()); dateLine.setGravity(Gravity.CENTER);
        chip.addView(dateLine, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Unselectable days use a fixed grey number. Today, the selected day and shift days are
        // bold.
        dateLine.addView(text(Integer.toString(date.getDayOfMonth()), 16,
                selectable ? (today ? DriverControls.RED : DriverControls.INK) : 0xFF858C96, today || current || shift),
                new LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        // Any non-empty status adds a small red check after the day number, matching the
        // "Recorded" legend item.
        if (!status.isEmpty()) {
            LayoutParams mark = new LayoutParams(dp(12), dp(12)); mark.setMarginStart(dp(2));
            dateLine.addView(DriverControls.image(getContext(), R.drawable.driver_check, DriverControls.RED, 12), mark);
        }
        // The label autosizes between 9 and 11sp on one line, so "On-shift" fits narrow columns.
        TextView compact = text(shift ? "On-shift" : "", 11, DriverControls.INK, true); compact.setMaxLines(1);
        compact.setAutoSizeTextTypeUniformWithConfiguration(9, 11, 1, TypedValue.COMPLEX_UNIT_SP);
        chip.addView(compact, new LayoutParams(MATCH_PARENT, WRAP_CONTENT)); return button;
    }
}
