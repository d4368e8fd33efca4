/*
 * Shows the driver's shift clock as a card with one clock-on or clock-off button, and provides
 * static calls that fetch the clock, submit clock actions and submit time adjustments. State.read
 * checks ownership and completeness of the server response, and action() decides which single
 * action is offered. Every submission goes through submit, which sends the stored request id for a
 * fingerprint, verifies the returned record and only then marks the request received. Refresh
 * marks stored requests received when the fetched state already shows them done.
 */
package uk.co.jalsabex.driver;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.json.JSONException;
import org.json.JSONObject;

final class DriverShiftClock extends LinearLayout {
	static final String PATH = "shifts/clock";
	record Duty(String key, String date, String start, String end, Instant startsAt, Instant endsAt, String on, String off, int revision) {
		static Duty read(JSONObject record) throws JSONException {
			if (record == null) return null;
			String key = record.getString("shiftKey");
			String date = LocalDate.parse(record.getString("dutyDate")).toString();
			String start = record.getString("startTime");
			String end = record.getString("endTime");
			String on = AttendanceDay.text(record, "clockedOnAt");
			String off = AttendanceDay.text(record, "clockedOffAt");
			Instant starts = Instant.parse(record.getString("startAt"));
			Instant ends = Instant.parse(record.getString("endAt"));
			int revision = record.optInt("revision", 0);
			// Rejects an empty key, an end not after its start, a negative revision, or a clock-on
			// recorded at revision 0; a duty that has been clocked on must carry revision 1 or
			// higher.
			if (key.isEmpty() || !ends.isAfter(starts) || revision < 0
					|| !on.isEmpty() && revision < 1)
				throw new JSONException("Invalid shift clock details.");
			// Parsed only so a malformed clock-on time throws here; a clock-off needs a clock-on
			// and must not precede it.
			if (!on.isEmpty()) Instant.parse(on);
			if (!off.isEmpty() && (on.isEmpty() || Instant.parse(off).isBefore(Instant.parse(on))))
				throw new JSONException("Invalid shift clock times.");
			return new Duty(key, date, start, end, starts, ends, on, off, revision);
		}
	}
	record State(Duty current, Duty open, Duty last, boolean checking) {
		static State read(JSONObject response, String account) throws JSONException, DriverApi.Failure {
			JSONObject clock = response.getJSONObject("clock");
			AttendanceDay.requireOwner(clock, account);
			// All three keys must be present, though each may be JSON null; every non-null duty
			// must belong to the account.
			for (String key : new String[] {"current", "open", "last"}) {
				if (!clock.has(key)) throw new JSONException("Incomplete shift clock.");
				if (!clock.isNull(key)) AttendanceDay.requireOwner(clock.getJSONObject(key), account);
			}
			Duty open = Duty.read(clock.optJSONObject("open"));
			// An open duty must be clocked on and not yet clocked off, otherwise the whole
			// response is rejected.
			if (open != null && (open.on().isEmpty() || !open.off().isEmpty()))
				throw new JSONException("Invalid open shift clock.");
			return new State(Duty.read(clock.optJSONObject("current")), open,
					Duty.read(clock.optJSONObject("last")), clock.getBoolean("checking"));
		}
		Action action() {
			if (open != null) return new Action(true, open);
			// With no open duty, clock-on is offered for the current duty unless the last duty is
			// that same shift already clocked off; with no current duty nothing is offered.
			return current == null || last != null && last.key().equals(current.key()) &&
					!last.off().isEmpty() ? null : new Action(false, current);
		}
	}
	record Action(boolean clockOff, Duty duty) {
		String kind() { return clockOff ? "off" : "on"; }
		/**
		 * The revision in the fingerprint makes a new request identity each time the duty's
		 * revision changes.
		 */
		String fingerprint() { return "shift-clock/" + duty.key() + "/" + duty.date() + "/" + kind() + "/" + duty.revision(); }
		JSONObject request() throws JSONException {
			return DriverApi.json("action", kind(), "shiftKey", duty.key(), "dutyDate", duty.date(), "expectedRevision", duty.revision());
		}
		/**
		 * Counts the action as done when the returned duty is the same shift and date, is clocked
		 * on, and for clock-off is also clocked off.
		 */
		boolean recorded(Duty result) {
			return result != null && duty.key().equals(result.key()) &&
					duty.date().equals(result.date()) && !result.on().isEmpty() &&
					(!clockOff || !result.off().isEmpty());
		}
	}
	private final Button action;
	private final TextView detail;
	private State state;

	DriverShiftClock(Context context, Consumer<Action> onAction) {
		super(context);
		setOrientation(VERTICAL);
		int padding = DriverControls.dp(context, 12);
		setPadding(padding, padding, padding, padding);
		setBackground(DriverControls.shape(context, DriverControls.WHITE, DriverControls.LINE, 14, 1));
		TextView heading = new TextView(context);
		heading.setText("Shift clock");
		heading.setTypeface(Typeface.DEFAULT_BOLD);
		heading.setTextColor(DriverControls.INK);
		heading.setTextSize(16);
		addView(heading);
		detail = new TextView(context);
		detail.setPadding(0, DriverControls.dp(context, 3), 0, 0);
		detail.setTextColor(DriverControls.GREY);
		detail.setTextSize(14);
		addView(detail);
		action = DriverControls.action(context, "Clock on", R.drawable.driver_clock, true, () -> {
			// The action is recomputed at tap time from whatever state was last shown.
			if (state != null && state.action() != null) onAction.accept(state.action());
		});
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
		layout.topMargin = DriverControls.dp(context, 8);
		addView(action, layout);
		show(null, false, "Checking your shift clock…");
	}

