/*
 * Builds a form for correcting a duty's clock-on time and an optional clock-off time. Each time is
 * edited as a local date and minute in the AttendanceDay.UK zone through its own TimeField row.
 * timeAt turns each pick back into an Instant: it asks which occurrence is meant when a local time
 * repeats, and it refuses times that do not exist. On save, validate checks both instants against
 * the current time and the pair goes to the caller as a Change; any refusal is shown in the
 * feedback line instead. The caller can lock the save button through saving and post its own
 * messages through feedback.
 */
package uk.co.jalsabex.driver;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.function.Consumer;

/** Edits a duty's clock-on and clock-off times in UK time. */
final class DriverClockEditor extends LinearLayout {
	/**
	 * Handed to the save callback; off is null when the clock-off box is unchecked.
	 */
	record Change(DriverShiftClock.Duty duty, Instant on, Instant off) {}

	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm", java.util.Locale.UK);
	private final DriverShiftClock.Duty duty;
	private final TimeField start;
	private final CheckBox includeFinish;
	private final TimeField finish;
	private final Button save;
	private final TextView feedback;

	DriverClockEditor(Context context, DriverShiftClock.Duty duty, Consumer<Change> save) {
		super(context);
		this.duty = duty;
		setOrientation(VERTICAL);
		// Truncated to the minute, so a clock-off suggested from it carries no seconds into
		// timeAt's rule for keeping the original. The save check uses a fresh Instant.now()
		// instead.
		Instant now = Instant.now().truncatedTo(ChronoUnit.MINUTES);
		label(this, AttendanceDay.date(duty.date(), true) + " · " + duty.start() + " – " + duty.end(), false);
		// Each TimeField adds its row to this layout as it is built, so building start before the
		// checkbox and finish after it fixes the on-screen order. Clock-on starts from the
		// recorded time, or from the scheduled start when none is recorded.
		start = new TimeField("Clock-on", duty.on().isEmpty() ? duty.startsAt() : Instant.parse(duty.on()));
		includeFinish = new CheckBox(context);
		includeFinish.setText("Include clock-off");
		includeFinish.setMinimumHeight(DriverControls.dp(context, 48));
		// Preticked when a clock-off is already recorded, or when nothing is recorded yet and the
		// scheduled end is now or already past.
		includeFinish.setChecked(
				!duty.off().isEmpty() || (duty.on().isEmpty() && !duty.endsAt().isAfter(now)));
		addView(includeFinish, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		// Suggests the scheduled end but never a time later than now: a duty ending at 18:00 and
		// opened at 16:40 suggests 16:40.
		Instant suggestedOff = duty.endsAt().isAfter(now) ? now : duty.endsAt();
		finish = new TimeField("Clock-off",
				duty.off().isEmpty() ? suggestedOff : Instant.parse(duty.off()));
		// Hiding the row does not clear it; the finish value is simply not read on save while the
		// box is unchecked.
		finish.box.setVisibility(includeFinish.isChecked() ? VISIBLE : GONE);
		includeFinish.setOnCheckedChangeListener((view, checked) ->
				finish.box.setVisibility(checked ? VISIBLE : GONE));
		feedback = label(this, "", false);
		feedback.setVisibility(GONE);
		this.save = DriverControls.action(context, "Save clock times", R.drawable.driver_check,
				true, () -> {
					try {
						// Either instant() call can throw when the pick falls in a clock-change
						// gap or no occurrence is chosen; the catch shows that message, and
						// nothing is saved.
						Instant newOn = start.instant();
						Instant newOff = includeFinish.isChecked() ? finish.instant() : null;
						validate(newOn, newOff, Instant.now());
						// Here save is the Consumer parameter, not the button field, which is why
						// the button is assigned through this.save.
						save.accept(new Change(duty, newOn, newOff));
					} catch (DateTimeException | IllegalArgumentException exception) {
						feedback(exception.getMessage());
					}
				});
		addView(this.save, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
	}

	/**
	 * Converts a UK wall-clock minute to an Instant. occurrence is the spinner position (0 the
	 * prompt, 1 the earlier offset, 2 the later) and is read only when the time occurs twice.
	 * Example: a repeated 01:30 with offsets +01:00 and Z gives 00:30Z for 1 and 01:30Z for 2, and
	 * fails for 0. A time in a gap has no valid offsets and is refused.
	 */
	static Instant timeAt(LocalDateTime value, int occurrence, Instant original) {
		List<ZoneOffset> offsets = AttendanceDay.UK.getRules().getValidOffsets(value);
		if (offsets.isEmpty()) {
			throw new IllegalArgumentException("This UK time is skipped when the clocks change.");
		}
		int index = offsets.size() == 1 ? 0 : occurrence - 1;
		if (index < 0 || index >= offsets.size()) {
			throw new IllegalArgumentException("Choose the first or second occurrence of this UK time.");
		}
		// For an original of 08:15:42 left at 08:15, the original is returned with its seconds;
		// picking 08:16 gives 08:16:00.
		Instant instant = value.toInstant(offsets.get(index));
		// Keep the exact original instant unless the chosen minute differs from it.
		return instant.equals(original.truncatedTo(ChronoUnit.MINUTES)) ? original : instant;
	}

	/**
	 * Equal start and finish pass. A null finish skips both finish checks, so only the clock-on
	 * must lie in the past.
	 */
	static void validate(Instant start, Instant finish, Instant now) {
		if (start.isAfter(now) || finish != null && finish.isAfter(now)) {
			throw new IllegalArgumentException("Choose a clock time that has already passed.");
		}
		if (finish != null && finish.isBefore(start)) {
			throw new IllegalArgumentException("Clock-off cannot be earlier than clock-on.");
		}
	}

	/**
	 * Lets the caller block repeated saves while one is in progress.
	 */
	void saving(boolean busy) {
		save.setEnabled(!busy);
	}

	/**
	 * An empty message hides the line again.
	 */
	void feedback(String message) {
		feedback.setText(message);
		feedback.setVisibility(message.isEmpty() ? GONE : VISIBLE);
	}

	/**
	 * Appends a 16sp text row to parent and returns it, so a caller can keep it, as the feedback
	 * line does.
	 */
	private TextView label(LinearLayout parent, String text, boolean bold) {
		TextView view = new TextView(getContext());
		view.setText(text);
		view.setTextSize(16);
		view.setTextColor(DriverControls.INK);
		if (bold) {
			view.setTypeface(Typeface.DEFAULT_BOLD);
		}
		view.setPadding(0, DriverControls.dp(getContext(), 8), 0, DriverControls.dp(getContext(), 5));
		parent.addView(view, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		return view;
	}

	/**
	 * A date, time and occurrence picker row. original is never changed, so display can restore
	 * its offset and timeAt can keep its seconds. day and time hold the current pick in UK
	 * wall-clock terms, to the minute.
	 */
	private final class TimeField {
		final Instant original;
		LocalDate day;
		LocalTime time;
		final LinearLayout box;
		final Button chooseDay;
		final Button chooseTime;
		final Spinner offset;

		TimeField(String label, Instant original) {
			this.original = original;
			ZonedDateTime local = original.atZone(AttendanceDay.UK);
			day = local.toLocalDate();
			time = local.toLocalTime().truncatedTo(ChronoUnit.MINUTES);
			box = new LinearLayout(getContext());
			box.setOrientation(VERTICAL);
			// This addView belongs to the enclosing editor, so the row lands there during
			// construction.
			addView(box, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
			label(box, label + " (UK time)", true);
			LinearLayout controls = new LinearLayout(getContext());
			box.addView(controls, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
			chooseDay = DriverControls.contextAction(getContext(), "", R.drawable.driver_shifts,
					() -> new DatePickerDialog(getContext(), (picker, year, month, date) -> {
						// DatePickerDialog months run from 0 to 11, hence +1 here and -1 when the
						// dialog is seeded.
						day = LocalDate.of(year, month + 1, date);
						display();
					}, day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth()).show());
			chooseDay.setContentDescription(label + " date");
			controls.addView(chooseDay, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 2));
			chooseTime = DriverControls.contextAction(getContext(), "", R.drawable.driver_clock,
					() -> new TimePickerDialog(getContext(), (picker, hour, minute) -> {
						time = LocalTime.of(hour, minute);
						display();
					}, time.getHour(), time.getMinute(), true).show());
			chooseTime.setContentDescription(label + " time");
			controls.addView(chooseTime, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
			offset = new Spinner(getContext());
			offset.setContentDescription(label + " clock occurrence");
			ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
					android.R.layout.simple_spinner_item,
					List.of("Choose clock occurrence", "First occurrence (BST)",
							"Second occurrence (GMT)"));
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			offset.setAdapter(adapter);
			box.addView(offset, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
			display();
		}

		void display() {
			chooseDay.setText(AttendanceDay.date(day.toString(), false));
			chooseTime.setText(time.format(TIME));
			// Two valid offsets mean this local time occurs twice at a clock change, and only then
			// is the occurrence spinner shown.
			List<ZoneOffset> offsets = AttendanceDay.UK.getRules().getValidOffsets(day.atTime(time));
			offset.setVisibility(offsets.size() == 2 ? VISIBLE : GONE);
			ZonedDateTime originalLocal = original.atZone(AttendanceDay.UK);
			boolean unchanged =
					day.equals(originalLocal.toLocalDate())
							&& time.equals(originalLocal.toLocalTime().truncatedTo(ChronoUnit.MINUTES));
			// The original's occurrence is reselected only while the pick still equals the
			// original minute. Any other repeated time resets to the prompt at position 0, so
			// saving fails until an occurrence is chosen. Adding one to indexOf maps offsets 0 and
			// 1 to spinner positions 1 and 2.
			offset.setSelection(offsets.size() == 2 && unchanged ? offsets.indexOf(originalLocal.getOffset()) + 1 : 0);
		}

		Instant instant() {
			// The spinner position is passed as the occurrence; timeAt ignores it when the time
			// has a single offset.
			return timeAt(day.atTime(time), offset.getSelectedItemPosition(), original);
		}
	}
}
