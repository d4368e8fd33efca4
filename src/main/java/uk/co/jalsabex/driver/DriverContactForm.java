/*
 * Builds a contact-details form for a required email address and two optional mobile numbers,
 * which the caller drives through a load, edit and save cycle. The caller reports progress through
 * start, loaded, offline, changed and failed. Each of these sets the busy, connected and conflict
 * flags, and status then redraws the feedback line, fields, save button and retry button from
 * them. baseline holds the last details accepted from the server. Its revision is placed in each
 * request as expectedRevision and compared in loaded() to catch a change made elsewhere. The save
 * and retry buttons only hand this form back to the caller's callbacks.
 */
package uk.co.jalsabex.driver;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.function.Consumer;

import org.json.JSONObject;

final class DriverContactForm extends LinearLayout {
	record Details(String email, String work, String own, boolean completed, long revision) {
		/**
		 * Rejects a missing or wrongly typed key, a negative revision, and a record marked
		 * completed with an empty email. opt returns null for a missing key, so the instanceof
		 * checks also catch keys that are absent. Every rejection is an IOException with a message
		 * fit to show the user.
		 */
		static Details read(JSONObject details) throws Exception {
			if (!(details.opt("email") instanceof String) || !(details.opt("workMobile") instanceof String)
					|| !(details.opt("ownMobile") instanceof String) || !(details.opt("completed") instanceof Boolean)
					|| !(details.opt("revision") instanceof Integer || details.opt("revision") instanceof Long)
					|| details.getLong("revision") < 0 || details.getBoolean("completed")
							&& details.getString("email").isEmpty()) {
				throw new IOException("AutoTonk did not confirm the contact details.");
			}
			return new Details(details.getString("email"), details.getString("workMobile"),
					details.getString("ownMobile"), details.getBoolean("completed"), details.getLong("revision"));
		}
	}

	final String owner, device;
	final boolean onboarding;
	private final EditText email;
	private final EditText work;
	private final EditText own;
	private final TextView feedback;
	private final LinearLayout fields;
	private final Button save;
	private final Button retry;
	/**
	 * Details last accepted from the server; null until the first load and after discard, and the
	 * save button stays hidden while it is null.
	 */
	private Details baseline;
	/**
	 * busy means a load or save is running; connected means the last contact reached the server;
	 * conflict means the server revision moved while a draft was being edited.
	 */
	boolean busy, connected, conflict;

	DriverContactForm(Context context, String owner, String device, boolean onboarding,
			Consumer<DriverContactForm> save, Consumer<DriverContactForm> retry) {
		super(context);
		this.owner = owner;
		this.device = device;
		this.onboarding = onboarding;
		setOrientation(VERTICAL);
		// State saving and autofill are turned off for the form and its fields, so typed details
		// are neither restored by the framework nor offered to autofill.
		setSaveFromParentEnabled(false);
		setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
		if (onboarding) {
			addView(text("AutoTonk emails a copy of each bulletin PDF you sign to your email address.", 16, false));
		}
		fields = new LinearLayout(context);
		fields.setOrientation(VERTICAL);
		fields.setPadding(dp(14), dp(4), dp(14), dp(16));
		fields.setBackground(DriverControls.shape(context, DriverControls.WHITE, DriverControls.LINE, 14, 1));
		addView(fields, spaced(onboarding ? 16 : 0));
		email = field("Email address (required)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 254);
		work = field("Work mobile (optional)", InputType.TYPE_CLASS_PHONE, 60);
		own = field("Personal mobile (optional)", InputType.TYPE_CLASS_PHONE, 60);
		own.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING | EditorInfo.IME_ACTION_DONE);
		feedback = text("", 15, false);
		feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
		addView(feedback, spaced(12));
		this.save = DriverControls.action(context, onboarding ? "Save and continue" : "Save contact details",
				R.drawable.driver_check, true, () -> {
					// The click re-checks every condition status uses to enable the button, plus
					// valid(), which marks the first bad field and keeps the form as it is.
					if (!busy && connected && !conflict && baseline != null && valid()) {
						save.accept(DriverContactForm.this);
					}
				});
		addView(this.save, spaced(12));
		this.retry = DriverControls.action(context, "Try again", R.drawable.driver_refresh, false,
				() -> retry.accept(DriverContactForm.this));
		addView(this.retry, spaced(8));
		// The fields stay hidden until the first loaded call; with no baseline, status hides both
		// save and retry.
		fields.setVisibility(GONE);
		status("", false);
	}

	private int dp(int value) {
		return DriverControls.dp(getContext(), value);
	}

	private LinearLayout.LayoutParams spaced(int top) {
		LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
		parameters.topMargin = dp(top);
		return parameters;
	}

	private TextView text(String content, int size, boolean bold) {
		TextView view = new TextView(getContext());
		view.setText(content);
		view.setTextColor(DriverControls.INK);
		view.setTextSize(size);
		if (bold) {
			view.setTypeface(null, Typeface.BOLD);
		}
		return view;
	}