	/**
	 * Passing a null state hides the button but can still show the status text; enabled only takes
	 * effect when an action exists.
	 */
	void show(State state, boolean enabled, String status) {
		this.state = state;
		Action choice = state == null ? null : state.action();
		Duty recent = this.state == null ? null : this.state.open() != null ?
				this.state.open() : this.state.last();
		String current = recent != null && !recent.on().isEmpty()
				? "Clocked on " + AttendanceDay.clock(recent.on())
				+ (recent.off().isEmpty() ? "" : "\nClocked off " + AttendanceDay.clock(recent.off()))
				: "";
		String message = choice == null ? current : AttendanceDay.date(choice.duty().date(), false)
				+ " · " + choice.duty().start() + " – " + choice.duty().end()
				+ (choice.clockOff() ? "\n" + current : "");
		// The status line is appended below any duty text.
		if (!status.isEmpty()) message += (message.isEmpty() ? "" : "\n") + status;
		if (message.isEmpty() && this.state != null && this.state.checking())
			message = "Checking your current shift…";
		// The whole card hides only when there is neither text nor an action.
		setVisibility(message.isEmpty() && choice == null ? GONE : VISIBLE);
		detail.setText(message);
		action.setVisibility(choice == null ? GONE : VISIBLE);
		action.setEnabled(enabled && choice != null);
		if (choice != null) action.setText(choice.clockOff() ? "Clock off" : "Clock on");
	}

	static State refresh(DriverApi api, PhoneState state, String account, String device,
			String token) throws Exception {
		State result = State.read(api.call(PATH, token, null), account);
		JSONObject requests = state.profile().optJSONObject("attendanceRequests");
		if (requests != null && requests.length() > 0)
			for (Duty duty : new Duty[] { result.open(), result.last() }) {
				if (duty == null) continue;
				for (boolean clockOff : new boolean[] {false, true}) {
					Action action = new Action(clockOff, duty);
					// Clock-on is looked up at revision 0 and clock-off one below the fetched
					// revision. For a duty clocked off at revision 2, this checks ".../on/0" and
					// ".../off/1".
					String fingerprint = "shift-clock/" + duty.key() + "/" + duty.date()
							+ "/" + action.kind() + "/" + (clockOff ? duty.revision() - 1 : 0);
					JSONObject identity = requests.optJSONObject(fingerprint);
					// A stored request is marked received only when the fetched duty shows that
					// action already done.
					if (identity != null && action.recorded(duty))
						state.attendanceReceived(account, device, fingerprint, identity.getString("id"));
				}
			}
		return result;
	}

	static State record(DriverApi api, PhoneState state, String account, String device,
			String token, Action action) throws Exception {
		return submit(api, state, account, device, token, PATH, action.fingerprint(),
				action.request(), action::recorded);
	}

	static State adjust(DriverApi api, PhoneState state, String account, String device,
			String token, DriverClockEditor.Change change) throws Exception {
		Duty duty = change.duty();
		// Validation runs before any request id is taken, so an invalid change sends nothing.
		DriverClockEditor.validate(change.on(), change.off(), Instant.now());
		JSONObject body = DriverApi.json("shiftKey", duty.key(), "dutyDate", duty.date(),
				"expectedRevision", duty.revision(), "clockedOnAt", change.on().toString(),
				"clockedOffAt", change.off() == null ? JSONObject.NULL : change.off().toString());
		// The fingerprint is a digest of the exact body, so retrying an identical adjustment
		// reuses the same stored request id.
		return submit(api, state, account, device, token, "shifts/clock/adjust",
				"shift-clock-adjust/" + AttendanceFile.digest(body.toString().getBytes(StandardCharsets.UTF_8)),
				body, result -> result != null && result.key().equals(duty.key())
						&& result.date().equals(duty.date()) && !result.on().isEmpty()
						&& Instant.parse(result.on()).equals(change.on())
						&& (change.off() == null ? result.off().isEmpty()
						: !result.off().isEmpty() && Instant.parse(result.off()).equals(change.off())));
	}

	private static State submit(DriverApi api, PhoneState state, String account, String device,
			String token, String path, String fingerprint, JSONObject request,
			Predicate<Duty> verify) throws Exception {
		String identity = state.attendanceRequest(account, device, fingerprint, 0).getString("id");
		JSONObject response;
		try {
			response = api.call(path, token, request.put("requestId", identity));
		} catch (DriverApi.Failure failure) {
			// Client errors other than 408 and 429 are treated as final, and the request is marked
			// received so the same id is not resent; timeouts, rate limits and other failures
			// leave it stored.
			if (failure.status >= 400 && failure.status < 500 && failure.status != 408
					&& failure.status != 429)
				state.attendanceReceived(account, device, fingerprint, identity);
			throw failure;
		}
		JSONObject record = response.getJSONObject("record");
		AttendanceDay.requireOwner(record, account);
		// Verification happens before the state is read or the request is marked received, so a
		// mismatched record leaves the request pending.
		if (!verify.test(Duty.read(record)))
			throw new JSONException("AutoTonk could not verify this clock entry.");
		State result = State.read(response, account);
		state.attendanceReceived(account, device, fingerprint, identity);
		return result;
	}
}
