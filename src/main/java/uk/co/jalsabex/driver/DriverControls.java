/*
 * Builds the driver screens' styled controls in code: shared colours, dp conversion, rounded and
 * ripple backgrounds, tinted icons, and factory methods for buttons, icon buttons, context actions
 * and clickable groups. Each button factory takes its background from surface and its disabled
 * colouring from ENABLED. AvailableShiftsButton lays a count badge over a button and widens the
 * button's end padding so the text stays clear of it. Navigation picks five, three or two columns
 * in onMeasure from measured label widths and rebuilds its rows only when that number changes. It
 * keeps badge counts in an array so they survive each rebuild.
 */
package uk.co.jalsabex.driver;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;

/**
 * Holds only static helpers and nested view classes, so nothing here is ever instantiated.
 */
final class DriverControls {
    /**
     * Colours are ARGB ints with a 0xff alpha, so every one is fully opaque.
     */
    static final int RED = 0xffaf112c;
    static final int INK = 0xff1c2025;
    static final int GREY = 0xff505964;
    static final int LINE = 0xffd7dbe1;
    static final int ROSE = 0xfffbe9ed;
    static final int SOFT = 0xfff3f4f6;
    static final int WHITE = 0xffffffff;

    /**
     * Created once when the class loads and shared by every button and navigation label that uses
     * it.
     */
    private static final Typeface MEDIUM = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    /**
     * State sets for the ColorStateLists below. A ColorStateList uses the first set that matches,
     * so the disabled set must come first. The empty set matches anything and would hide it if it
     * came earlier. Colour arrays passed with it are index-aligned: the disabled colour first, the
     * normal colour second.
     */
    private static final int[][] ENABLED = {new int[]{-android.R.attr.state_enabled}, new int[0]};

    /**
     * DESTINATIONS, LABELS and ICONS are index-aligned. The destination string is what Navigation
     * compares with its selection and passes to its callback, while the label is the shorter text
     * shown. The first four indices carry badge counts.
     */
    private static final String[] DESTINATIONS = {"Bulletins", "Messages", "Knowledgebase", "My shifts", "Settings"};
    private static final String[] LABELS = {"Bulletins", "Messages", "Library", "Shifts", "Settings"};
    private static final int[] ICONS = {
            R.drawable.driver_bulletins,
            R.drawable.driver_messages,
            R.drawable.driver_library,
            R.drawable.driver_shifts,
            R.drawable.driver_settings
    };