	private EditText field(String description, int inputType, int limit) {
		TextView label = text(description, 15, true);
		fields.addView(label, spaced(12));
		EditText field = new EditText(getContext());
		field.setId(View.generateViewId());
		label.setLabelFor(field.getId());
		field.setTextSize(17);
		field.setTextColor(DriverControls.INK);
		field.setSingleLine(true);
		field.setInputType(inputType);
		field.setSaveEnabled(false);
		field.setSaveFromParentEnabled(false);
		field.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
		field.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING | EditorInfo.IME_ACTION_NEXT);
		// The filter allows twice the limit, so overlong input is kept and then reported by
		// valid() instead of being cut short. valid() checks 254 characters for the trimmed email
		// and 60 for each raw phone value.
		field.setFilters(new InputFilter[] {new InputFilter.LengthFilter(limit * 2)});
		field.setMinimumHeight(dp(50));
		field.setPadding(dp(12), dp(8), dp(12), dp(8));
		StateListDrawable background = new StateListDrawable();
		background.addState(new int[] {android.R.attr.state_focused},
				DriverControls.shape(getContext(), DriverControls.WHITE, DriverControls.RED, 10, 2));
		background.addState(new int[] {}, DriverControls.shape(getContext(), DriverControls.WHITE, DriverControls.LINE, 10, 1));
		field.setBackground(background);
		fields.addView(field, spaced(4));
		return field;
	}

	private boolean valid() {
		String address = email.getText().toString().trim();
		if (address.length() > 254 || !address.matches("[^\\s@,;<>]+@[^\\s@,;<>]+\\.[^\\s@,;<>]+")) {
			email.setError("Enter a valid email address.");
			email.requestFocus();
			return false;
		}
		for (EditText field : new EditText[] {work, own}) {
			String raw = field.getText().toString();
			// Spaces, brackets, dots and hyphens are stripped before matching. Example: 07123
			// 456789 becomes 07123456789, which matches 0, 7 and nine digits. +44 7123 456789
			// becomes +447123456789, which matches + or 00, a non-zero digit and 7 to 14 more
			// digits. Blank passes.
			String value = raw.trim().replaceAll("[\\s().-]", "");
			if (raw.length() > 60 || !value.isEmpty() && !value.matches("0?7\\d{9}|(?:\\+|00)[1-9]\\d{7,14}")) {
				field.setError("Enter a mobile number, or leave this blank.");
				field.requestFocus();
				return false;
			}
		}
		return true;
	}

	/**
	 * Values are trimmed here, unlike in edited(). expectedRevision comes from baseline, so this
	 * may run only after details have loaded, which the save guard ensures.
	 */
	JSONObject request() throws Exception {
		return DriverApi.json("email", email.getText().toString().trim(),
				"workMobile", work.getText().toString().trim(),
				"ownMobile", own.getText().toString().trim(),
				"expectedRevision", baseline.revision());
	}

	/**
	 * Compares the raw field text with the baseline, so added spaces count as an edit; returns
	 * false before anything has loaded.
	 */
	private boolean edited() {
		return baseline != null
				&& (!email.getText().toString().equals(baseline.email())
						|| !work.getText().toString().equals(baseline.work())
						|| !own.getText().toString().equals(baseline.own()));
	}

	/**
	 * Forgets the loaded details and the draft and marks the form disconnected. It does not call
	 * status, so the buttons only change on the next status call.
	 */
	void discard() {
		baseline = null;
		email.setText("");
		work.setText("");
		own.setText("");
		fields.setVisibility(GONE);
		connected = false;
	}

	void start(boolean saving) {
		busy = true;
		status(saving ? "Saving contact details…" : "Checking contact details…", false);
	}

	/**
	 * replace forces the server copy over any draft. Otherwise an edited draft at a different
	 * revision becomes a conflict and is kept, an edited draft at the same revision keeps its
	 * baseline, and an unedited form takes the new details. Example: baseline revision 3 with a
	 * new email typed; a refresh at revision 4 raises the conflict, while one at revision 3 leaves
	 * the draft alone.
	 */
	void loaded(Details loaded, boolean replace, boolean saved) {
		busy = false;
		connected = true;
		if (!replace && edited() && loaded.revision() != baseline.revision()) {
			changed();
			return;
		}
		if (replace || !edited()) {
			email.setText(loaded.email());
			work.setText(loaded.work());
			own.setText(loaded.own());
			baseline = loaded;
			conflict = false;
		}
		fields.setVisibility(VISIBLE);
		status(saved ? "Contact details saved." : "", false);
	}

	/**
	 * Shows retry, with a message that depends on whether details were ever loaded.
	 */
	void offline() {
		connected = false;
		status(
				baseline == null
						? "Connect to AutoTonk to view and save your contact details."
						: "Offline. Connect to AutoTonk to save your changes.",
				true);
	}

	/**
	 * Keeps the draft but locks it, and status relabels retry as Reload saved details. Only loaded
	 * with replace, or loaded on an unedited form, clears conflict again.
	 */
	void changed() {
		busy = false;
		conflict = true;
		connected = true;
		status(
				"Your contact details changed on another device. Reload to replace this draft with the saved details.",
				true);
	}

	/**
	 * loadAgain decides whether retry is offered with the message.
	 */
	void failed(String message, boolean loadAgain) {
		busy = false;
		status(message, loadAgain);
	}

	/**
	 * Save is shown once details have loaded and is enabled only when connected, idle and free of
	 * conflict. The fields lock while busy or in conflict. Retry appears only when asked for and
	 * nothing is running.
	 */
	private void status(String message, boolean loadAgain) {
		feedback.setText(message);
		feedback.setVisibility(message.isEmpty() ? GONE : VISIBLE);
		boolean loaded = baseline != null;
		save.setVisibility(loaded ? VISIBLE : GONE);
		save.setEnabled(loaded && connected && !busy && !conflict);
		for (EditText field : new EditText[] {email, work, own}) {
			field.setEnabled(!busy && !conflict);
		}
		retry.setText(conflict ? "Reload saved details" : "Try again");
		retry.setVisibility(loadAgain && !busy ? VISIBLE : GONE);
	}
}
