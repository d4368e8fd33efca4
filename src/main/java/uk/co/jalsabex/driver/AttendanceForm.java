/*
 * Builds and validates an attendance form for one duty day, choosing its fields from the mode
 * string: absence reason and notes, a document upload, rota-based worked modes, and, for
 * worked_partial and worked_overtime, a list of time items. Each time item holds a start and end
 * Point that turns a UK local date and HH:mm text into an Instant, asking which occurrence is
 * meant when clocks go back. Edits to dates, times and spinners call preview(), which recomputes
 * the worked total from the day's plan, and refreshRota() swaps in new day data. snapshot()
 * captures raw field state that a later constructor call can restore through its saved argument,
 * while submit() validates everything and hands the body and any attachment to the Send callback.
 * The host drives busy(), connected(), feedback() and file() from outside.
 */
package uk.co.jalsabex.driver;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AttendanceForm extends LinearLayout {

    /**
     * Receives the body built by submit() once validation passes; file is the current attachment
     * and is null when none was chosen.
     */
    interface Send { void submit(JSONObject body, AttendanceFile file); }

    /**
     * One editable UK wall-clock moment: a date button, an HH:mm text field and a spinner for the
     * clock occurrence. offsets caches the valid UTC offsets for the current date and time, so
     * recheck() resets the spinner only when they change.
     */
    private final class Point {
        final String title;
        LocalDate date;
        final EditText time;
        final LinearLayout overlap;
        final Spinner offset;
        private List<ZoneOffset> offsets = Collections.emptyList();
        /**
         * instant is a server ISO instant used for prefill, and saved is the raw() form from
         * snapshot(), which takes priority for date, time and occurrence.
         */
        Point(LinearLayout parent, String title, String instant, JSONObject saved) {
            this.title = title;
            ZonedDateTime parsed;
            // Instant.parse throws on empty or malformed text, which is expected for blank and
            // snapshot-restored points; the date then falls back to the duty date and the time
            // starts blank.
            try { parsed = Instant.parse(instant).atZone(AttendanceDay.UK); } catch (Exception ignored) { parsed = null; }
            LocalDate initial = parsed == null ? dutyDate : parsed.toLocalDate();
            if (saved != null) initial = LocalDate.parse(saved.optString("date", initial.toString()));
            date = initial;
            addDate(parent, title + " date", date, chosen -> { date = chosen; recheck(); preview(); });
            time = field(parent, title + " time", saved != null ? saved.optString("time") : parsed == null ? "" : parsed.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm", Locale.UK)), true);
            // Only shown when the local time occurs twice at a UK clock change.
            overlap = new LinearLayout(getContext()); overlap.setOrientation(VERTICAL); parent.addView(overlap, MATCH_PARENT, WRAP_CONTENT);
            offset = select(overlap, title + " clock occurrence", new String[]{"Select clock occurrence", "First occurrence (BST)", "Second occurrence (GMT)"});
            // recheck() must run before the selections below, because it resets the spinner to the
            // placeholder whenever the offset list changes; the parsed or saved choice is then
            // applied on top.
            recheck();
            // indexOf gives -1 when the parsed offset is not one of the two, and adding one then
            // selects the placeholder at position 0.
            if (parsed != null && offsets.size() == 2) offset.setSelection(offsets.indexOf(parsed.getOffset()) + 1);
            // The saved position is clamped to 0..2, so any out-of-range value lands on a real
            // spinner entry.
            if (saved != null && offsets.size() == 2) offset.setSelection(Math.max(0, Math.min(2, saved.optInt("offset"))));
            // Listeners are attached only after prefilling, so setting the initial text does not
            // trigger the watcher.
            changed(time, () -> { recheck(); preview(); });
            listen(offset, AttendanceForm.this::preview);
        }
        /**
         * Keeps the unvalidated text and spinner position so half-typed input survives a snapshot;
         * the constructor reads these same three keys back.
         */
        JSONObject raw() throws JSONException { return DriverApi.json("date", date.toString(), "time", time.getText().toString(), "offset", offset.getSelectedItemPosition()); }
        private LocalDateTime local() {
            String value = time.getText().toString().trim();
            // Accepts only two-digit 24-hour times from 00:00 to 23:59, so 9:30 or 24:00 is
            // rejected with a message naming this point.
            if (!value.matches("(?:[01][0-9]|2[0-3]):[0-5][0-9]")) throw new IllegalArgumentException("Enter " + title.toLowerCase(Locale.UK) + " time in HH:mm format.");
            return LocalDateTime.of(date, LocalTime.parse(value));
        }
        void recheck() {
            List<ZoneOffset> current;
            // An unparseable time, or a local time skipped when clocks go forward, yields an empty
            // list and hides the occurrence choice.
            try { current = AttendanceDay.UK.getRules().getValidOffsets(local()); } catch (Exception ignored) { current = Collections.emptyList(); }
            if (!current.equals(offsets)) {
                // When clocks go back, a time such as 01:30 gives the earlier offset +01:00 first
                // and +00:00 second, so the labels read UTC+01:00 and UTC+00:00.
                if (current.size() == 2) options(offset, new String[]{"Select clock occurrence", "First occurrence (UTC" + offsetName(current.get(0)) + ")", "Second occurrence (UTC" + offsetName(current.get(1)) + ")"});
                offset.setSelection(0);
            }
            offsets = current;
            overlap.setVisibility(current.size() > 1 ? VISIBLE : GONE);
        }
        /**
         * ZoneOffset.UTC prints as Z, so it is spelled out to match the +01:00 style of the other
         * label.
         */
        String offsetName(ZoneOffset value) { return value.equals(ZoneOffset.UTC) ? "+00:00" : value.toString(); }
        Instant instant() {
            LocalDateTime local = local();
            List<ZoneOffset> valid = AttendanceDay.UK.getRules().getValidOffsets(local);
            if (valid.isEmpty()) throw new IllegalArgumentException(title + " time does not exist on that UK clock-change date.");
            // With one valid offset the spinner is ignored; with two, position 1 or 2 maps to
            // index 0 or 1, and the placeholder at 0 becomes -1, which is rejected below.
            int selected = valid.size() == 1 ? 0 : offset.getSelectedItemPosition() - 1;
            if (selected < 0 || selected >= valid.size()) throw new IllegalArgumentException("Choose which occurrence of " + title.toLowerCase(Locale.UK) + " time you mean.");
            return local.toInstant(valid.get(selected));
        }
    }

    /**
     * One time adjustment card with a type spinner, start and end Points and a description;
     * addItem() places its block in itemList.
     */
    private final class Item {
        final LinearLayout block = new LinearLayout(getContext());
        final TextView number;
        final Spinner type;
        final Point start, end;
        final EditText description;
        /**
         * structured is true when saved came from snapshot(), whose start and end are raw Point
         * objects; otherwise saved is a server item whose start and end are instant strings, or
         * null for a blank card.
         */
        Item(JSONObject saved, boolean structured) {
            block.setOrientation(VERTICAL); block.setPadding(dp(12), dp(6), dp(12), dp(12)); block.setBackground(DriverControls.shape(getContext(), DriverControls.SOFT, 0, 12, 0));
            number = label(block, "", 17); number.setAccessibilityHeading(true);
            type = select(block, "Adjustment type", new String[]{"Undertime", "Overtime"});
            // A new card defaults to the type the mode is about, so worked_overtime starts on
            // Overtime and worked_partial on Undertime.
            String fallback = mode.equals("worked_overtime") ? "overtime" : "undertime";
            type.setSelection((saved != null ? saved.optString("type") : fallback).equals("overtime") ? 1 : 0);
            start = new Point(block, "Start", saved == null || structured ? "" : saved.optString("start"), structured ? saved.optJSONObject("start") : null);
            end = new Point(block, "End", saved == null || structured ? "" : saved.optString("end"), structured ? saved.optJSONObject("end") : null);
            description = field(block, "Adjustment description", saved != null ? saved.optString("description") : "", false);
            // Removing also renumbers the remaining cards and refreshes the total; with no cards
            // left, preview() clears it.
            addAction(block, "Remove time item", 0, false, () -> { items.remove(this); itemList.removeView(block); numberItems(); preview(); });
            listen(type, AttendanceForm.this::preview);
        }
        /**
         * Unvalidated counterpart of json() that nests each Point's raw(), so the constructor can
         * rebuild the card with structured set.
         */
        JSONObject raw() throws JSONException { return DriverApi.json("type", type.getSelectedItemPosition() == 1 ? "overtime" : "undertime", "start", start.raw(), "end", end.raw(), "description", description.getText().toString()); }
        JSONObject json() throws Exception {
            // Either Point throws with a user-facing message on bad or ambiguous input, and
            // submit() shows that message as feedback.
            Instant s = start.instant(), e = end.instant();
            // Start and end carry their own dates, so overnight work such as 22:00 to 06:00 needs
            // the end date moved to the next day; equal instants also fail.
            if (!e.isAfter(s)) throw new IllegalArgumentException("End time must be after start time. Check both dates for overnight work.");
            String text = description.getText().toString().trim();
            if (text.isEmpty()) throw new IllegalArgumentException("Add a description for each time item.");
            return DriverApi.json("type", type.getSelectedItemPosition() == 1 ? "overtime" : "undertime", "start", s.toString(), "end", e.toString(), "description", text);
        }
    }

    final String mode;
    /**
     * Latest day JSON, replaced by refreshRota() and read for the revision, the plan and the
     * snapshot keys.
     */
    JSONObject day;
    private final LocalDate dutyDate;
    private final Send send;
    /**
     * Mirrors the cards in itemList in display order; numberItems(), preview(), snapshot() and
     * submit() all walk it.
     */
    private final List<Item> items = new ArrayList<>();
    /**
     * Each of these views is built only in the modes that need it and stays null otherwise, which
     * is why later code checks them for null.
     */
    private LinearLayout itemList, shiftList, attachmentControls;
    private TextView total, schedule, chosen;
    private Button submit, removeFile;
    private EditText notes;
    private Spinner reason;
    private AttendanceFile attachment;
    private final TextView feedback;
    /**
     * The two flags are combined so the submit button is enabled only when idle and online.
     */
    private boolean busy, connected = true;

    /**
     * saved, when present, is a snapshot() result and overrides values taken from day;
     * chooseDocument runs when the document button is pressed.
     */
    AttendanceForm(Context context, JSONObject day, String mode, JSONObject saved, Runnable chooseDocument, Send send) {
        super(context);
        this.day = day; this.mode = mode; this.send = send;
        setOrientation(VERTICAL);
        // Framework view-state restoration is turned off here and on each field, leaving saved as
        // the only source of restored input.
        setSaveFromParentEnabled(false);
        dutyDate = LocalDate.parse(day.optString("date"));
        label(this, AttendanceDay.date(dutyDate.toString(), true), 17);
        if (mode.startsWith("worked_")) schedule = label(this, "", 16);
        if (mode.equals("absent")) {
            // Position 0 holds a placeholder, so each reason sits one place later than in REASONS,
            // and submit() subtracts one.
            String[] options = new String[AttendanceDay.REASONS.length + 1];
            options[0] = "Select a reason";
            System.arraycopy(AttendanceDay.REASON_LABELS, 0, options, 1, AttendanceDay.REASON_LABELS.length);
            reason = select(this, "Reason", options);
            // The day's recorded reason is preselected; an unknown or missing reason leaves the
            // placeholder.
            int recorded = Arrays.asList(AttendanceDay.REASONS).indexOf(AttendanceDay.text(day, "reason"));
            if (recorded >= 0) reason.setSelection(recorded + 1);
            notes = field(this, "Notes", "absent".equals(AttendanceDay.text(day, "status")) ? AttendanceDay.text(day, "notes") : "", false);
            // A saved spinner position wins over the recorded reason and is clamped into the
            // options range.
            if (saved != null) reason.setSelection(Math.max(0, Math.min(saved.optInt("reason"), options.length - 1)));
        } else if (timed()) {
            shiftList = new LinearLayout(context); shiftList.setOrientation(VERTICAL); addView(shiftList);
            label(this, "Use UK dates and times. Record undertime inside your shift and overtime outside scheduled core hours.", 15);
            itemList = new LinearLayout(context); itemList.setOrientation(VERTICAL); addView(itemList, MATCH_PARENT, WRAP_CONTENT);
            JSONArray old = saved == null ? day.optJSONArray("items") : saved.optJSONArray("items");
            // Items come from the snapshot when restoring, otherwise from the day, and only
            // snapshot items are treated as structured; non-object entries are skipped.
            if (old != null) for (int i = 0; i < old.length(); i++) if (old.optJSONObject(i) != null) addItem(old.optJSONObject(i), saved != null);
            // A fresh form gets one blank card, but a restored form whose cards were all removed
            // stays empty.
            if (items.isEmpty() && saved == null) addItem(null, false);
            addAction(this, "Add time item", R.drawable.driver_pen, false, () -> addItem(null, false));
            // total is created after the cards, so the preview() calls made while adding them
            // return early; the first real total comes from refreshRota() below.
            total = label(this, "", 16);
        }
        // Notes are prefilled only when the recorded status is also a worked status.
        if (mode.startsWith("worked_")) { notes = field(this, "Notes (optional)", AttendanceDay.text(day, "status").startsWith("worked_") ? AttendanceDay.text(day, "notes") : "", false); refreshRota(day); }
        // Saved notes replace any prefill, including in the absent form.
        if (notes != null && saved != null) notes.setText(saved.optString("notes"));
        if (mode.equals("document") || mode.equals("absent")) {
            attachmentControls = new LinearLayout(context);
            attachmentControls.setOrientation(VERTICAL); addView(attachmentControls);
            label(attachmentControls, mode.equals("document") ? "Absence document" : "Supporting document (optional)", 16);
            label(attachmentControls, "PDF, JPEG or PNG \u00b7 Up to 10 MB", 14);
            addAction(attachmentControls, "Choose document", R.drawable.driver_file, false, chooseDocument);
            chosen = label(attachmentControls, "", 15); chosen.setVisibility(GONE);
            removeFile = addAction(attachmentControls, "Remove document", 0, false, () -> file(null)); removeFile.setVisibility(GONE);
        }
        feedback = label(this, "", 15); feedback.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE); feedback.setVisibility(GONE);
        // Label and icon follow the mode, but every mode shares the single submit() path.
        submit = addAction(this, mode.equals("document") ? "Upload document" : mode.equals("absent") ? "Submit absence" : mode.equals("attending") ? "Confirm attendance" : mode.equals("worked_full") ? "Confirm full shift" : "Save worked hours", mode.equals("document") ? R.drawable.driver_file : R.drawable.driver_pen, true, this::submit);
    }
    private boolean timed() { return mode.equals("worked_partial") || mode.equals("worked_overtime"); }
    private int dp(int value) { return DriverControls.dp(getContext(), value); }
    /**
     * Each helper appends a full-width row to parent, so the order of calls fixes the on-screen
     * order.
     */
    private TextView label(LinearLayout parent, String value, int size) { TextView view = new TextView(getContext()); view.setText(value); view.setTextSize(size); view.setTextColor(DriverControls.INK); view.setPadding(0, dp(8), 0, dp(2)); parent.addView(view, MATCH_PARENT, WRAP_CONTENT); return view; }
    private Button addAction(LinearLayout parent, String text, int icon, boolean primary, Runnable action) { Button button = DriverControls.action(getContext(), text, icon, primary, action); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); params.topMargin = dp(6); parent.addView(button, params); return button; }
    private EditText field(LinearLayout parent, String name, String value, boolean time) {
        TextView prompt = label(parent, name, 15);
        // setLabelFor ties the prompt to a generated ID for screen readers; time fields get a time
        // keyboard, and other fields get multi-line sentence text.
        EditText field = new EditText(getContext()); field.setId(View.generateViewId()); prompt.setLabelFor(field.getId()); field.setContentDescription(name); field.setSaveEnabled(false); field.setTextColor(DriverControls.INK); field.setTextSize(16); field.setInputType(time ? InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        if (time) { field.setSingleLine(true); field.setHint("HH:mm"); } else { field.setMinLines(2); field.setGravity(Gravity.TOP | Gravity.START); }
        field.setMinimumHeight(dp(48)); field.setPadding(dp(12), dp(8), dp(12), dp(8));
        // Focused fields get a 2dp red outline and all others a 1dp line-coloured one; the empty
        // state set matches every remaining state.
        StateListDrawable states = new StateListDrawable(); states.addState(new int[]{android.R.attr.state_focused}, DriverControls.shape(getContext(), DriverControls.WHITE, DriverControls.RED, 10, 2)); states.addState(new int[0], DriverControls.shape(getContext(), DriverControls.WHITE, DriverControls.LINE, 10, 1)); field.setBackground(states); field.setText(value); parent.addView(field, MATCH_PARENT, WRAP_CONTENT); return field;
    }
    private Spinner select(LinearLayout parent, String name, String[] options) { TextView prompt = label(parent, name, 15); Spinner spinner = new Spinner(getContext()); spinner.setId(View.generateViewId()); prompt.setLabelFor(spinner.getId()); spinner.setContentDescription(name); spinner.setMinimumHeight(dp(48)); options(spinner, options); parent.addView(spinner, MATCH_PARENT, WRAP_CONTENT); return spinner; }
    private void options(Spinner spinner, String[] values) {
        // The adapter builds a new row for every position instead of reusing convert, giving
        // closed and drop-down rows the same 48dp minimum height.
        spinner.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, values) { private View make(int position) { TextView view = new TextView(getContext()); view.setText(getItem(position)); view.setTextSize(16); view.setTextColor(DriverControls.INK); view.setGravity(Gravity.CENTER_VERTICAL); view.setPadding(dp(8), dp(5), dp(8), dp(5)); view.setMinimumHeight(dp(48)); return view; } @Override public View getView(int position, View convert, ViewGroup parent) { return make(position); } @Override public View getDropDownView(int position, View convert, ViewGroup parent) { return make(position); } });
    }
    private void addDate(LinearLayout parent, String name, LocalDate initial, Consumer<LocalDate> changed) {
        // selected holds the last picked date, so the dialog reopens on it and the lambda can
        // update it.
        label(parent, name, 15); LocalDate[] selected = {initial};
        // The click listener set below replaces the empty action.
        Button choose = DriverControls.action(getContext(), AttendanceDay.date(initial.toString(), true), R.drawable.driver_shifts, false, () -> {});
        choose.setContentDescription(name);
        // DatePickerDialog months are zero-based, hence month + 1 on the way out and
        // getMonthValue() - 1 on the way in.
        choose.setOnClickListener(view -> { LocalDate current = selected[0]; new DatePickerDialog(getContext(), (picker, year, month, dayOfMonth) -> { selected[0] = LocalDate.of(year, month + 1, dayOfMonth); choose.setText(AttendanceDay.date(selected[0].toString(), true)); changed.accept(selected[0]); }, current.getYear(), current.getMonthValue() - 1, current.getDayOfMonth()).show(); });
        parent.addView(choose, MATCH_PARENT, WRAP_CONTENT);
    }
    /**
     * A null or empty message hides the line; anything else is shown and announced for
     * accessibility.
     */
    void feedback(String message) { feedback.setText(message); feedback.setVisibility(message != null && !message.isEmpty() ? VISIBLE : GONE); if (message != null && !message.isEmpty()) feedback.announceForAccessibility(message); }
    /**
     * Uses chosen and removeFile, which are built only in document and absent modes; passing null
     * clears the attachment.
     */
    void file(AttendanceFile file) { attachment = file; chosen.setText(file == null ? "" : file.name); chosen.setVisibility(file == null ? GONE : VISIBLE); removeFile.setVisibility(file != null ? VISIBLE : GONE); }
    private static void enable(View view, boolean enabled) {
        view.setEnabled(enabled);
        // Recurses through nested groups so item cards and their fields are toggled as well.
        if (view instanceof ViewGroup) { ViewGroup group = (ViewGroup) view; for (int i = 0; i < group.getChildCount(); i++) enable(group.getChildAt(i), enabled); }
    }
    /**
     * enable() turns the submit button back on along with everything else, so it is then reset
     * from busy and connected.
     */
    void busy(boolean busy) { this.busy = busy; enable(this, !busy); submit.setEnabled(!this.busy && connected); }
    void connected(boolean connected) {
        this.connected = connected;
        submit.setEnabled(!busy && connected);
        // Offline, the document controls are hidden, and in document mode the submit button is
        // hidden too.
        if (attachmentControls != null) attachmentControls.setVisibility(this.connected ? VISIBLE : GONE);
        if (mode.equals("document")) submit.setVisibility(this.connected ? VISIBLE : GONE);
    }
    void refreshRota(JSONObject day) {
        this.day = day;
        // A negative plan means none can be shown: the schedule line is hidden, and preview()
        // clears the total.
        int plan = AttendanceDay.displayPlan(day);
        if (schedule != null) { schedule.setText(plan >= 0 ? AttendanceDay.planLabel(this.day) + " \u00b7 " + AttendanceDay.hours(plan) : ""); schedule.setVisibility(plan >= 0 ? VISIBLE : GONE); }
        if (shiftList != null) {
            // Rebuilt from scratch on each call, so a new rota replaces the old lines, and
            // continuation shifts are left out.
            shiftList.removeAllViews();
            JSONArray shifts = AttendanceDay.shownShifts(this.day);
            for (int i = 0; shifts != null && i < shifts.length(); i++) { JSONObject shift = shifts.optJSONObject(i); if (shift != null && !AttendanceDay.continuation(shift)) label(shiftList, DriverShifts.shiftText(shift), 15); }
        }
        preview();
    }
    JSONObject snapshot() throws JSONException {
        JSONObject copy = new JSONObject();
        // Only the listed day keys are copied, and any other fields of day stay out of the
        // snapshot.
        for (String key : new String[]{"date", "revision", "status", "reason", "rotaKind", "rotaVerified", "plannedMinutes", "scheduledMinutes", "observedMinutes", "previewCanReport", "previewCanRecordWork", "rotaShifts"}) if (day.has(key)) copy.put(key, day.get(key));
        JSONArray raw = new JSONArray();
        for (Item item : items) raw.put(item.raw());
        JSONObject state = DriverApi.json("day", copy, "mode", mode, "notes", notes == null ? "" : notes.getText().toString(), "reason", reason != null ? reason.getSelectedItemPosition() : 0, "items", raw);
        // The attachment is recorded by hash, name and MIME type only; its content is not part of
        // the snapshot.
        if (attachment != null) state.put("fileHash", attachment.sha256).put("fileName", attachment.name).put("fileMime", attachment.mime);
        return state;
    }
    private void submit() {
        // Ignored while a request is running or the form is offline, matching the button state set
        // by busy() and connected().
        if (busy || !connected) return;
        // Every validation failure is an exception whose message becomes the feedback text, and a
        // null message hides it.
        try {
            JSONObject body = DriverApi.json("date", dutyDate.toString());
            if (mode.equals("document")) {
                // Document mode sends only the date with the attachment, with no revision, status
                // or items.
                if (attachment == null) throw new IllegalArgumentException("Choose a document to upload.");
            } else {
                String text = notes == null ? "" : notes.getText().toString().trim();
                String code;
                if (mode.equals("absent")) {
                    int index = reason.getSelectedItemPosition() - 1;
                    if (index < 0) throw new IllegalArgumentException("Select a reason for your absence.");
                    // The placeholder takes position 0, so position 3 maps to REASONS[2].
                    code = AttendanceDay.REASONS[index];
                    if (text.isEmpty()) throw new IllegalArgumentException("Enter notes about your absence.");
                } else {
                    code = "";
                }
                // day.getInt throws if revision is missing, and that surfaces through the catch as
                // feedback.
                body.put("expectedRevision", day.getInt("revision")).put("status", mode).put("reason", code).put("notes", text);
                JSONArray list = new JSONArray();
                boolean found = false;
                for (Item item : items) {
                    JSONObject entry = item.json();
                    // worked_partial needs at least one undertime card and worked_overtime at
                    // least one overtime card; any invalid card aborts the whole submit with that
                    // card's message.
                    if (entry.getString("type").equals(mode.equals("worked_partial") ? "undertime" : "overtime")) found = true;
                    list.put(entry);
                }
                if (timed() && !found) throw new IllegalArgumentException(mode.equals("worked_partial") ? "Add an undertime item." : "Add an overtime item.");
                // Modes without time items send an empty items array.
                body.put("items", list);
            }
            // The old message is cleared only after validation has passed.
            feedback("");
            send.submit(body, attachment);
        } catch (Exception e) { feedback(e.getMessage()); }
    }
    private void changed(EditText text, Runnable run) {
        // Only afterTextChanged is used, so the callback runs once per edit after the text has
        // updated.
        text.addTextChangedListener(new TextWatcher() { @Override public void afterTextChanged(Editable editable) { run.run(); } @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {} @Override public void onTextChanged(CharSequence text, int start, int before, int count) {} });
    }
    private void listen(Spinner spinner, Runnable run) {
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { run.run(); } @Override public void onNothingSelected(AdapterView<?> parent) {} });
    }
    /**
     * Cards are appended in order with a 10dp gap and numbered from 1.
     */
    private void addItem(JSONObject saved, boolean structured) { Item item = new Item(saved, structured); items.add(item); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); params.topMargin = dp(10); itemList.addView(item.block, params); numberItems(); preview(); }
    private void numberItems() { for (int i = 0; i < items.size(); i++) items.get(i).number.setText("Time item " + (i + 1)); }
    // Planned minutes plus overtime minus undertime; cleared while any item is incomplete or invalid.
    private void preview() {
        if (total == null) return;
        try {
            // Example: a 480-minute plan with one overtime card from 18:00 to 19:30 adds 90 for
            // 570; a 60-minute undertime card instead gives 420.
            long minutes = AttendanceDay.displayPlan(day);
            // A missing plan or an empty card list abandons the total.
            if (minutes < 0 || items.isEmpty()) throw new IllegalStateException();
            for (Item item : items) {
                long length = Duration.between(item.start.instant(), item.end.instant()).toMinutes();
                if (length <= 0) throw new IllegalStateException();
                // Position 1 is Overtime, and anything else counts as undertime and is subtracted.
                if (item.type.getSelectedItemPosition() != 1) length = -length;
                minutes += length;
            }
            // The range check keeps the int cast below exact and rules out a negative worked time.
            if (minutes < 0 || minutes > Integer.MAX_VALUE) throw new IllegalStateException();
            total.setText("Calculated worked time \u00b7 " + AttendanceDay.hours((int) minutes));
        } catch (Exception e) { total.setText(""); }
    }
}