    /**
     * Converts dp to pixels with the display density and rounds to the nearest pixel; at density
     * 2.625, 16 dp gives 42 px.
     */
    static int dp(Context context, int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Radius and stroke width are in dp. A stroke width of zero or less draws no border, so the
     * stroke colour is then ignored.
     */
    static GradientDrawable shape(Context context, int fill, int stroke, int radius, int strokeWidth) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(context, radius));
        if (strokeWidth > 0) drawable.setStroke(dp(context, strokeWidth), stroke);
        return drawable;
    }

    /**
     * StateListDrawable picks the first matching entry, so disabled wins over focused and focused
     * wins over the default. When focused, a primary surface gets a darker fill with a 2 dp INK
     * border, and others keep their fill with a 2 dp RED border. By default a 1 dp border is drawn
     * unless stroke is 0. The white mask shares the radius, so the ripple stays inside the rounded
     * corners.
     */
    static Drawable surface(Context context, int fill, int stroke, int radius, boolean primary) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{-android.R.attr.state_enabled},
                shape(context, SOFT, LINE, radius, 1));
        drawable.addState(new int[]{android.R.attr.state_focused},
                shape(context, primary ? 0xff861128 : fill,
                        primary ? INK : RED, radius, 2));
        drawable.addState(new int[0], shape(context, fill, stroke, radius, stroke == 0 ? 0 : 1));
        return new RippleDrawable(ColorStateList.valueOf(primary ? 0x44ffffff : 0x24af112c),
                drawable, shape(context, WHITE, 0, radius, 0));
    }

    static Drawable icon(Context context, int drawableId, int color, int sizeDp) {
        // mutate() gives this drawable its own state, so the tint does not spread to other
        // drawables loaded from the same resource.
        Drawable drawable = context.getDrawable(drawableId).mutate();
        drawable.setTint(color);
        int size = dp(context, sizeDp);
        // Explicit bounds are needed because compound drawables are drawn at the bounds they
        // already have.
        drawable.setBounds(0, 0, size, size);
        return drawable;
    }

    static ImageView image(Context context, int drawableId, int color, int sizeDp) {
        ImageView view = new ImageView(context);
        view.setImageDrawable(icon(context, drawableId, color, sizeDp));
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    /**
     * A compoundDrawableId of 0 means no icon. The icon takes the text colour, so it is white on a
     * primary button and ink otherwise.
     */
    static Button action(Context context, String label, int compoundDrawableId,
                         boolean primary, Runnable action) {
        Button button = new Button(context);
        button.setText(label);
        button.setTextSize(16);
        button.setAllCaps(false);
        button.setTypeface(MEDIUM);
        button.setLetterSpacing(0);
        // Both the TextView and the View minimums are reset, because either one can hold a width
        // taken from the theme.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(dp(context, 50));
        button.setMinimumHeight(dp(context, 50));
        button.setSingleLine(false);
        button.setPadding(dp(context, 16), dp(context, 10), dp(context, 16), dp(context, 10));
        // Drops the theme's state-driven animation, so only the background drawable reflects press
        // and focus.
        button.setStateListAnimator(null);
        button.setBackground(surface(context, primary ? RED : WHITE,
                primary ? RED : LINE, 12, primary));
        int color = primary ? WHITE : INK;
        button.setTextColor(new ColorStateList(ENABLED, new int[]{0xff707783, color}));
        if (compoundDrawableId != 0) {
            button.setCompoundDrawablePadding(dp(context, 10));
            Drawable icon = icon(context, compoundDrawableId, color, 20);
            // The next arrow sits after the text, and every other icon sits before it.
            if (compoundDrawableId == R.drawable.driver_next) {
                button.setCompoundDrawablesRelative(null, null, icon, null);
            } else {
                button.setCompoundDrawablesRelative(icon, null, null, null);
            }
        }
        // The clicked view is ignored, so one Runnable can serve any control.
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * The content description doubles as the tooltip. 13 dp of padding on each side of the 22 dp
     * icon gives 13+22+13 = 48 dp, which matches the minimum size.
     */
    static ImageButton iconButton(Context context, String contentDescription,
                                  int drawableId, Runnable action) {
        ImageButton button = new ImageButton(context);
        button.setContentDescription(contentDescription);
        button.setTooltipText(contentDescription);
        button.setImageDrawable(icon(context, drawableId, INK, 22));
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setImageTintList(new ColorStateList(ENABLED,
                new int[]{0xff9097a2, INK}));
        button.setPadding(dp(context, 13), dp(context, 13), dp(context, 13), dp(context, 13));
        button.setMinimumHeight(dp(context, 48));
        button.setMinimumWidth(dp(context, 48));
        button.setBackground(surface(context, WHITE, LINE, 12, false));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Starts from a secondary action button and then overrides its size, alignment, padding and
     * colours. Stroke 0 leaves the background borderless. The icon is replaced by an 18 dp red one
     * at the start, even when it would otherwise sit at the end.
     */
    static Button contextAction(Context context, String label, int iconId, Runnable action) {
        Button button = action(context, label, iconId, false, action);
        button.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        button.setTextSize(14);
        button.setMinHeight(dp(context, 48));
        button.setMinimumHeight(dp(context, 48));
        button.setPadding(dp(context, 10), dp(context, 6), dp(context, 10), dp(context, 6));
        button.setBackground(surface(context, WHITE, 0, 10, false));
        button.setTextColor(new ColorStateList(ENABLED, new int[]{0xff707783, RED}));
        if (iconId != 0) {
            button.setCompoundDrawablesRelative(icon(context, iconId, RED, 18), null, null, null);
        }
        return button;
    }

    /**
     * Reports itself to accessibility services as a Button, so a row of icon and label is
     * announced as one control. Focusable lets it be reached without touch, and its content
     * description is what gets spoken.
     */
    static LinearLayout groupButton(Context context, String contentDescription, Runnable action) {
        LinearLayout group = new LinearLayout(context) {
            @Override
            public CharSequence getAccessibilityClassName() {
                return Button.class.getName();
            }
        };
        group.setContentDescription(contentDescription);
        group.setFocusable(true);
        group.setOnClickListener(view -> action.run());
        return group;
    }

    /**
     * The badge starts GONE. A 16 dp minimum width with a 9 dp corner radius keeps one digit round
     * and longer text pill-shaped. It is hidden from accessibility because the surrounding control
     * carries the meaning.
     */
    private static TextView countBadge(Context context) {
        TextView badge = new TextView(context);
        badge.setGravity(Gravity.CENTER);
        badge.setIncludeFontPadding(false);
        badge.setSingleLine(true);
        badge.setTypeface(Typeface.DEFAULT_BOLD);
        badge.setTextColor(WHITE);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        badge.setMinWidth(dp(context, 16));
        badge.setPadding(dp(context, 3), 0, dp(context, 3), 0);
        badge.setBackground(shape(context, RED, WHITE, 9, 1));
        badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        badge.setVisibility(View.GONE);
        return badge;
    }

    /**
     * Zero or negative hides the badge, and anything over 99 shows as "99+"; for example, 5 gives
     * "5" and 100 gives "99+".
     */
    private static void showBadge(TextView badge, int count) {
        badge.setText(count <= 0 ? "" : count > 99 ? "99+" : Integer.toString(count));
        badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    static AvailableShiftsButton availableShiftsButton(Context context, Runnable action) {
        return new AvailableShiftsButton(context, action);
    }

    /**
     * A FrameLayout with the button filling its width and the badge vertically centred 7 dp in
     * from the end edge.
     */
    static final class AvailableShiftsButton extends FrameLayout {
        final Button button;
        private final TextView badge;
        /**
         * shown starts at 0 to match the hidden badge. endInset is the extra end padding currently
         * added for the badge, kept so it can be taken off again.
         */
        private int shown;
        private int endInset;

        private AvailableShiftsButton(Context context, Runnable action) {
            super(context);
            button = action(context, "Available extra shifts", 0, false, action);
            addView(button, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            badge = countBadge(context);
            LayoutParams badgeParams = new LayoutParams(WRAP_CONTENT, dp(context, 16),
                    Gravity.END | Gravity.CENTER_VERTICAL);
            badgeParams.setMarginEnd(dp(context, 7));
            addView(badge, badgeParams);
        }

        void setAvailableCount(int count) {
            // Clamping to 0..100 is enough, because every value above 99 shows the same "99+". For
            // example, 250 and then 300 both become 100, and the second call returns early.
            int bounded = Math.min(100, Math.max(0, count));
            if (bounded == shown) return;
            shown = bounded;
            showBadge(badge, bounded);

            // Removes the previous inset to recover the padding from before any badge. For
            // example, an end padding of 42 px plus a 63 px inset gives 105 px, and a later count
            // of 0 restores 105 - 63 = 42 px.
            int originalEnd = button.getPaddingEnd() - endInset;
            endInset = 0;
            if (bounded > 0) {
                // An UNSPECIFIED measure reports the badge's natural width for its new text before
                // layout. It runs after showBadge, so the width matches the digits now shown.
                int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                badge.measure(spec, spec);
                endInset = badge.getMeasuredWidth() + dp(getContext(), 8);
            }
            button.setPaddingRelative(button.getPaddingStart(), button.getPaddingTop(),
                    originalEnd + endInset, button.getPaddingBottom());
        }
    }

    /** Navigation bar that lays its destinations out in five, three or two columns to fit the width. */
    static final class Navigation extends LinearLayout {
        /**
         * The selection is fixed at construction, so a different active destination needs a new
         * Navigation. select receives the DESTINATIONS string.
         */
        private final String selected;
        private final Consumer<String> select;
        /**
         * Slots 0 to 3 hold bulletins, messages, library and shifts. countViews stays null until
         * the first rebuild, so earlier counts are kept and shown once the badges exist.
         */
        private final int[] counts = new int[4];
        private final TextView[] countViews = new TextView[4];
        /**
         * Starts at 0, so the first measure always triggers a rebuild.
         */
        private int columns;

        Navigation(Context context, String selected,
                   Consumer<String> select) {
            super(context);
            this.selected = selected;
            this.select = select;
            setOrientation(VERTICAL);
            setBackgroundColor(WHITE);
        }

        void badges(int bulletins, int messages, int library, int shifts) {
            updateCount(0, bulletins);
            updateCount(1, messages);
            updateCount(2, library);
            updateCount(3, shifts);
        }

        private void updateCount(int index, int count) {
            // Uses the same 0..100 clamp as the shifts button. An unchanged value returns before
            // touching the view.
            count = Math.min(100, Math.max(0, count));
            if (counts[index] == count) return;
            counts[index] = count;
            showCount(index);
        }

        private void showCount(int index) {
            TextView badge = countViews[index];
            if (badge == null) return;
            DriverControls.showBadge(badge, counts[index]);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            Context context = getContext();
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTypeface(MEDIUM);
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, metrics));
            float fiveWide = 0;
            for (String label : LABELS) fiveWide = Math.max(fiveWide, paint.measureText(label));
            float threeWide = 0;
            for (int i = 2; i < LABELS.length; i++) {
                threeWide = Math.max(threeWide, paint.measureText(LABELS[i]));
            }
            float available = MeasureSpec.getSize(widthMeasureSpec) - dp(context, 8);
            int next;
            // Each column must be at least 48 dp and fit its widest label plus 8 dp. For example,
            // with 352 px available, five columns give 70.4 px each, which fits if the widest
            // label measures 60 px (60 + 8 = 68).
            if (available / 5 >= Math.max(dp(context, 48), fiveWide + dp(context, 8))) {
                next = 5;
            } else if (available / 3 >= Math.max(dp(context, 48), threeWide + dp(context, 8))) {
                next = 3;
            } else {
                next = 2;
            }
            // Rebuilding only when the column count changes stops onMeasure from rebuilding every
            // pass. super.onMeasure then measures the new children.
            if (columns != next) {
                columns = next;
                rebuild();
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        private void rebuild() {
            Context context = getContext();
            // Every child is removed and a 1 dp separator is placed at the top before the rows.
            removeAllViews();
            View separator = new View(context);
            separator.setBackgroundColor(LINE);
            addView(separator, MATCH_PARENT, dp(context, 1));
            LinearLayout row = null;

            for (int i = 0; i < LABELS.length; i++) {
                // With three columns, new rows start at 0 and 2, giving rows of 2 and 3 items.
                // Otherwise a row starts every `columns` items: five gives one row, and two gives
                // rows of 2, 2 and 1. Index 0 always starts a row, so row is never null when used.
                if (columns == 3 ? i == 0 || i == 2 : i % columns == 0) {
                    row = new LinearLayout(context);
                    row.setPadding(dp(context, 4), dp(context, 2), dp(context, 4), dp(context, 2));
                    addView(row, MATCH_PARENT, WRAP_CONTENT);
                }
                String destination = DESTINATIONS[i];
                boolean active = destination.equals(selected);
                // In horizontal items the icon sits beside the label, at a 48 dp minimum height.
                // Vertical items stack them and get a 63 dp minimum.
                boolean horizontal = columns == 2 || (columns == 3 && i < 2);
                LinearLayout item = groupButton(context, destination,
                        () -> select.accept(destination));
                item.setOrientation(horizontal ? HORIZONTAL : VERTICAL);
                item.setGravity(Gravity.CENTER);
                item.setSelected(active);
                item.setMinimumHeight(dp(context, horizontal ? 48 : 63));
                item.setPadding(dp(context, 3), dp(context, 3), dp(context, 3), dp(context, 3));
                item.setBackground(surface(context, WHITE, 0, 12, false));

                FrameLayout iconHolder = new FrameLayout(context);
                // The icon and badge are hidden from accessibility, so only the item's destination
                // name is spoken.
                iconHolder.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                if (active) iconHolder.setBackground(shape(context, ROSE, 0, 16, 0));
                int color = active ? RED : GREY;
                ImageView icon = image(context, ICONS[i], color, 22);
                iconHolder.addView(icon, new FrameLayout.LayoutParams(dp(context, 22),
                        dp(context, 22), Gravity.CENTER));
                // Only the four counted destinations get a badge, so Settings has none. Each
                // rebuild replaces the stored view and shows the saved count again.
                if (i < counts.length) {
                    TextView badge = countBadge(context);
                    iconHolder.addView(badge, new FrameLayout.LayoutParams(WRAP_CONTENT, dp(context, 16),
                            Gravity.TOP | Gravity.END));
                    countViews[i] = badge;
                    showCount(i);
                }
                // The holder is 31 or 47 dp wide and 28 dp high, and the badge's top-end gravity
                // makes it overlap the icon's corner.
                item.addView(iconHolder, dp(context, horizontal ? 31 : 47), dp(context, 28));

                TextView label = new TextView(context);
                label.setText(LABELS[i]);
                label.setTextSize(12);
                label.setTypeface(active ? Typeface.DEFAULT_BOLD : MEDIUM);
                label.setTextColor(color);
                label.setGravity(Gravity.CENTER);
                label.setPadding(horizontal ? dp(context, 4) : 0, horizontal ? 0 : dp(context, 1), 0, 0);
                label.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
                item.addView(label, new LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
                // Zero width with weight 1 splits each row equally, so a lone last item fills the
                // whole row.
                row.addView(item, new LayoutParams(0, WRAP_CONTENT, 1));
            }
        }

    }
}
