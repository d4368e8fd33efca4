package uk.co.jalsabex.driver;
import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.net.URLEncoder;
import java.time.LocalDate;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The executors are split by job. interactiveWork runs user-driven calls on two threads. badgeWork
 * runs badge syncs one at a time. closingReads only carries day-read cancellations.
 */
public final class DriverActivity extends FragmentActivity {
    private PhoneState phone;
    private final ExecutorService interactiveWork = Executors.newFixedThreadPool(2),
            badgeWork = Executors.newSingleThreadExecutor();
    /**
     * This is volatile because the badge sync's keep-going check reads it on the badgeWork thread.
     */
    private volatile DriverBadges badges;
    private int badgeGeneration = -1;
    private boolean badgesAgain, enrollingGps;
    private DriverControls.Navigation navigation;
    private LinearLayout page, shiftTabs;
    private final Map<String, MessageRow> messageRows = new HashMap<>();
    private volatile ReadInbox liveReadInbox;

    private final ExecutorService closingReads = Executors.newSingleThreadExecutor();
    private String liveDevice = "";
    DriverApi api = new DriverApi();
    private AttendanceDraftStore attendanceDrafts;
    private boolean attendanceAvailable = true;

    private DriverShifts shifts;
    private String shiftMonth = "", selectedShiftDate = "";
    private DriverApi.DayRead readingDay;
    private JSONArray notices = new JSONArray();
    private JSONArray library = new JSONArray();
    private String token = "", driver = "", tab = "Bulletins", screen = "login", query = "";
    private boolean offline = false, syncing = false, inFlight = false, readAgain, sendingReads;
    private DriverShiftClock shiftClock;
    private JSONObject liveMonth;
    private long monthCheckedAt;
    private BulletinVersion submittingSignature;
    private BulletinVersion requestedSave;
    private Uri returnedSave;
    private boolean pickerOpen;
    private DriverExtraShifts extraPanel;
    private ExtraDecision extraDecision, extraUnconfirmed;
    private boolean extraReady, extraSelected;
    private long searchRequest;
    private String sessionRenewal = "";
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable expiryBadge = this::paintBadges;
    private volatile boolean foreground;
    /**
     * generation is bumped whenever the session's live state is discarded. Async results compare a
     * captured value against it and drop themselves if it moved. viewRevision plays the same role
     * for search results.
     */
    private volatile int generation = 0, viewRevision = 0;
    /**
     * Each branch is reached only once the one before it is satisfied: consent, foreground
     * permission, background permission, device location, a connection, then a stored grant.
     */
    private void gpsGate(JSONObject user, String passcode) {
        // The reset runs only when first arriving at this screen, so repainting the gate does not
        // wipe its own state. Bumping generation makes late results from the previous screen
        // ignore themselves. A pending extra-shift decision is kept as unconfirmed rather than
        // dropped.
        if (!screen.equals("gps")) {
            generation++;
            readAgain = sendingReads = syncing = inFlight = false;
            submittingSignature = null;
            if (extraDecision != null) {
                extraUnconfirmed = extraDecision;
                extraDecision = null;
            }
            extraReady = false;
            liveReadInbox = null;
            requestedSave = null;
            returnedSave = null;
            pickerOpen = false;
            clearLiveShifts();
            notices = new JSONArray();
            library = new JSONArray();
        }
        begin("gps", true);
        // The driver is captured now so the button and enrol callbacks act for the driver shown
        // here, even if the field changes later.
        String subject = driver;
        if (user.optInt("gpsConsent") != 1) {
            heading("Driver location sharing");
            locationDisclosure();
            addButton(page, "Agree and continue", R.drawable.driver_next, true, () -> {
                try {
                    phone.acceptGps(subject, passcode);
                    checkTracking();
                } catch (Exception error) {
                    problem(error);
                }
            });
        } else if (!DriverGpsService.foregroundPermission(this)) {
            heading("Allow precise location");
            // Once asked and no rationale is offered, Android will not prompt again, so only settings can help.
            boolean settingsOnly = getPreferences(MODE_PRIVATE).getBoolean("askedGpsFront", false)
                    && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
                    && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION);
            // From API 31 the system dialog offers precise or approximate, so the text asks for
            // Precise. If Android will no longer prompt, the text points to the settings path
            // instead.
            String instruction = Build.VERSION.SDK_INT >= 31 ? settingsOnly
                    ? "Open Permissions, then Location, and turn on Use precise location."
                    : "Choose Precise and allow location while using the app."
                    : "Allow this app to access this phone\u2019s precise location.";
            page.addView(text(instruction, 15, 0xff1c2025, false));
            addButton(page, settingsOnly ? "Open app settings" : "Set location permission",
                    R.drawable.driver_next, true, () -> {
                if (settingsOnly) appSettings();
                else {
                    // The flag is written before asking. On the next visit, a missing rationale
                    // plus this flag then means the prompt is exhausted.
                    getPreferences(MODE_PRIVATE).edit().putBoolean("askedGpsFront", true).apply();
                    requestPermissions(new String[]{
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION}, 44);
                }
            });
        } else if (!DriverGpsService.permissions(this)) {
            heading("Allow background location");
            // On API 30+ the platform supplies the localised wording of the "all the time" option.
            // A null or empty label falls back to the English text.
            CharSequence label = Build.VERSION.SDK_INT >= 30
                    ? getPackageManager().getBackgroundPermissionOptionLabel() : null;
            String name = label == null || label.length() == 0
                    ? "Allow all the time" : label.toString();
            page.addView(text("In Android\u2019s location permission, choose \u201c"
                    + name + "\u201d.", 15, 0xff1c2025, false));
            addButton(page, "Set background location", R.drawable.driver_next, true, () -> {
                // From API 30 background location is not offered in the request dialog, so this
                // always goes to settings. Below 30 the in-app request is tried only once.
                if (Build.VERSION.SDK_INT >= 30 || getPreferences(MODE_PRIVATE)
                        .getBoolean("askedGpsBack", false)) appSettings();
                else {
                    getPreferences(MODE_PRIVATE).edit().putBoolean("askedGpsBack", true).apply();
                    requestPermissions(new String[]{
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 45);
                }
            });
        } else if (!DriverGpsService.enabled(this)) {
            heading("Turn on device location");
            page.addView(text("Turn on this phone\u2019s location in Android Settings to continue.",
                    15, 0xff1c2025, false));
            addButton(page, "Open location settings", R.drawable.driver_next, true,
                    () -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
        } else if (token.isEmpty() || offline) {
            heading("Connect to FleetDesk");
            page.addView(text("Connect to FleetDesk to register this phone for location sharing.",
                    15, 0xff1c2025, false));
            addButton(page, "Try again", R.drawable.driver_refresh, true, () -> {
                if (!sessionRenewal.isEmpty())
                    restore(phone.profile(), sessionRenewal);
                else lock();
            });
        } else if (phone.gpsGrant() == null) {
            heading("Setting up location sharing");
            // This guard keeps repaints of this screen from starting a second enrol request while
            // one is running.
            if (!enrollingGps) {
                enrollingGps = true;
                String authority = token;
                job(() -> {
                    // Permission and device location are checked both before and after the network
                    // call, because either can be revoked while it runs. Throwing sends the flow
                    // to the error handler instead of storing a grant.
                    if (!DriverGpsService.permissions(this)
                            || !DriverGpsService.enabled(this))
                        throw new IOException("Location permission or device location changed.");
                    JSONObject response = api.call("gps/enrol", authority,
                            DriverApi.json("consentVersion", 1));
                    if (!DriverGpsService.permissions(this)
                            || !DriverGpsService.enabled(this))
                        throw new IOException("Location permission or device location changed.");
                    phone.storeGps(subject, passcode, response);
                    return true;
                }, ignored -> {
                    enrollingGps = false;
                    checkTracking();
                }, error -> {
                    enrollingGps = false;
                    // A failure that arrives after leaving the gate is ignored.
                    if (!screen.equals("gps")) return;
                    // If the cause was lost permission or location, the ladder is re-evaluated so
                    // the right step shows instead of a registration error.
                    if (!DriverGpsService.permissions(this) || !DriverGpsService.enabled(this)) {
                        checkTracking();
                        return;
                    }
                    message("Location registration could not be completed. Reconnect and try again.");
                    addButton(page, "Try again", R.drawable.driver_refresh, true, this::checkTracking);
                });
            }
        } else {
            heading("Start location sharing");
            addButton(page, "Try again", R.drawable.driver_refresh, true, this::checkTracking);
        }
        addButton(page, "Sign out", R.drawable.driver_exit, false, DriverActivity.this::signOut);
    }

    private void appSettings() {
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName())));
    }

    private void locationDisclosure() {
        page.addView(text("This app shares your precise location with authorised Harbourline Transport staff whenever you\u2019re signed in, including off duty and in the background. Staff can view your current location and 90 days of history. Offline readings sync when you reconnect. Sign out or turn off location permission to stop sharing.",
                16, 0xff1c2025, false));
    }

    private void home() {
        if (tab.equals("Settings")) {
            // The Settings tab is shown only after both gates pass. Otherwise ensureGps or
            // ensureContacts has already drawn its own screen.
            if (ensureGps() && ensureContacts()) contactScreen(false);
            return;
        }
        if (!beginDriverPage("home")) return;

        // The offline banner is skipped while the extra-shifts panel is selected.
        if (offline && (!tab.equals("My shifts") || !extraSelected)) message("Offline \u00b7 Saved documents");
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        page.addView(header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout titleStack = column();
        header.addView(titleStack, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView title = text(tab, 28, 0xff1c2025, true);
        title.setAccessibilityHeading(true);
        titleStack.addView(title);
        String count = sectionCount();
        if (!count.isEmpty()) {
            space(titleStack, 3);
            titleStack.addView(text(count, 14, 0xff505964, false));
        }
        ImageButton refresh = DriverControls.iconButton(this, offline ? "Reconnect" : "Refresh",
                R.drawable.driver_refresh, () -> {
            // Refresh picks the first that applies: reconnect when offline, reload the extra
            // panel, reload the rota month, else a full sync.
            if (offline) reconnect();
            else if (extraPanel != null) loadExtraShifts();
            else if (shifts != null) {
                refreshShiftClock();
                loadShifts(shifts.month());
            } else sync();
        });
        LinearLayout.LayoutParams refreshSize = new LinearLayout.LayoutParams(dp(48), dp(48));
        refreshSize.setMarginStart(dp(8));
        header.addView(refresh, refreshSize);
        space(page, 10);
        if (tab.equals("My shifts")) {
            shiftTabs = DriverExtraShifts.tabs(this, extraSelected, extra -> {
                if (!extra) clearLiveShifts();
                extraSelected = extra;
                home();
            });
            page.addView(shiftTabs, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Badges are repainted after the tabs are rebuilt so the available count lands on the
            // new tab view.
            paintBadges();
            if (extraSelected) {
                showExtraShifts();
                return;
            }
            space(page, 8);
            shiftClock = new DriverShiftClock(this, this::submitShiftClock);
            page.addView(shiftClock, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            refreshShiftClock();
            if (!offline) {
                try {
                    JSONObject draft = attendanceDrafts.get(driver, liveDevice, null);
                    if (draft != null) addButton(page, "Resume attendance draft", R.drawable.driver_pen,
                            false, () -> resumeAttendanceDraft(draft.optString("id")));
                } catch (Exception draftError) {
                    message("The saved attendance draft could not be opened.");
                }
            }
            shifts = new DriverShifts(this, shiftMonth, this::loadShifts, this::openShiftDay,
                    selectedShiftDate);
            page.addView(shifts);
            if (offline) shifts.offline(phone.savedRota(driver, "month:" + shifts.month()));
            else {
                // The cached month is reused only if all of these hold: same month, loaded under 5
                // minutes ago, same UK date, attendance available, and status not "unavailable".
                // For example, a month loaded 180000 ms ago is shown and a refresh is scheduled
                // with that age. Anything else fetches again.
                boolean current = liveMonth != null && shifts.month().equals(liveMonth.optString("month"));
                if (current) shifts.show(liveMonth);
                // A month loaded in the last five minutes for today is reused instead of fetched again.
                if (current && SystemClock.elapsedRealtime() - monthCheckedAt < 5 * 60_000
                        && LocalDate.now(AttendanceDay.UK).toString()
                            .equals(liveMonth.optString("today"))
                        && attendanceAvailable && !"unavailable".equals(liveMonth.optString("status")))
                    scheduleRotaRefresh(liveMonth, SystemClock.elapsedRealtime() - monthCheckedAt);
                else loadShifts(shifts.month());
            }
        } else if (tab.equals("Knowledgebase")) {
            LinearLayout searchRow = new LinearLayout(this);
            searchRow.setGravity(Gravity.BOTTOM);
            page.addView(searchRow, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout searchStack = column();
            searchRow.addView(searchStack, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            EditText search = input(searchStack, "Search guidance", false);
            search.setText(query);
            search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            ImageButton searchButton = DriverControls.iconButton(this, "Search", R.drawable.driver_search, () -> {
                InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                keyboard.hideSoftInputFromWindow(search.getWindowToken(), 0);
                String ask = query = search.getText().toString().trim();
                // Each press takes a new number, so only the latest search may paint its results.
                long request = ++searchRequest;
                // An empty query or offline mode repaints the page with the stored library list
                // instead of searching.
                if (offline || ask.isEmpty()) home();
                else {
                    String authority = token;
                    int revision = viewRevision;
                    // Results are dropped if the view changed or a newer search was started.
                    jobOn(interactiveWork, () -> api.call("knowledge?q="
                            + URLEncoder.encode(ask, "UTF-8"), authority, null)
                            .getJSONArray("documents"), documents -> {
                        if (viewRevision == revision && request == searchRequest)
                            homeLibraryResults(ask, documents);
                    }, error -> {
                        if (viewRevision == revision && request == searchRequest)
                            problem(error);
                    });
                }
            });
            LinearLayout.LayoutParams searchSize = new LinearLayout.LayoutParams(dp(50), dp(52));
            searchSize.setMarginStart(dp(8));
            searchRow.addView(searchButton, searchSize);
            // The keyboard's search key acts like the button, and the action counts as handled
            // only when the click ran.
            search.setOnEditorActionListener((ignored, action, event) -> action == EditorInfo.IME_ACTION_SEARCH
                    && searchButton.performClick());
            libraryRows(library);
        } else {
            int shown = 0;
            for (int index = 0; index < notices.length(); index++) {
                JSONObject notice = notices.optJSONObject(index);
                boolean bulletin = notice.optString("kind").equals("bulletin");
                if (bulletin != tab.equals("Bulletins")) continue;
                // Bulletins read Signed once signedAt is set, Closed if unsigned and closed, and
                // otherwise Awaiting your signature. Messages carry no status.
                String signature = bulletin ? notice.isNull("signedAt") ? notice.optBoolean("closed")
                        ? "Closed" : "Awaiting your signature" : "Signed" : "";
                row(notice.optString("title"), date(notice.optString("at")),
                        bulletin ? R.drawable.driver_bulletins : R.drawable.driver_messages, signature,
                        bulletin ? null : notice.optString("id"), () -> notice(notice));
                shown++;
            }
            if (shown == 0)
                page.addView(text(tab.equals("Bulletins") ? "No bulletins yet." : "No messages yet.", 16, 0xff505964, false));
            if (tab.equals("Messages") && !DriverMessaging.allowed(this))
                addButton(page, "Enable phone notifications", R.drawable.driver_bell, false,
                        () -> startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())));
        }
    }

    /**
     * The awaiting count replaces the total. For example, 3 bulletins with 1 unsigned and open
     * gives "1 awaiting your signature". Closed unsigned ones are not counted as awaiting. Null
     * entries are skipped.
     */
    private String sectionCount() {
        if (tab.equals("My shifts") || offline) return "";
        if (tab.equals("Knowledgebase")) {
            int count = library.length();
            return count == 0 ? "" : count + (count == 1 ? " document" : " documents");
        }
        boolean bulletins = tab.equals("Bulletins");
        int awaiting = 0, total = 0;
        for (int index = 0; index < notices.length(); index++) {
            JSONObject notice = notices.optJSONObject(index);
            if (notice == null || bulletins != "bulletin".equals(notice.optString("kind"))) continue;
            total++;
            if (bulletins && notice.isNull("signedAt") && !notice.optBoolean("closed")) awaiting++;
        }
        if (awaiting > 0) return awaiting + " awaiting your signature";
        return total == 0 ? "" : total + " " + (bulletins ? total == 1 ? "bulletin" : "bulletins"
                : total == 1 ? "message" : "messages");
    }

    private void cancelDayRead() {
        DriverApi.DayRead active = readingDay;
        // The field is cleared before cancelling so nothing triggered by the cancel sees the old
        // read. Cancellation work goes to closingReads.
        readingDay = null;
        if (active != null) active.cancel(closingReads);
    }

    private void bindBadges() {
        if (navigation == null || driver.isEmpty() || liveDevice.isEmpty()) return;
        // A new badge store is made when the driver, device or generation changes. Clearing
        // syncingBadges makes the old store's in-flight sync finish as stale.
        if (badges == null || !badges.owner.equals(driver) || !badges.device.equals(liveDevice)
                || badgeGeneration != generation) {
            badges = new DriverBadges(phone, driver, liveDevice);
            badgeGeneration = generation;
            syncingBadges = null;
            badgesAgain = false;
            // The refresh is posted rather than called directly.
            main.post(this::refreshBadges);
        }
        paintBadges();
    }

    private void paintBadges() {
        // At most one expiry repaint is pending; any earlier one is dropped first.
        main.removeCallbacks(expiryBadge);
        DriverBadges current = badges;
        if (navigation == null || current == null || !current.owner.equals(driver)
                || !current.device.equals(liveDevice)) return;
        navigation.badges(current.count("bulletins"), current.count("messages"),
                current.count("knowledge"), current.count("shifts"));
        messageRows.forEach((id, row) -> row.setUnread(current.unreadMessage(id)));
        if (shiftTabs != null) DriverExtraShifts.availableCount(shiftTabs, current.available());
        long delay = current.nextExpiryDelay();
        // Long.MAX_VALUE means nothing expires. The extra millisecond makes the repaint fire after
        // the expiry moment; a delay of 2000 posts at 2001 ms. Repaints are scheduled only while
        // in the foreground.
        if (foreground && delay != Long.MAX_VALUE)
            main.postDelayed(expiryBadge, delay + 1);
    }

    private DriverBadges syncingBadges;
    private void refreshBadges() {
        DriverBadges current = badges;
        if (!foreground || navigation == null || offline || token.isEmpty()
                || current == null || !current.owner.equals(driver)
                || !current.device.equals(liveDevice)) return;
        // Only one sync runs per store. A request during a sync is remembered and run once after
        // it ends.
        if (syncingBadges == current) {
            badgesAgain = true;
            return;
        }
        syncingBadges = current;
        String authority = token;
        int revision = generation;
        jobOn(badgeWork, () -> {
            // The sync keeps going only while the app is in the foreground, this store is still
            // current and the generation is unchanged.
            current.sync(api, authority, () -> foreground
                    && badges == current && revision == generation);
            return true;
        }, ignored -> badgeCheckFinished(current), ignored -> badgeCheckFinished(current));
    }

    private void badgeCheckFinished(DriverBadges checked) {
        // Completions from a replaced store are ignored.
        if (syncingBadges != checked) return;
        syncingBadges = null;
        paintBadges();
        if (badgesAgain) {
            badgesAgain = false;
            refreshBadges();
        }
    }

    private void seenBadge(String owner, Collection<String> identifiers) {
        DriverBadges current = badges;
        if (current != null && current.owner.equals(driver)
                && current.device.equals(liveDevice)
                && current.seen(owner, identifiers)) {
            paintBadges();
            refreshBadges();
        }
    }

}
