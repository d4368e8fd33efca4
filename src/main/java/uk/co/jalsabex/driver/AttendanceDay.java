/*
 * Reads attendance-day JSON objects from the driver API and turns them into display text, colours
 * and permission checks, and reconciles a fresh copy of a day or month with a locally saved
 * receipt. Most answers depend on rota state: plan, provisional, can and status all go through
 * startsShift or continuationOnly, which inspect the day's shown shifts. attachMonthShifts checks
 * that each day, shift and clock entry on a month page belongs to the employee before calendarDays
 * attaches month shifts to their days as rotaShifts. preserveReceipt, mergeReceipt and
 * keepSavedOutcomes choose between copies by revision number, and newerClocks merges clock rows by
 * shiftKey.
 */
package uk.co.jalsabex.driver;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AttendanceDay {
	/**
	 * Colour values returned by color for absent and holiday days; other days get
	 * DriverControls.WHITE.
	 */
	static final int ABSENCE = 0xFFFBE6E8, HOLIDAY = 0xFFE5F4E8;
	static final ZoneId UK = ZoneId.of("Europe/London");
	/**
	 * REASONS and REASON_LABELS are parallel arrays, so entries must stay at matching indexes.
	 */
	static final String[] REASONS = {"sickness", "unpaid_leave", "authorised_absence", "medical_appointment", "family_emergency", "other"};
	static final String[] REASON_LABELS = {"Sickness", "Unpaid leave", "Authorised absence", "Medical appointment", "Family emergency", "Other"};
	/**
	 * Linear search by index; an unknown or null key returns an empty label rather than failing.
	 */
	static String reason(String key) {
		for (int index = 0; index < REASONS.length; index++)
			if (REASONS[index].equals(key)) return REASON_LABELS[index];
		return "";
	}

	/**
	 * A missing key and an explicit JSON null both give an empty string.
	 */
	static String text(JSONObject item, String key) {
		return item.isNull(key) ? "" : item.optString(key);
	}

	/**
	 * Expects an ISO yyyy-MM-dd string; the full form spells out weekday and month and adds the
	 * year, the short form abbreviates both and drops the year. A null value makes the parse
	 * throw, which is caught, so null comes back as null.
	 */
	static String date(String value, boolean full) {
		try { value = LocalDate.parse(value).format(DateTimeFormatter.ofPattern(full ? "EEEE d MMMM uuuu" : "EEE d MMM", Locale.UK)); }
		catch (Exception ignored) { /* unparseable dates are shown as received */ }
		return value;
	}

	/**
	 * A negative value means unknown and gives an empty string; 125 gives 2h 05m and 0 gives 0h
	 * 00m.
	 */
	static String hours(int minutes) {
		return minutes < 0 ? "" : minutes / 60 + "h " + String.format(Locale.UK, "%02d", minutes % 60) + "m";
	}

	/**
	 * Returns -1 for no confirmed plan, which callers test with < 0. Minutes count only once the
	 * rota is verified, and plannedMinutes takes precedence whenever that key is present, even if
	 * its value is not a number.
	 */
	static int plan(JSONObject day) {
		if (continuationOnly(day)) return -1;
		if (day.has("plannedMinutes")) return day.optBoolean("rotaVerified") ? day.optInt("plannedMinutes", -1) : -1;
		return day.optBoolean("rotaVerified") ? day.optInt("scheduledMinutes", -1) : -1;
	}

	/**
	 * An unverified rota still counts as provisional when a shift starts on the day and the
	 * preview flags allow reporting or recording work.
	 */
	static boolean provisional(JSONObject day) {
		return !day.optBoolean("rotaVerified") && startsShift(day)
				&& (day.optBoolean("previewCanReport") || day.optBoolean("previewCanRecordWork"));
	}

	/**
	 * A day without attendance, or with a missing or negative revision, allows no action at all.
	 * The document action is allowed only for a verified absence that is not a holiday; every
	 * other action needs a shift starting on the day.
	 */
	static boolean can(JSONObject day, String action) {
		if (!day.optBoolean("attendanceAvailable", true) || day.optInt("revision", -1) < 0) return false;
		if ("document".equals(action))
			return day.optBoolean("rotaVerified") && !"holiday".equals(text(day, "rotaKind"))
					&& ("absent".equals(text(day, "rotaKind")) || "absent".equals(text(day, "status")));
		if (!startsShift(day)) return false;
		// Attendance cannot be confirmed for a future date.
		if ("attending".equals(action)) {
			try {
				// An empty or malformed date throws a DateTimeException subtype, and the catch
				// then refuses the action.
				if (LocalDate.parse(text(day, "date")).isAfter(LocalDate.now(UK))) return false;
			} catch (DateTimeException exception) { return false; }
		}
		// Actions prefixed worked_ use the record-work flags and all others the report flags; a
		// verified rota reads the live flags, an unverified one the preview flags.
		boolean worked = action.startsWith("worked_");
		return day.optBoolean("rotaVerified")
				? day.optBoolean(worked ? "canRecordWork" : "canReport")
				: day.optBoolean(worked ? "previewCanRecordWork" : "previewCanReport");
	}

	/**
	 * Falls back to observedMinutes only for provisional days that lack a confirmed plan, so the
	 * figure shown matches the label chosen by planLabel.
	 */
	static int displayPlan(JSONObject day) {
		int confirmed = plan(day);
		return confirmed < 0 && provisional(day) ? day.optInt("observedMinutes", -1) : confirmed;
	}

	static String planLabel(JSONObject day) {
		return plan(day) < 0 && provisional(day) ? "Observed shift time" : "Scheduled time";
	}

	/**
	 * Prefers rotaShifts, which calendarDays fills for month pages, and otherwise uses the day's
	 * own shifts.
	 */
	static JSONArray shownShifts(JSONObject day) {
		JSONArray shown = day.optJSONArray("rotaShifts");
		return shown != null ? shown : day.optJSONArray("shifts");
	}

	/**
	 * Only shift-kind entries qualify. Without an explicit flag, an extra shift is a continuation
	 * when its dutyDate sorts before its date; string comparison orders ISO dates chronologically.
	 */
	static boolean continuation(JSONObject shift) {
		if (shift == null || !"shift".equals(shift.optString("kind"))) return false;
		if (shift.optBoolean("continuation")) return true;
		String duty = text(shift, "dutyDate"), day = text(shift, "date");
		return "extra_shift".equals(shift.optString("source")) && !duty.isEmpty() && duty.compareTo(day) < 0;
	}

	/**
	 * True only for a non-empty list whose every entry is a continuation; a missing or empty list,
	 * or any non-object entry, gives false.
	 */
	private static boolean continuationOnly(JSONObject day) {
		JSONArray shown = shownShifts(day);
		boolean hidden = shown != null && shown.length() > 0;
		if (hidden) {
			for (int index = 0; index < shown.length(); index++)
				if (!continuation(shown.optJSONObject(index))) hidden = false;
		}
		return hidden;
	}

	static boolean startsShift(JSONObject day) {
		return "shift".equals(text(day, "rotaKind")) && !continuationOnly(day);
	}

	/**
	 * Every ownership check runs before calendarDays changes the page, so a mismatch throws a 409
	 * failure before any day gains rotaShifts. With no attendanceDays, only the page itself is
	 * checked.
	 */
	static void attachMonthShifts(JSONObject page, String employee) throws JSONException, DriverApi.Failure {
		requireOwner(page, employee);
		JSONArray days = page.optJSONArray("attendanceDays");
		JSONArray shifts = page.optJSONArray("shifts");
		if (days == null) return;
		if (shifts != null) for (int i = 0; i < shifts.length(); i++) requireOwner(shifts.getJSONObject(i), employee);
		for (int i = 0; i < days.length(); i++) {
			JSONObject day = days.getJSONObject(i);
			requireOwner(day, employee);
			JSONArray receipts = day.optJSONArray("rotaShifts");
			if (receipts != null) for (int j = 0; j < receipts.length(); j++)
				requireOwner(receipts.getJSONObject(j), employee);
		}
		calendarDays(page);
	}

	/**
	 * Days that already hold rotaShifts are left as they are. The shifts are grouped by date
	 * lazily, only once a day needs them, and a day with no matching shift receives a fresh empty
	 * array. Days sharing a date share one array instance.
	 */
	static JSONArray calendarDays(JSONObject page) throws JSONException {
		JSONArray days = page.optJSONArray("attendanceDays");
		JSONArray shifts = page.optJSONArray("shifts");
		if (days == null || shifts == null) return days;
		Map<String, JSONArray> byDate = null;
		for (int index = 0; index < days.length(); index++) {
			JSONObject day = days.getJSONObject(index);
			if (day.optJSONArray("rotaShifts") != null) continue;
			if (byDate == null) {
				byDate = new HashMap<>();
				for (int shift = 0; shift < shifts.length(); shift++) {
					JSONObject item = shifts.getJSONObject(shift);
					byDate.computeIfAbsent(item.optString("date"), ignored -> new JSONArray()).put(item);
				}
			}
			day.put("rotaShifts", byDate.getOrDefault(day.optString("date"), new JSONArray()));
		}
		return days;
	}

	/**
	 * With 30 undertime minutes and none over, this gives Undertime · 0h 30m; when both are
	 * present they are joined by three spaces, and when neither is present the result is empty.
	 */
	static String adjustments(JSONObject day) {
		int under = day.optInt("underMinutes", 0), over = day.optInt("overtimeMinutes", 0);
		return (under > 0 ? "Undertime · " + hours(under) : "")
				+ (under > 0 && over > 0 ? "   " : "")
				+ (over > 0 ? "Overtime · " + hours(over) : "");
	}

	/**
	 * A blank driverId on the item is accepted. Each clock row must carry the item's date as its
	 * dutyDate, and a row whose driverId is missing or null passes the employee check. A
	 * non-object row fails.
	 */
	static void requireOwner(JSONObject item, String employee) throws DriverApi.Failure {
		String owner = text(item, "driverId");
		if (!owner.isEmpty() && !employee.equals(owner)) throw new DriverApi.Failure(409,
				"AutoTonk could not verify the employee for this date.");
		// Clock entries must refer to this date and, when they name a driver, to this employee.
		for (String key : new String[] {"clockRecords", "clockDuties"}) {
			JSONArray duties = item.optJSONArray(key);
			for (int index = 0; duties != null && index < duties.length(); index++) {
				JSONObject duty = duties.optJSONObject(index);
				if (duty == null || !item.optString("date").equals(duty.optString("dutyDate"))
						|| (!duty.isNull("driverId") && !employee.equals(duty.optString("driverId"))))
					throw new DriverApi.Failure(409,
							"AutoTonk could not verify this employee’s shift clock entry.");
			}
		}
	}

	/**
	 * Returns null when the source has no rows or none of them wins, so callers can skip the
	 * write. Base rows keep their order and new keys are appended; an equal revision keeps the
	 * base row. A row without shiftKey throws JSONException.
	 */
	private static JSONArray newerClocks(JSONObject base, JSONObject source) throws JSONException {
		JSONArray incoming = source.optJSONArray("clockRecords");
		if (incoming == null || incoming.length() == 0) return null;
		Map<String, JSONObject> merged = new LinkedHashMap<>();
		JSONArray existing = base.optJSONArray("clockRecords");
		for (int index = 0; existing != null && index < existing.length(); index++) {
			JSONObject item = existing.getJSONObject(index);
			merged.put(item.getString("shiftKey"), item);
		}
		boolean changed = false;
		for (int index = 0; index < incoming.length(); index++) {
			JSONObject item = incoming.getJSONObject(index);
			String key = item.getString("shiftKey");
			JSONObject current = merged.get(key);
			if (current == null || item.optInt("revision") > current.optInt("revision")) {
				merged.put(key, item);
				changed = true;
			}
		}
		return changed ? new JSONArray(merged.values()) : null;
	}

	/**
	 * The month copy is returned untouched when the dates differ. Saved fields are restored only
	 * when the saved revision is strictly higher, and a missing revision counts as 0.
	 */
	static JSONObject preserveReceipt(JSONObject month, JSONObject saved) throws JSONException {
		if (saved == null || !month.optString("date").equals(saved.optString("date"))) return month;
		boolean restore = saved.optInt("revision", 0) > month.optInt("revision", 0);
		JSONArray savedDocuments = saved.optJSONArray("documents");
		JSONArray monthDocuments = month.optJSONArray("documents");
		// Documents from the saved copy whose id the month copy lacks are appended; the same set
		// also drops ids repeated within the saved list.
		Set<String> documentIds = new HashSet<>();
		if (monthDocuments != null)
			for (int index = 0; index < monthDocuments.length(); index++)
				documentIds.add(monthDocuments.getJSONObject(index).getString("id"));
		JSONArray missingDocuments = new JSONArray();
		if (savedDocuments != null) for (int index = 0; index < savedDocuments.length(); index++) {
			JSONObject document = savedDocuments.getJSONObject(index);
			if (documentIds.add(document.getString("id"))) missingDocuments.put(document);
		}
		JSONArray restoredClocks = newerClocks(month, saved);
		// When nothing changes, the same month instance is returned; otherwise the month is copied
		// through its string form, so the original is not modified.
		if (!restore && missingDocuments.length() == 0 && restoredClocks == null) return month;
		JSONObject merged = new JSONObject(month.toString());
		if (restoredClocks != null) merged.put("clockRecords", restoredClocks);
		if (restore) for (String key : new String[] {"revision", "status", "reason", "notes", "reportedAt", "reportedBy",
				"scheduledMinutes", "actualMinutes", "underMinutes", "overtimeMinutes", "items", "previous",
				"shifts", "reportedShifts", "dutyWindows", "coreWindows"})
				if (saved.has(key)) merged.put(key, saved.get(key));
		// A newer saved receipt without reported shifts must not keep the month's ones.
		if (restore && !saved.has("reportedShifts")) merged.remove("reportedShifts");
		if (missingDocuments.length() > 0) {
			JSONArray documents = merged.optJSONArray("documents");
			if (documents == null) { documents = new JSONArray(); merged.put("documents", documents); }
			for (int index = 0; index < missingDocuments.length(); index++) documents.put(missingDocuments.getJSONObject(index));
		}
		return merged;
	}

	/**
	 * The copy with the strictly higher revision becomes the base, and a tie keeps the live copy.
	 * Different dates return live unchanged.
	 */
	static JSONObject mergeReceipt(JSONObject live, JSONObject saved) throws JSONException {
		if (saved == null || !text(live, "date").equals(text(saved, "date"))) return live;
		boolean restore = saved.optInt("revision", 0) > live.optInt("revision", 0);
		JSONObject merged = new JSONObject((restore ? saved : live).toString());
		// Clock rows from the other side are taken only when missing or strictly newer.
		JSONArray newerClockRecords = newerClocks(merged, restore ? live : saved);
		if (newerClockRecords != null) merged.put("clockRecords", newerClockRecords);
		// A live base that has a status and shifts but no rotaVerified field keeps those shifts as
		// reportedShifts.
		if (!restore && !live.isNull("status") && !live.has("rotaVerified") && live.has("shifts"))
			merged.put("reportedShifts", live.get("shifts"));
		// Rota fields come from the saved copy unless that would replace the live verified rota with
		// an unverified one; a saved base then takes them from the live copy.
		JSONObject rota = live.optBoolean("rotaVerified") && !saved.optBoolean("rotaVerified") ? live : saved;
		// Rota fields are copied only when the saved copy carries rotaVerified. For example, a
		// newer saved receipt that is unverified, set against a verified live day, gets the live
		// rota fields. When the live copy is both base and rota source, nothing is copied.
		if (saved.has("rotaVerified") && (rota == saved || restore)) {
			for (String key : new String[] {"rotaVerified", "rotaKind", "plannedMinutes", "canReport", "canRecordWork",
					"previewCanReport", "previewCanRecordWork", "rotaShifts", "clockAvailable", "clockDuties",
					"observedMinutes"}) if (rota.has(key)) merged.put(key, rota.get(key));
			// Shifts from the rota source fill the base only when it has none.
			if ((merged.optJSONArray("shifts") == null || merged.optJSONArray("shifts").length() == 0)
					&& rota.has("shifts")) merged.put("shifts", rota.get("shifts"));
		}
		// Documents from both sides, keyed by id; the live copy wins for a repeated id.
		LinkedHashMap<String, JSONObject> documents = new LinkedHashMap<>();
		// Saved documents go in first so that live ones overwrite them by id; a LinkedHashMap
		// keeps an overwritten id in its first position. The documents key is always rewritten,
		// even with an empty array.
		for (JSONObject source : new JSONObject[] {saved, live}) {
			JSONArray values = source.optJSONArray("documents");
			if (values == null) continue;
			for (int index = 0; index < values.length(); index++) {
				JSONObject value = values.getJSONObject(index);
				documents.put(value.getString("id"), value);
			}
		}
		JSONArray ordered = new JSONArray();
		for (JSONObject value : documents.values()) ordered.put(value);
		merged.put("documents", ordered);
		return merged;
	}

	/**
	 * Every current day loses all four permission flags, even when no saved day matches its date.
	 * Outcome fields then come from the first saved day with the same date.
	 */
	static void keepSavedOutcomes(JSONObject page, JSONObject previous) throws JSONException {
		if (previous == null) return;
		JSONArray current = page.optJSONArray("attendanceDays");
		JSONArray saved = previous.optJSONArray("attendanceDays");
		if (current == null || saved == null) return;
		outer: for (int index = 0; index < current.length(); index++) {
			JSONObject scheduled = current.getJSONObject(index);
			scheduled.put("canReport", false).put("canRecordWork", false)
					.put("previewCanReport", false).put("previewCanRecordWork", false);
			for (int item = 0; item < saved.length(); item++) {
				JSONObject savedDay = saved.getJSONObject(item);
				if (!scheduled.optString("date").equals(savedDay.optString("date"))) continue;
				for (String key : new String[] {"revision", "status", "reason", "notes", "reportedAt",
						"scheduledMinutes", "actualMinutes", "underMinutes", "overtimeMinutes", "items", "documents"})
					if (savedDay.has(key)) scheduled.put(key, savedDay.get(key));
				continue outer;
			}
		}
	}

	/**
	 * A worked_partial response that contains an overtime item is expected to be stored as
	 * worked_overtime; any other status is returned as given.
	 */
	static String expectedStatus(JSONObject response) {
		String status = response.optString("status");
		if (status.equals("worked_partial")) {
			JSONArray items = response.optJSONArray("items");
			if (items != null) for (int index = 0; index < items.length(); index++)
				if ("overtime".equals(items.optJSONObject(index).optString("type"))) return "worked_overtime";
		}
		return status;
	}

	/**
	 * The holiday check comes first, so a holiday rota with an absent status still gets the
	 * holiday colour.
	 */
	static int color(JSONObject day) {
		if ("holiday".equals(text(day, "rotaKind"))) return HOLIDAY;
		return "absent".equals(text(day, "rotaKind")) || "absent".equals(text(day, "status")) ? ABSENCE : DriverControls.WHITE;
	}

	/**
	 * The outcome text takes a schedule prefix, so a holiday rota with an absent status reads
	 * Holiday · Absence reported. Without an outcome, the checks fall through the schedule,
	 * continuation-only, shift and off cases in that order.
	 */
	static String status(JSONObject day) {
		String kind = text(day, "rotaKind"), status = text(day, "status");
		String outcome = switch (status) {
			case "absent" -> "Absence reported";
			case "worked_full" -> "Worked full shift";
			case "worked_partial" -> "Worked fewer hours";
			case "worked_overtime" -> "Worked overtime";
			case "attending" -> "Attendance confirmed";
			default -> "";
		};
		String schedule = "holiday".equals(kind) ? "Holiday" : "absent".equals(kind) ? "Absent" : "";
		if (!outcome.isEmpty()) return schedule.isEmpty() ? outcome : schedule + " · " + outcome;
		if (!schedule.isEmpty()) return schedule;
		if ("shift".equals(kind) && continuationOnly(day))
			return day.optBoolean("rotaVerified") ? "No shift starts on this date" : "Rota not confirmed";
		if ("shift".equals(kind))
			return day.optBoolean("rotaVerified") ? "Scheduled shift"
					: (provisional(day) ? "Shift shown on rota · Verification pending" : "Rota not confirmed");
		return day.optBoolean("rotaVerified") ? "Off" : "Rota not confirmed";
	}

	/**
	 * Parses an ISO instant and shows it in UK time with its zone abbreviation; unparseable input
	 * is returned as received.
	 */
	static String clock(String value) {
		try { value = Instant.parse(value).atZone(UK).format(DateTimeFormatter.ofPattern("d MMM, HH:mm z", Locale.UK)); }
		catch (Exception ignored) { /* unparseable times are shown as received */ }
		return value;
	}
}
