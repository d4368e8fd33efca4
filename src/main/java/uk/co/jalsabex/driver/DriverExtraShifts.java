/*
 * Shows extra-shift offers as cards in two groups, available and accepted, and builds the two-tab
 * switcher between the rota and available shifts. Listing.read turns a JSON object into sorted,
 * validated offer lists and rejects the whole listing if any item fails a check. Listing.responded
 * gives the listing that follows an accept or ignore, and json writes it back with the same keys
 * read expects. show rebuilds every child view from its inputs, but only when they differ from the
 * previous call. Taps on a card's buttons go to the decide callback given at construction.
 */
package uk.co.jalsabex.driver;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class DriverExtraShifts extends LinearLayout {
    static final String CACHE = "extra-shifts", TITLE = "Available extra shifts";
    /**
     * Full weekday, day, full month name and four-digit year in UK English, used for the date line
     * on each card and in button descriptions.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("EEEE d MMMM uuuu", Locale.UK);
    private static final DateTimeFormatter SHORT_DATE = DateTimeFormatter.ofPattern("EEE d MMM", Locale.UK);
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm", Locale.UK);
    private static final DateTimeFormatter ZONE = DateTimeFormatter.ofPattern("z", Locale.UK);
    /**
     * Offers are moved into this zone, so every displayed time and every date or time check in
     * offers uses UK local time, including its daylight-saving offset.
     */
    private static final ZoneId UK = ZoneId.of("Europe/London");
    /**
     * Last inputs passed to show; an equal Display makes show return without touching the views.
     */
    private Display displayed;
    /**
     * Called with the tapped offer and true for Accept or false for Ignore.
     */
    private final BiConsumer<Offer, Boolean> decide;

    /**
     * Builds "My rota" (false) first, then the available-shifts tab (true); the tab equal to
     * available is drawn selected in red on white, and tapping it does nothing, while tapping the
     * other tab passes that tab's value to choose.
     */
    static LinearLayout tabs(Context context, boolean available, Consumer<Boolean> choose) {
        LinearLayout tabs = new LinearLayout(context);
        // Stacks when the width in dp divided by the font scale is below 310; for example 360dp at
        // a font scale of 1.3 gives about 277, so the tabs go one above the other.
        boolean stacked = context.getResources().getConfiguration().screenWidthDp
                / context.getResources().getConfiguration().fontScale < 310;
        tabs.setOrientation(stacked ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        tabs.setBackground(DriverControls.shape(context, DriverControls.SOFT, 0, 13, 0));
        int inset = DriverControls.dp(context, 3);
        tabs.setPadding(inset, inset, inset, inset);
        for (boolean value : new boolean[]{false, true}) {
            String label = value ? TITLE : "My rota";
            Runnable action = () -> {
                if (value != available) choose.accept(value);
            };
            // Only the available tab uses the wrapper view, which availableCount later looks for;
            // its inner button is styled, but the wrapper is what gets added.
            DriverControls.AvailableShiftsButton button = value
                    ? DriverControls.availableShiftsButton(context, action) : null;
            Button tab = button == null
                    ? DriverControls.action(context, label, 0, false, action) : button.button;
            tab.setTextSize(14);
            tab.setPadding(inset, inset, inset, inset);
            tab.setContentDescription(label);
            tab.setSelected(value == available);
            tab.setTextColor(value == available ? DriverControls.RED : DriverControls.GREY);
            tab.setBackground(DriverControls.surface(context, value == available ? DriverControls.WHITE : DriverControls.SOFT,
                    value == available ? DriverControls.LINE : 0, 10, false));
            // Side by side, the weights 3 and 2 give the available tab three fifths of the row.
            tabs.addView(button == null ? tab : button, stacked
                    ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT) : new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, value ? 3 : 2));
        }
        return tabs;
    }

    /**
     * Sets the count on the first AvailableShiftsButton that is a direct child of tabs; a null
     * layout, or one without that wrapper, is left unchanged.
     */
    static void availableCount(LinearLayout tabs, int count) {
        if (tabs == null) return;
        for (int index = 0; index < tabs.getChildCount(); index += 1) {
            View child = tabs.getChildAt(index);
            if (child instanceof DriverControls.AvailableShiftsButton) {
                ((DriverControls.AvailableShiftsButton) child).setAvailableCount(count);
                return;
            }
        }
    }

    DriverExtraShifts(Context context, BiConsumer<Offer, Boolean> decide) {
        super(context);
        this.decide = decide;
        setOrientation(VERTICAL);
    }

    /**
     * status and pending must not be null, because both are tested with isEmpty; a null listing
     * shows only the status banner.
     */
    void show(Listing listing, boolean online, String status, String pending, boolean accepting) {
        Display next = new Display(listing, online, status, pending, accepting);
        // Records compare by their components and lists by their contents, so a repeat call with
        // equal data skips the rebuild.
        if (next.equals(displayed)) return;
        displayed = next;
        removeAllViews();
        if (!status.isEmpty()) {
            TextView banner = label(status, 15, DriverControls.INK, false);
            // A polite live region lets accessibility services announce the new status text
            // without interrupting.
            banner.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
            addView(banner, margin(12));
        }
        if (listing == null) return;
        if (listing.checking()) {
            addView(label("Some shift availability is still being checked.", 15, DriverControls.GREY, false), margin(10));
        }
        if (!listing.available().isEmpty()) {
            heading("Available");
        } else if (online && !listing.checking()) {
            addView(label("No extra shifts are available.", 16, DriverControls.GREY, false), margin(14));
        }
        for (Offer offer : listing.available()) card(offer, false, online, pending, accepting);
        if (!listing.accepted().isEmpty()) heading("Accepted shifts");
        for (Offer offer : listing.accepted()) card(offer, true, online, pending, accepting);
    }

    private void heading(String text) {
        TextView view = label(text, 20, DriverControls.INK, true);
        view.setAccessibilityHeading(true);
        addView(view, margin(16));
    }

    private void card(Offer offer, boolean accepted, boolean online, String pending, boolean accepting) {
        Context context = getContext();
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(VERTICAL);
        card.setBackground(DriverControls.shape(context, DriverControls.WHITE, DriverControls.LINE, 13, 1));
        int pad = DriverControls.dp(context, 14);
        card.setPadding(pad, pad, pad, pad);
        TextView role = label(offer.roleName(), 19, DriverControls.INK, true);
        role.setAccessibilityHeading(true);
        card.addView(role);
        card.addView(label(DATE.format(offer.start()), 16, DriverControls.INK, false), margin(5));
        card.addView(label(offer.hours(), 16, DriverControls.GREY, false), margin(2));
        if (!accepted) {
            // pending holds the id of the offer whose decision is in progress, and accepting says
            // which button was used, so only that card's matching button shows the progress text.
            boolean confirming = offer.id().equals(pending);
            Button accept = DriverControls.action(context,
                    confirming && accepting ? "Accepting…" : "Accept shift", R.drawable.driver_check, true,
                    () -> decide.accept(offer, true));
            Button ignore = DriverControls.action(context, confirming && !accepting ? "Ignoring…" : "Ignore", 0,
                    false, () -> decide.accept(offer, false));
            String offerDescription = offer.roleName() + ", " + DATE.format(offer.start()) + ", "
                    + offer.hours();
            // Adding role, date and hours to each description lets screen readers tell apart the
            // buttons on different cards.
            accept.setContentDescription(accept.getText() + " · " + offerDescription);
            ignore.setContentDescription(ignore.getText() + " · " + offerDescription);
            // While any decision is pending, or the device is offline, both buttons on every card
            // are disabled, so a second decision cannot start.
            accept.setEnabled(online && pending.isEmpty());
            ignore.setEnabled(accept.isEnabled());
            LinearLayout actions = new LinearLayout(context);
            boolean stacked = context.getResources().getConfiguration().screenWidthDp
                    / context.getResources().getConfiguration().fontScale < 310;
            actions.setOrientation(stacked ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            actions.addView(accept, stacked ? new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT) : new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            LayoutParams ignoreLayout = stacked ? new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT) : new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            if (stacked) ignoreLayout.topMargin = DriverControls.dp(context, 5);
            else ignoreLayout.setMarginStart(DriverControls.dp(context, 7));
            actions.addView(ignore, ignoreLayout);
            card.addView(actions, margin(12));
        }
        addView(card, margin(8));
    }

    private TextView label(String text, int size, int color, boolean bold) {
        TextView view = new TextView(getContext());
        view.setGravity(Gravity.START);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        if (bold) view.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        return view;
    }

    private LayoutParams margin(int top) {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = DriverControls.dp(getContext(), top);
        return params;
    }

    /**
     * checking is true while some availability is still being worked out and is carried through
     * unchanged by responded.
     */
    record Listing(List<Offer> available, List<Offer> accepted, boolean checking) {
        /**
         * One id set is shared by both arrays, so an id repeated within one array or appearing in
         * both rejects the listing; missing keys throw from the JSON getters.
         */
        static Listing read(JSONObject root) throws Exception {
            Set<String> ids = new HashSet<>();
            return new Listing(offers(root.getJSONArray("available"), ids), offers(
                    root.getJSONArray("accepted"), ids), root.getBoolean("checking"));
        }

        /**
         * An id must already be a lowercase canonical UUID, because the parsed value's text has to
         * match it exactly. The date, startTime and endTime fields must also agree with the
         * UK-local values of startAt and endAt. For example, a startAt of 08:00 UTC during British
         * Summer Time becomes 09:00, so startTime must be "09:00".
         */
        private static List<Offer> offers(JSONArray source, Set<String> ids) throws Exception {
            List<Offer> offers = new ArrayList<>();
            for (int index = 0; index < source.length(); index += 1) {
                JSONObject item = source.getJSONObject(index);
                String id = item.getString("id");
                ZonedDateTime start = Instant.parse(item.getString("startAt")).atZone(UK);
                ZonedDateTime end = Instant.parse(item.getString("endAt")).atZone(UK);
                Offer offer = new Offer(id, item.getString("role"), start, end);
                // Throws for an unknown role.
                offer.roleName();
                if (!UUID.fromString(id).toString().equals(id) || !ids.add(id)
                        || !end.isAfter(start) || !start.toLocalDate().toString().equals(item.getString("date"))
                        || !TIME.format(start).equals(item.getString("startTime"))
                        || !TIME.format(end).equals(item.getString("endTime"))) {
                    throw new IllegalArgumentException("Invalid extra-shift details.");
                }
                offers.add(offer);
            }
            // Ordering by start time and then by id keeps offers that start together in a stable
            // order.
            offers.sort(Comparator.comparing(Offer::start).thenComparing(Offer::id));
            return Collections.unmodifiableList(offers);
        }

        /**
         * Works on copies, so this listing is left as it was; the offer always leaves available,
         * and Accept adds it to accepted only if no offer with that id is already there, then
         * re-sorts.
         */
        Listing responded(Offer offer, boolean accepted) {
            List<Offer> nextAvailable = new ArrayList<>(available);
            List<Offer> nextAccepted = new ArrayList<>(this.accepted);
            nextAvailable.removeIf(item -> item.id().equals(offer.id()));
            if (accepted && nextAccepted.stream().noneMatch(item -> item.id().equals(offer.id()))) {
                nextAccepted.add(offer);
                nextAccepted.sort(Comparator.comparing(Offer::start).thenComparing(Offer::id));
            }
            return new Listing(nextAvailable, nextAccepted, checking);
        }

        /**
         * Writes the same keys and derived fields that read checks, so the result can be read back
         * into an equal listing.
         */
        JSONObject json() throws org.json.JSONException {
            JSONArray offers = new JSONArray();
            JSONArray confirmed = new JSONArray();
            for (Offer offer : available) offers.put(offer.json());
            for (Offer offer : accepted) confirmed.put(offer.json());
            return DriverApi.json("available", offers, "accepted", confirmed, "checking", checking);
        }
    }

    record Offer(String id, String role, ZonedDateTime start, ZonedDateTime end) {
        String roleName() {
            return switch (role) {
                case "control_room" -> "Control Room";
                case "roadside_technician" -> "Roadside Technician";
                case "transporter_driver" -> "Transporter Driver";
                case "local_driver" -> "Local Driver";
                default -> throw new IllegalArgumentException("Unknown extra-shift role.");
            };
        }

        /**
         * Same day and offset gives "09:00 – 17:00"; an overnight shift puts the short end date
         * before the end time. Across a clock change each time also gets its zone name, such as
         * GMT or BST.
         */
        String hours() {
            boolean sameOffset = start.getOffset().equals(end.getOffset());
            String dateChange = start.toLocalDate().equals(end.toLocalDate()) ? "" : SHORT_DATE.format(end) + ", ";
            return TIME.format(start) + (sameOffset ? "" : " " + ZONE.format(start)) + " – "
                    + dateChange + TIME.format(end) + (sameOffset ? "" : " " + ZONE.format(end));
        }

        JSONObject json() throws org.json.JSONException {
            return DriverApi.json("id", id, "role", role, "date", start.toLocalDate().toString(),
                    "startTime", TIME.format(start), "endTime", TIME.format(end), "startAt",
                    start.toInstant().toString(), "endAt", end.toInstant().toString());
        }
    }

    /**
     * live is the online flag from show.
     */
    private record Display(Listing listing, boolean live, String status, String pending, boolean accepting) {
    }
}
