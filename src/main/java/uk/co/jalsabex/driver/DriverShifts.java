/*
 * A vertical Android layout that shows one month of a driver's rota: a current-shift card and a
 * next-shift card, month navigation, then either a month grid with one row per day or a plain list
 * of shifts. It fetches nothing itself. The arrows, Today and Retry pass an ISO year-month string
 * to the request callback, and the caller answers by calling waiting, offline, failed or show.
 * render rebuilds every child view from the rota JSON and resets today, through, first, last and
 * month from it. While a finger is down, show parks the newest rota, and dispatchTouchEvent
 * renders it once the gesture has ended.
 */
package uk.co.jalsabex.driver;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class DriverShifts extends LinearLayout {
	/**
	 * Receives the ISO year-month string of the month wanted; the arrows, Today and Retry all call
	 * it.
	 */
	private final Consumer<String> request;
	/**
	 * When non-null, day rows become buttons that pass their day object here, and history mode
	 * starts on.
	 */
	private final Consumer<JSONObject> openDay;
	/**
	 * The shown month, plus the navigation bounds. They are first computed from the clock and
	 * later replaced by each rendered rota.
	 */
	private YearMonth month;
	private YearMonth first;
	private YearMonth last;
	private LocalDate today;
	/**
	 * Last date the rota covers; day rows after it are disabled.
	 */
	private LocalDate through;
	/**
	 * ISO date of the chosen day, or empty for none; the Today button sets it.
	 */
	private String selectedDate;
	private boolean history;
	/**
	 * Days array of the last rendered rota, or null when no day view is shown; Today searches it
	 * for today's row.
	 */
	private JSONArray displayedDays;
	/**
	 * Newest rota that arrived during a touch, applied after the gesture ends; each later one
	 * replaces it.
	 */
	private JSONObject afterTouch;
	private boolean touchInProgress;
	/**
	 * Counts ACTION_DOWN events so a release callback can tell whether a newer gesture has started
	 * since it was posted.
	 */
	private int gesture;
	private static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("MMMM uuuu", Locale.UK);
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("EEE d MMM", Locale.UK);
	/**
	 * Today is taken in UK time, so the device's own zone does not shift the date.
	 */
	private static final ZoneId LONDON = ZoneId.of("Europe/London");
	/**
	 * The short form passes no day callback, so history starts false and day rows are not
	 * clickable.
	 */
	DriverShifts(Context context, String month, Consumer<String> request) { this(context, month, request, null); }
	DriverShifts(Context context, String month, Consumer<String> request, Consumer<JSONObject> openDay) {
		this(context, month, request, openDay, "");
	}
	/**
	 * Only sets state; no views exist until waiting, offline, failed or show is called. An empty
	 * month picks the current month, and a malformed one makes YearMonth.parse throw.
	 */
	DriverShifts(Context context, String month, Consumer<String> request, Consumer<JSONObject> openDay, String selectedDate) {
		super(context);
		this.request = request;
		this.openDay = openDay;
		this.selectedDate = selectedDate;
		this.history = openDay != null;
		setOrientation(LinearLayout.VERTICAL);
		today = LocalDate.now(LONDON);
		// Provisional six-month window, used until a rota supplies its own through date.
		through = today.plusMonths(6);
		first = YearMonth.from(today);
		last = YearMonth.from(today.plusMonths(6));
		this.month = month.isEmpty() ? first : YearMonth.parse(month);
	}
	String month() { return month.toString(); }
	/**
	 * Adds a TextView to the given parent and returns it so callers can adjust padding, colour or
	 * gravity. strong selects bold ink text, otherwise grey.
	 */
	private TextView label(LinearLayout parent, String text, int size, boolean strong) {
		TextView view = new TextView(getContext()); view.setText(text); view.setTextSize(size);
		view.setTextColor(strong ? DriverControls.INK : DriverControls.GREY);
		if (strong) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		view.setPadding(0, dp(3), 0, dp(3)); parent.addView(view); return view;
	}
	/**
	 * Converts dp to pixels with rounding, e.g. 48 at density 2.75 gives 132.
	 */
	private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
	private void heading(String text) {
		TextView view = label(this, text, 18, true); view.setAccessibilityHeading(true);
		view.setPadding(0, dp(14), 0, dp(2));
	}
	/**
	 * A click moves month at once and requests it, but redraws nothing. Until the caller responds,
	 * the old views stay while month already names the new month, which is what makes a parked
	 * rota for the old month be dropped.
	 */
	private ImageButton move(boolean enabled, int delta) {
		ImageButton button = DriverControls.iconButton(getContext(), delta < 0 ? "Previous month" : "Next month",
			delta < 0 ? R.drawable.driver_back : R.drawable.driver_next, () -> { month = month.plusMonths(delta); request.accept(month()); });
		button.setEnabled(enabled); return button;
	}
	/**
	 * Appends to the end of this layout wherever it is called. At font scale 1.4 or more the title
	 * sits on its own line and Today fills the row's spare width.
	 */
	private void navigation() {
		LinearLayout row = new LinearLayout(getContext()); row.setGravity(Gravity.CENTER_VERTICAL);
		boolean stacked = getResources().getConfiguration().fontScale >= 1.4f;
		TextView title = new TextView(getContext()); title.setText(month.format(MONTH));
		title.setTextColor(DriverControls.INK); title.setTextSize(20); title.setTypeface(Typeface.DEFAULT_BOLD);
		title.setAccessibilityHeading(true);
		if (stacked) addView(title, MATCH_PARENT, WRAP_CONTENT);
		addView(row, MATCH_PARENT, WRAP_CONTENT); row.setPadding(0, dp(6), 0, dp(6));
		if (!stacked) row.addView(title, new LayoutParams(0, WRAP_CONTENT, 1));
		// Off the first month, Today jumps back and requests it. On the first month with a day
		// callback, it opens today's row from displayedDays, or an empty object if none matches.
		// Otherwise only selectedDate changes, with no redraw.
		Button today = DriverControls.contextAction(getContext(), "Today", 0, () -> {
			selectedDate = this.today.toString();
			if (!month.equals(first)) { month = first; request.accept(month()); }
			else if (openDay != null) {
				JSONObject todayRow = new JSONObject();
				for (int index = 0; displayedDays != null && index < displayedDays.length(); index++) {
					JSONObject day = displayedDays.optJSONObject(index);
					if (day != null && selectedDate.equals(day.optString("date"))) { todayRow = day; break; }
				}
				// Guarantees the opened object carries the date even when no displayed row
				// matched.
				try { todayRow.put("date", selectedDate); } catch (Exception ignored) {}
				openDay.accept(todayRow);
			}
		});
		today.setGravity(Gravity.CENTER); today.setMinimumWidth(dp(48)); today.setMinWidth(dp(48));
		if (stacked) row.addView(today, new LayoutParams(0, WRAP_CONTENT, 1)); else row.addView(today, WRAP_CONTENT, WRAP_CONTENT);
		// With attendance history, earlier months stay reachable.
		boolean canGoBack = month.isAfter(first) || (history && (month.getYear() > 1 || month.getMonthValue() > 1));
		row.addView(move(canGoBack, -1), dp(48), dp(48));
		View gap = new View(getContext()); row.addView(gap, dp(5), 1);
		// Forward stops at last, the month of through.
		row.addView(move(month.isBefore(last), 1), dp(48), dp(48));
	}
	void waiting() {
		// Clearing afterTouch drops any parked rota, so it cannot later overwrite this waiting
		// state.
		afterTouch = null; displayedDays = null; removeAllViews(); navigation();
		// A polite live region makes screen readers announce the message without interrupting.
		label(this, "Checking your rota…", 16, false).setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
	}
	void offline() { afterTouch = null; displayedDays = null; removeAllViews(); navigation(); label(this, "Connect to AutoTonk to view your shifts.", 16, false); }
	/**
	 * A cached rota goes through render with the saved-rota banner; null falls back to the plain
	 * offline message.
	 */
	void offline(JSONObject rota) { afterTouch = null; if (rota == null) offline(); else render(rota, true); }
	/**
	 * render also lands here when a rota's dates cannot be read.
	 */
	void failed(String message) { afterTouch = null; displayedDays = null; removeAllViews(); navigation(); label(this, message, 16, false); retry(); }
	private void retry() {
		Button retry = DriverControls.action(getContext(), "Retry rota", R.drawable.driver_refresh, false,
			() -> request.accept(month())); LayoutParams lp = new LayoutParams(MATCH_PARENT, WRAP_CONTENT); lp.topMargin = dp(8); addView(retry, lp);
	}
	void show(JSONObject row) {
		// Only the latest rota is kept while a touch is in progress.
		if (touchInProgress) { afterTouch = row; return; }
		render(row, false);
	}
	@Override public boolean dispatchTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		// Each new gesture gets a new number and blocks rendering until it ends.
		if (action == MotionEvent.ACTION_DOWN) { gesture++; touchInProgress = true; }
		boolean handled = super.dispatchTouchEvent(event);
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
			|| (action == MotionEvent.ACTION_DOWN && !handled)) {
			int released = gesture;
			// Release is posted rather than run inline so the tap's own click handling finishes on
			// the current views first.
			post(() -> {
				// A newer gesture began before this ran, so it owns the lock.
				if (gesture != released) return;
				touchInProgress = false;
				JSONObject queued = afterTouch; afterTouch = null;
				// A parked rota is discarded if the view is detached or its month no longer
				// matches, e.g. when an arrow was pressed during the same gesture.
				if (queued != null && isAttachedToWindow() && month().equals(queued.optString("month"))) render(queued, false);
			});
		}
		return handled;
	}
	/**
	 * Wipes all children and rebuilds in order: banners, duty cards, navigation, day grid and rows
	 * or a shift list, then a status line. The try block needs today, through and month; a missing
	 * or unparsable one shows the failure view instead.
	 */
	private void render(JSONObject rota, boolean cached) {
		removeAllViews();
		try {
			displayedDays = AttendanceDay.calendarDays(rota);
			today = LocalDate.parse(rota.getString("today"));
			through = LocalDate.parse(rota.getString("through"));
			first = YearMonth.from(today);
			last = YearMonth.from(through);
			month = YearMonth.parse(rota.getString("month"));
			// Once on, history stays on for later renders.
			history = history || rota.has("attendanceDays");
		} catch (Exception error) {
			failed("The rota dates are unavailable."); return;
		}
		String status = rota.optString("status");
		boolean monthComplete = rota.optBoolean("monthComplete");
		boolean nextComplete = rota.optBoolean("nextComplete");
		boolean failed = "unavailable".equals(status);
		boolean loading = "loading".equals(status);
		JSONObject current = rota.optJSONObject("current");
		JSONObject next = rota.optJSONObject("next");
		if (cached) {
			label(this, "Saved rota · Connect to verify attendance.", 15, false);
		}
		// A missing attendanceAvailable key counts as available, so the notice appears only for an
		// explicit false.
		if (!rota.optBoolean("attendanceAvailable", true)) {
			label(this, "Attendance reporting is unavailable. Previously saved entries are shown when available.", 15, false);
		}
		LinearLayout duties = new LinearLayout(getContext());
		// Cards stack below 350dp of width or at font scale 1.3, otherwise they split the row in
		// equal halves.
		boolean stacked = getResources().getConfiguration().fontScale >= 1.30f
			|| getResources().getConfiguration().screenWidthDp < 350;
		duties.setOrientation(stacked ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		addView(duties, MATCH_PARENT, WRAP_CONTENT);
		// Fallback when the rota has no currentComplete key: true only for a complete first month
		// once today is past the 1st.
		boolean currentDefault = monthComplete && month.equals(first) && today.getDayOfMonth() > 1;
		// Priority is unavailable, then complete, then loading, then unconfirmed; nextEmpty
		// follows the same order.
		String currentEmpty = failed ? "Current shift unavailable."
			: rota.optBoolean("currentComplete", currentDefault) ? "No shift in progress."
			: loading ? "Checking the current shift…" : "No current shift confirmed.";
		String nextEmpty = failed ? "Next shift unavailable."
			: nextComplete ? "No upcoming shift in this period."
			: loading ? "Checking upcoming shifts…" : "No upcoming shift confirmed yet.";
		LinearLayout currentCard = duty("Current shift", current, currentEmpty, displayedDays,
			rota.optJSONObject("currentAttendance"), false);
		// "Next confirmed shift" marks a shift found while later dates are still unconfirmed.
		String nextTitle = next != null && !nextComplete ? "Next confirmed shift" : "Next shift";
		LinearLayout nextCard = duty(nextTitle, next, nextEmpty,
			displayedDays, rota.optJSONObject("nextAttendance"), true);
		duties.addView(currentCard, stacked ? new LayoutParams(MATCH_PARENT, WRAP_CONTENT)
			: new LayoutParams(0, MATCH_PARENT, 1));
		LayoutParams nextParams = stacked
			? new LayoutParams(MATCH_PARENT, WRAP_CONTENT) : new LayoutParams(0, MATCH_PARENT, 1);
		if (stacked) nextParams.topMargin = dp(6); else nextParams.setMarginStart(dp(8));
		duties.addView(nextCard, nextParams);
		// Navigation is added after the cards, so the month row sits below them.
		navigation();
		JSONArray shifts = rota.optJSONArray("shifts");
		JSONArray attendanceDays = displayedDays;
		if (attendanceDays != null) {
			// The selected date counts only if its ISO string starts with this month's year-month.
			// Otherwise today is highlighted on the first month, and nothing on other months.
			String visible = selectedDate.startsWith(month.toString()) ? selectedDate
				: month.equals(first) ? today.toString() : "";
			addView(new DriverMonthGrid(getContext(), month, today, through, visible, attendanceDays,
				openDay), MATCH_PARENT, WRAP_CONTENT);
			heading("Daily rota");
			for (int index = 0; index < attendanceDays.length(); index++) {
				JSONObject day = attendanceDays.optJSONObject(index);
				if (day != null) dayRow(day);
			}
		} else {
			// Without attendance days, list only the shifts that start in this month.
			int rendered = 0;
			for (int index = 0; shifts != null && index < shifts.length(); index++) {
				JSONObject shift = shifts.optJSONObject(index);
				// Continuation entries are skipped. Passing null attendance means only the shift's
				// own kind decides its colour.
				if (shift == null || AttendanceDay.continuation(shift)) continue;
				shift(shift, null);
				rendered++;
			}
			// With an incomplete month, the closing message below explains the gap instead.
			if (rendered == 0 && monthComplete) {
				label(this, shifts == null || shifts.length() == 0 ? "No shifts in this month."
					: "No shifts start in this month.", 16, false);
			}
		}
		// The failure message and Retry come after the content, and the return skips the loading
		// and incomplete lines.
		if (failed) { label(this, rota.optString("message").isEmpty() ? "The rota is unavailable."
			: rota.optString("message"), 16, false); retry(); return; }
		if ("loading".equals(status)) {
			label(this, rota.optString("message").isEmpty() ? "Checking the Apex employee rota…"
				: rota.optString("message"), 15, false);
			return;
		}
		// A message from the rota replaces the default text whenever it is non-empty.
		if (!monthComplete || !nextComplete) {
			label(this, rota.optString("message").isEmpty() ? "Some dates have no confirmed rota yet."
				: rota.optString("message"), 15, false);
		}
	}
	/**
	 * Builds one duty card. Colour and status come first from the shift's kind, then from the
	 * matching attendance day's rotaKind, then from a reported absence, and holiday always wins
	 * over absence. E.g. kind shift, rotaKind holiday and status absent give the holiday fill with
	 * "Holiday · Absence reported".
	 */
	private LinearLayout duty(String title, JSONObject shift, String empty,
			JSONArray attendanceDays, JSONObject attendance, boolean upcoming) {
		LinearLayout panel = new LinearLayout(getContext());
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setPadding(dp(12), dp(9), dp(12), dp(10));
		String kind = shift == null ? "" : shift.optString("kind");
		boolean holiday = "holiday".equals(kind);
		boolean absent = "absent".equals(kind);
		int fill = upcoming ? DriverControls.WHITE : DriverControls.SOFT;
		String status = "";
		if (shift != null) {
			if (holiday) { fill = AttendanceDay.HOLIDAY; status = "Holiday"; }
			else if (absent) { fill = AttendanceDay.ABSENCE; status = "Absent"; }
			// The explicit attendance object is used only when its date equals the shift's;
			// otherwise the first same-date entry in attendanceDays is used.
			JSONObject day = attendance != null && shift.optString("date").equals(attendance.optString("date"))
				? attendance : null;
			if (day == null && attendanceDays != null) {
				for (int index = 0; index < attendanceDays.length(); index++) {
					JSONObject candidate = attendanceDays.optJSONObject(index);
					if (candidate != null && shift.optString("date").equals(candidate.optString("date"))) {
						day = candidate; break;
					}
				}
			}
			if (day != null) {
				String rotaKind = AttendanceDay.text(day, "rotaKind");
				if ("holiday".equals(rotaKind)) { fill = AttendanceDay.HOLIDAY; status = "Holiday"; }
				else if ("absent".equals(rotaKind) && fill != AttendanceDay.HOLIDAY) {
					fill = AttendanceDay.ABSENCE; status = "Absent";
				}
				if ("absent".equals(AttendanceDay.text(day, "status"))) {
					fill = fill == AttendanceDay.HOLIDAY ? fill : AttendanceDay.ABSENCE;
					status = fill == AttendanceDay.HOLIDAY ? "Holiday · Absence reported" : "Absence reported";
				}
			}
		}
		panel.setBackground(DriverControls.shape(getContext(), fill, DriverControls.LINE, 14, 1));
		TextView heading = label(panel, title, 13, true); heading.setAccessibilityHeading(true);
		// The heading colour follows the fill: red for absence, dark green for holiday, grey
		// otherwise.
		int markColor = fill == AttendanceDay.ABSENCE ? DriverControls.RED : fill == AttendanceDay.HOLIDAY ? 0xFF285F37 : DriverControls.GREY;
		heading.setTextColor(markColor);
		heading.setCompoundDrawablesRelative(DriverControls.icon(getContext(),
			upcoming ? R.drawable.driver_shifts : R.drawable.driver_clock, markColor, 16), null, null, null);
		heading.setCompoundDrawablePadding(dp(5));
		// With no shift, the card shows only its heading and the empty-state text.
		if (shift == null) { label(panel, empty, 15, false); return panel; }
		label(panel, AttendanceDay.date(shift.optString("date"), false), 17, true);
		String start = shift.optString("startTime"), end = shift.optString("endTime");
		if (!start.isEmpty() || !end.isEmpty()) {
			// One missing end yields "Starts" or "Ends" text; both missing shows no time line.
			String times = start.isEmpty() ? "Ends " + end : end.isEmpty() ? "Starts " + start
				: start + " – " + end;
			label(panel, times, 15, true);
		}
		String site = shift.optString("site"), flags = "";
		if (shift.optBoolean("overnight")) flags = "Overnight";
		// Flags join with " · ", e.g. "Overnight · On call".
		if (shift.optBoolean("onCall")) flags += flags.isEmpty() ? "On call" : " · On call";
		if (!site.isEmpty() || !flags.isEmpty()) {
			label(panel, site + (site.isEmpty() || flags.isEmpty() ? "" : " · ") + flags,
				13, false);
		}
		if (!status.isEmpty()) label(panel, status, 14, true);
		return panel;
	}
	/**
	 * Adds one day row. A date that does not parse skips the row silently.
	 */
	private void dayRow(JSONObject day) {
		String date = day.optString("date");
		LocalDate parsed;
		try { parsed = LocalDate.parse(date); } catch (DateTimeParseException ignored) { return; }
		LinearLayout row = openDay == null ? new LinearLayout(getContext())
			: DriverControls.groupButton(getContext(), "View day · " + date, () -> openDay.accept(day));
		boolean large = getResources().getConfiguration().fontScale >= 1.4f;
		boolean isToday = date.equals(today.toString());
		// Selected when the date equals selectedDate, or today when nothing is selected and the
		// first month is shown; the selected row gets a red border.
		row.setSelected(date.equals(selectedDate.isEmpty() && month.equals(first)
			? today.toString() : selectedDate));
		row.setEnabled(!parsed.isAfter(through));
		row.setOrientation(large ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL); row.setMinimumHeight(dp(60));
		row.setPadding(dp(12), dp(8), dp(12), dp(8));
		row.setBackground(DriverControls.surface(getContext(), AttendanceDay.color(day),
			row.isSelected() ? DriverControls.RED : DriverControls.LINE, 12, false));
		LayoutParams lp = new LayoutParams(MATCH_PARENT, WRAP_CONTENT); lp.topMargin = dp(6); addView(row, lp);
		if (large) {
			TextView fullDate = label(row, AttendanceDay.date(date, false), 16, true);
			if (isToday) fullDate.setTextColor(DriverControls.RED);
		} else {
			LinearLayout container = new LinearLayout(getContext());
			container.setOrientation(LinearLayout.VERTICAL); container.setGravity(Gravity.CENTER);
			TextView weekday = label(container, parsed.format(DateTimeFormatter.ofPattern("EEE", Locale.UK)), 12, false);
			weekday.setGravity(Gravity.CENTER); weekday.setPadding(0, 0, 0, 0);
			TextView dayNumber = label(container, Integer.toString(parsed.getDayOfMonth()), 22, true);
			dayNumber.setGravity(Gravity.CENTER); dayNumber.setPadding(0, 0, 0, 0);
			if (isToday) { dayNumber.setTextColor(DriverControls.RED); weekday.setTextColor(DriverControls.RED); }
			row.addView(container, dp(39), WRAP_CONTENT);
		}
		LinearLayout texts = new LinearLayout(getContext()); texts.setOrientation(LinearLayout.VERTICAL);
		LayoutParams textParams = large ? new LayoutParams(MATCH_PARENT, WRAP_CONTENT) : new LayoutParams(0, WRAP_CONTENT, 1);
		if (!large) { textParams.setMarginStart(dp(10)); textParams.setMarginEnd(dp(5)); }
		row.addView(texts, textParams);
		String status = AttendanceDay.status(day);
		// AttendanceDay's "Scheduled shift" label is shown here as "On-shift".
		if ("Scheduled shift".equals(status)) status = "On-shift";
		String reason = AttendanceDay.reason(AttendanceDay.text(day, "reason"));
		// A reason is appended only to a reported absence, e.g. "… · " followed by the formatted
		// reason.
		if ("absent".equals(AttendanceDay.text(day, "status")) && !reason.isEmpty()) status += " · " + reason;
		label(texts, status, 15, true).setPadding(0, 0, 0, 0);
		// worked is -1 when actualMinutes is absent, which hides the worked line.
		int worked = day.optInt("actualMinutes", -1), plan = AttendanceDay.displayPlan(day);
		// Builds the spoken summary alongside the visible labels; it becomes the row's description
		// only when the row is a button.
		StringBuilder spoken = new StringBuilder(AttendanceDay.date(date, true))
			.append(isToday ? ". Today. " : ". ").append(status);
		JSONArray rawShifts = day.optJSONArray("rotaShifts");
		for (int shiftIndex = 0; rawShifts != null && shiftIndex < rawShifts.length(); shiftIndex++) {
			JSONObject shift = rawShifts.optJSONObject(shiftIndex);
			// Only entries of kind "shift" that are not continuations are listed; holidays and
			// absences show through the status line.
			if (shift == null || !"shift".equals(shift.optString("kind"))
				|| AttendanceDay.continuation(shift)) continue;
			String shiftSummary = shiftText(shift);
			label(texts, shiftSummary, 14, false); spoken.append(". ").append(shiftSummary);
		}
		if (worked >= 0) {
			label(texts, "Worked · " + AttendanceDay.hours(worked), 15, true);
			spoken.append(". Worked ").append(AttendanceDay.hours(worked));
		}
		String adjustments = AttendanceDay.adjustments(day);
		if (!adjustments.isEmpty()) {
			label(texts, adjustments, 14, false); spoken.append(". ").append(adjustments);
		}
		// The plan line needs a non-negative displayed plan and either a shift starting that day
		// or worked minutes. It says "Observed" when the raw plan is negative, and this line is
		// not added to the spoken text.
		if (plan >= 0 && (AttendanceDay.startsShift(day) || worked >= 0)) {
			label(texts, (AttendanceDay.plan(day) < 0 ? "Observed" : "Scheduled") + " · "
				+ AttendanceDay.hours(plan), 14, false);
		}
		if (!large && openDay != null) row.addView(DriverControls.image(getContext(), R.drawable.driver_next,
			DriverControls.GREY, 16), dp(16), dp(16));
		// Replaces the button's default description so screen readers read the full day summary.
		if (openDay != null) row.setAccessibilityDelegate(new View.AccessibilityDelegate() {
			@Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
				super.onInitializeAccessibilityNodeInfo(host, info);
				info.setContentDescription(spoken.toString());
			}
		});
	}
	/**
	 * Adds one plain list entry. A date that does not parse is shown as the raw string, and the
	 * first same-date attendance entry decides whether an absence was reported.
	 */
	private void shift(JSONObject shift, JSONArray attendance) {
		String iso = shift.optString("date"), date = iso;
		try { date = LocalDate.parse(iso).format(DAY); } catch (Exception ignored) {}
		LinearLayout container = new LinearLayout(getContext());
		container.setOrientation(LinearLayout.VERTICAL);
		String kind = shift.optString("kind");
		boolean absent = false;
		if (attendance != null) {
			for (int index = 0; index < attendance.length(); index++) {
				JSONObject day = attendance.optJSONObject(index);
				if (day != null && iso.equals(day.optString("date"))) {
					absent = "absent".equals(AttendanceDay.text(day, "status"));
					break;
				}
			}
		}
		// Holiday kind gets the holiday colour; absent kind or a reported absence gets the absence
		// colour.
		if (kind.equals("holiday") || kind.equals("absent") || absent)
			container.setBackground(DriverControls.shape(getContext(),
				kind.equals("holiday") ? AttendanceDay.HOLIDAY : AttendanceDay.ABSENCE, 0, 10, 0));
		if (kind.equals("holiday") || kind.equals("absent") || absent)
			container.setPadding(dp(12), dp(4), dp(12), dp(6));
		addView(container, MATCH_PARENT, WRAP_CONTENT);
		label(container, date, 16, true).setPadding(0, dp(7), 0, 0);
		label(container, shiftText(shift), 16, false);
		if (absent) label(container, "Absence reported", 15, true);
	}
	/**
	 * Joins kind, time, overnight and on-call with " · ", then the site. E.g. kind holiday, start
	 * "08:00", no end, overnight, site "Depot" gives "Holiday · Starts 08:00 · Overnight · Depot".
	 * With nothing set, the text is "Shift time not listed", still followed by any site.
	 */
	static String shiftText(JSONObject shift) {
		String start = shift.optString("startTime"), end = shift.optString("endTime"),
			kind = shift.optString("kind"), time = start.isEmpty() || end.isEmpty() ? (!start.isEmpty() ? "Starts " + start : end.isEmpty() ? "" : "Ends " + end) : start + " – " + end,
			text = "holiday".equals(kind) ? "Holiday" : "absent".equals(kind) ? "Absent" : "";
		if (!time.isEmpty()) text += (text.isEmpty() ? "" : " · ") + time;
		if (shift.optBoolean("overnight")) text += (text.isEmpty() ? "" : " · ") + "Overnight";
		if (shift.optBoolean("onCall")) text += (text.isEmpty() ? "" : " · ") + "On call";
		if (text.isEmpty()) text = "Shift time not listed";
		String site = shift.optString("site");
		return text + (site.isEmpty() ? "" : " · " + site);
	}
}
