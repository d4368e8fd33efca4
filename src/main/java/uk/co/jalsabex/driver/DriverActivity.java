/*
 * Runs the whole driver app in one activity by rebuilding its content for each screen. Startup
 * waits for an update-policy check, then signs the driver in by password, offline password,
 * biometric unlock or a stored renewal verifier. Every driver screen passes through ensureGps and
 * ensureContacts before it is built. begin() tears down the previous screen's state and builds the
 * next one, and home() fills in the selected tab. Background work runs on several executors
 * through jobOn, which drops results once the generation counter has moved on. sync(), network
 * callbacks, broadcasts and a 60-second refresh loop keep the lists, shifts and badges current.
 */
package uk.co.jalsabex.driver;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.print.PrintManager;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DriverActivity extends FragmentActivity {
    /**
     * Compared with differences of SystemClock.elapsedRealtime, so changing the phone's wall clock
     * neither shortens nor lengthens the wait between non-forced policy checks.
     */
    private static final long POLICY_CHECK_INTERVAL = 300_000L;
    /**
     * Request codes. The two GPS codes go to requestPermissions and come back in
     * onRequestPermissionsResult. SAVE_SIGNED_PDF tags the create-document picker started by
     * chooseSignedDestination and is matched in onActivityResult.
     */
    private static final int GPS_FOREGROUND = 44;
    private static final int GPS_BACKGROUND = 45;
    private static final int SAVE_SIGNED_PDF = 42;
    /**
     * ARGB colours used across the screens: INK for main text, RED for focused field borders and
     * awaiting-signature rows, GREY for secondary text, and LINE for borders and divider rules.
     */
    private static final int INK = 0xff1c2025, RED = 0xffaf112c, GREY = 0xff505964, LINE = 0xffd7dbe1;
    /**
     * Formats an Instant in ISO-8601 UTC with exactly three fractional digits, so every
     * bulletin-open timestamp has millisecond precision and the same length.
     */
    private static final DateTimeFormatter READ_CLOCK = new DateTimeFormatterBuilder()
            .appendInstant(3).toFormatter();
    /**
     * Static, so every instance of this activity in the process shares it. Keyed by device id, it
     * holds an extra-shift response from putIfAbsent until the request ends. A recreated activity
     * can still see the pending response through pendingExtra, and a second concurrent response
     * for the same device is refused with a 409.
     */
    private static final ConcurrentMap<String, ExtraDecision> extraWrites = new ConcurrentHashMap<>();
    private AttendanceDraftStore attendanceDrafts;
    /**
     * attendanceForm is the form on screen. pickerForm is the form that launched the document
     * picker and stays set until clearAttendancePicker runs; while it is set, chooseAttendanceFile
     * will not open a second picker.
     */
    private AttendanceForm attendanceForm, pickerForm;
    /**
     * Volatile because the keep-going predicate handed to DriverBadges.sync reads it on the
     * badgeWork thread.
     */
    private volatile DriverBadges badges;
    /**
     * The DriverBadges instance whose sync is running. A refreshBadges call for the same instance
     * during that sync sets badgesAgain, and badgeCheckFinished then runs exactly one more pass.
     */
    private DriverBadges syncingBadges;
    /**
     * Per-activity flags used as guards. policyInFlight and registrationQueued allow one
     * background run at a time, and the matching *Again flags ask for one repeat. leavingForUpdate
     * stops all further UI once the update screen has been started. bootstrapped turns true when
     * the driver UI first starts.
     */
    private boolean badgesAgain, bootstrapped, enrollingGps, extraAgain, extraReady, extraSelected,
            gpsStarted, leavingForUpdate, pickerOpen, policyInFlight, promptOnLaunch, readAgain,
            readingDraftFile, recordedPage, registrationAgain, registrationQueued, sendingReads,
            startupChecked, writingSignedPdf;
    /**
     * True between onPostResume and onPause. Volatile because background predicates in
     * refreshBadges read it off the main thread.
     */
    private volatile boolean foreground;
    /**
     * Cancellation handles for the in-flight bulletin download, extra-shift listing and month or
     * day read. Each is cleared before cancel(closingReads) is called, so callbacks that compare
     * the field with their own handle see a mismatch and return.
     */
    private DriverApi.DayRead bulletinRead, extraRead, readingDay;
    /**
     * clockDestinationExpiry is an epoch-millisecond expiry for a clock-reminder destination, and
     * 0 means an extra-shift offer. monthCheckedAt is the elapsedRealtime of the last month load.
     * searchRequest increases with each knowledge search so only the newest result is shown.
     */
    private long clockDestinationExpiry, monthCheckedAt, searchRequest;
    /**
     * clockEditDay is set only on the clock-edit screen, and onBackPressed uses it to return to
     * that day. liveMonth is the last month loaded online. openDay is the day shown on the day or
     * attendance screen.
     */
    private JSONObject clockEditDay, liveMonth, openDay;
    private DriverClockEditor clockEditor;
    /**
     * pageNumber is zero-based and zoom is 1 or 2. restoredPage and restoredZoom carry the page
     * and zoom across recreation until a bulletin is shown. draftFileRead is a serial number that
     * lets readDraftFile ignore superseded reads.
     */
    private int clockSequence, draftFileRead, pageNumber, pdfCount, restoredPage, zoom;
    private DriverShiftClock.State clockState;
    private DriverContactForm contacts;
    private LocalDate dayShownOn;
    private DriverExtraShifts.Listing extraData;
    /**
     * extraDecision is this activity's in-flight accept or ignore. extraUnconfirmed is a response
     * whose outcome is unknown; the next successful listing in loadExtraShifts settles it and then
     * clears it.
     */
    private ExtraDecision extraDecision, extraUnconfirmed;
    private DriverExtraShifts extraPanel;
    /**
     * Volatile because deliverBulletinReads compares it on the readDelivery thread to stop sending
     * once a newer inbox or session replaces it.
     */
    private volatile ReadInbox liveReadInbox;
    private Spinner loginPicker;
    private DriverControls.Navigation navigation;
    private ImageButton nextPage, previousPage;
    private LinearLayout page, root, shiftTabs, signatureForm, signatureHost;
    private TextView pageLabel, reconnectToSign, status;
    private ImageView paper;
    private DriverPdfPages pdf;
    /**
     * pdfBack is the back action of the standalone PDF screen. unregisterBack removes the platform
     * back callback added by updateSystemBack and is null while none is registered.
     */
    private Runnable pdfBack, unregisterBack;
    private Consumer<Exception> pdfError;
    private Consumer<Integer> pdfReady;
    private PhoneState phone;
    private DriverShiftClock readingClock, shiftClock;
    /**
     * requestedSave is the signed bulletin version a save picker was opened for.
     * submittingSignature is the version whose signature upload is in flight, and it also disables
     * the submit button.
     */
    private BulletinVersion requestedSave, submittingSignature;
    /**
     * A bulletin to reopen after recreation, read by restoreBulletinState and used once by
     * resumeBulletin.
     */
    private BulletinRef restoreBulletin;
    private Uri returnedSave;
    private Button rosterRetry, signatureSubmit;
    private ScrollView scroll;
    /**
     * Volatile because the rota job reads it on a rotaReads thread to skip a request that a newer
     * loadShifts call has replaced.
     */
    private volatile int shiftRequest;
    private DriverShifts shifts;
    /**
     * A clock action whose save failed without a definite server answer. The next shift-clock read
     * decides whether it was recorded.
     */
    private DriverShiftClock.Action unconfirmedClock;
    /**
     * Volatile because the save and print jobs compare it on other threads to stop writing once a
     * different bulletin is shown.
     */
    private volatile Presented visibleBulletin;
    /**
     * worker runs job() calls one at a time. The other executors keep each kind of work in its own
     * queue, so a slow bulletin download on bulletinWork does not delay sign-in, rota reads or
     * badge syncs.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ExecutorService updateCheck = Executors.newSingleThreadExecutor();
    private final ExecutorService registrationWork = Executors.newSingleThreadExecutor();
    /**
     * elapsedRealtime of the last policy check that was started. -1 means no recent check, so the
     * next non-forced call runs at once.
     */
    private long lastPolicyCheck = -1;
    private final ExecutorService interactiveWork = Executors.newFixedThreadPool(2);
    private final ExecutorService bulletinWork = Executors.newFixedThreadPool(2);
    /** Writes bulletin opens to the local journal one at a time. */
    private final ExecutorService readJournal = Executors.newSingleThreadExecutor();
    /** Sends pending bulletin reads to the server one at a time. */
    private final ExecutorService readDelivery = Executors.newSingleThreadExecutor();
    private final ExecutorService badgeWork = Executors.newSingleThreadExecutor();
    /**
     * The generation the current badges were built for. Starting at -1 means the first bindBadges
     * always creates a DriverBadges.
     */
    private int badgeGeneration = -1;
    /**
     * The "id/version" part of an open knowledge PDF's path. It is empty on every other screen, so
     * onDraw marks no knowledge badge as seen there.
     */
    private String knowledgeBadgeKey = "";
    /**
     * Message rows on the current list, keyed by message id, so paintBadges can update unread dots
     * without rebuilding the list. begin clears it with each screen.
     */
    private final Map<String, MessageRow> messageRows = new HashMap<>();
    private int restoredZoom = 1;
    private final ExecutorService rotaReads = Executors.newFixedThreadPool(2);
    private final ExecutorService closingReads = Executors.newSingleThreadExecutor();
    /**
     * Day observations keyed by "yyyy-MM-dd" date. rememberMonth fills it from month reads, and
     * refreshDay and sendAttendance add individual days.
     */
    private final Map<String, DayObservation> liveDays = new HashMap<>();
    /**
     * Device id of the current online registration. Empty when signed out, which makes badge, read
     * and shift callbacks for an older session mismatch.
     */
    private String liveDevice = "";
    DriverApi api = new DriverApi();
    /**
     * Parallel lists backing the driver spinner. Index 0 is always the placeholder with an empty
     * id, so position 0 means no driver is chosen.
     */
    private final List<String> pickerIds = new ArrayList<>();
    private final List<String> pickerNames = new ArrayList<>();
    private String clockFeedback = "";
    /**
     * Equal to generation while a clock write is in flight, and -1 when none is. Because lock and
     * gpsGate increase generation, a write started in an older session no longer blocks new
     * writes.
     */
    private int clockWriteGeneration = -1;
    private String attendanceDraftId = "";
    private String restoreAttendanceId = "";
    /**
     * Identify the draft and the single launch of the document picker. The ticket is a fresh UUID
     * per launch and is also stored in the draft, so only the matching result is accepted.
     */
    private String attendancePickerId = "", attendancePickerTicket = "";
    private boolean attendanceAvailable = true;
    private String extraDestination = "";
    private String extraOwner = "";
    private String extraDevice = "";
    private String extraFeedback = "";
    private String extraReadStatus = "";
    /**
     * Re-entry for the extra-shift polling loop. nextExtraCheck schedules it, and begin, onStop
     * and detachExtraPanel remove it.
     */
    private final Runnable pollExtra = this::loadExtraShifts;
    /**
     * shiftMonth is a "yyyy-MM" month and selectedShiftDate a "yyyy-MM-dd" date. Both survive
     * screen rebuilds so the shifts view reopens where the driver left it.
     */
    private String shiftMonth = "", selectedShiftDate = "";
    private JSONArray roster = new JSONArray(), notices = new JSONArray(), library = new JSONArray();
    /**
     * tab is the selected bottom-navigation label, and screen is the name passed to the last begin
     * call. Many handlers branch on these exact strings.
     */
    private String token = "", driver = "", name = "", pending = "", tab = "Bulletins",
            screen = "login", query = "";
    /**
     * resumed is true between onStart and onStop despite its name. inFlight blocks overlapping
     * sign-in, biometric and signature actions.
     */
    private boolean offline, inFlight, syncing, resumed;
    /**
     * A quiet rota refresh posted by scheduleRotaRefresh. It reads shifts at run time, so a poll
     * that fires after the view was replaced uses the current view or does nothing.
     */
    private final Runnable pollShifts = () -> {
        DriverShifts shifts = this.shifts;
        if (shifts != null && resumed && !offline) loadShifts(shifts.month(), true);
    };
    /**
     * sessionRenewal is the verifier used to renew access, and empty means renewal is impossible
     * and lock is the fallback. viewedFile is noticeState of the open notice, compared after each
     * sync to detect changes.
     */
    private String sessionRenewal = "", openNotice = "", openFileKey = "", viewedFile = "";
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Repaints badges when the next badge expiry passes. paintBadges schedules it and onPause
     * removes it.
     */
    private final Runnable expiryBadge = this::paintBadges;
    /**
     * A 60-second refresh loop started in onStart. It reposts itself only while resumed, and
     * onStop also removes it, so it stops once the activity is no longer started.
     */
    private final Runnable refreshInbox = new Runnable() { public void run() {
        if (resumed) checkUpdate(false);
        if (resumed) retryRegistrations();
        if (resumed && driverUiReady()) {
            if (offline) reconnect();
            else if (!token.isEmpty()) {
                sync();
                refreshShiftClock();
                refreshAttendanceDate();
            }
        }
        if (resumed) main.postDelayed(this, 60_000);
    } };
    /**
     * Registered in onStart and unregistered in onStop. Both callbacks post to the main thread
     * before touching UI state.
     */
    private final ConnectivityManager.NetworkCallback networkChange = new ConnectivityManager.NetworkCallback() {
        @Override public void onAvailable(Network network) {
            main.post(() -> {
                if (resumed) checkUpdate(false);
                if (resumed) retryRegistrations();
                if (!driverUiReady()) return;
                if (resumed && offline) reconnect();
                else if (resumed && extraPanel != null) loadExtraShifts();
                else if (resumed && screen.equals("waiting") && !inFlight) restore(phone.profile(), sessionRenewal);
                if (resumed) refreshBadges();
            });
        }

        // Drops to offline only when no active network remains, so losing one network while
        // another is still active leaves the session online.
        @Override public void onLost(Network network) {
            main.post(() -> {
                if (!driverUiReady() || !resumed || driver.isEmpty() || offline || inFlight) return;
                ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
                if (connectivity.getActiveNetwork() == null) showOffline();
            });
        }
    };
    /**
     * Registered as not exported in onStart. The update-policy action is handled before
     * driverUiReady because it must work before sign-in.
     */
    private final BroadcastReceiver received = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if ("uk.co.jalsabex.driver.UPDATE_POLICY".equals(intent.getAction())) {
                if (enforceUpdate()) return;
                checkUpdate(true);
                return;
            }
            if (!driverUiReady()) return;
            if ("uk.co.jalsabex.driver.GPS_CHANGED".equals(intent.getAction())
                    || LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
                // Clearing gpsStarted makes ensureGps start the location service again if the new
                // location state allows it.
                gpsStarted = false;
                checkTracking();
                return;
            }
            // Broadcasts with offerDevice concern extra shifts or clock reminders. They are
            // ignored unless the activity is started and the device matches the live registration.
            if (intent.hasExtra("offerDevice")) {
                if (!resumed || !liveDevice.equals(
                        intent.getStringExtra("offerDevice"))) return;
                if (intent.hasExtra("clockReminderExpiresAt")) refreshShiftClock();
                else {
                    if (extraPanel != null) loadExtraShifts();
                    refreshBadges();
                }
            } else if (resumed && !token.isEmpty()) sync();
        }
    };
    /** Checked by background callbacks to drop results meant for an older session or view. */
    private volatile int generation, viewRevision;
    /**
     * elapsedRealtime set in onStop. onStart uses a non-zero value to tell a return from the
     * background apart from a first start, then resets it to 0.
     */
    private long leftAt;
    /**
     * Zero-based page of the bitmap on screen, or -1 while a render is pending or no PDF is open.
     * The seen and opened checks require page 0.
     */
    private int renderedPage = -1;

    /**
     * Sets up storage, reads the saved destination and draft keys, configures the window and then
     * starts the update-policy gate. The driver UI itself starts later, from checkUpdate or
     * onStart.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        DriverPdfPages.discardInterruptedFile(this);
        phone = new PhoneState(this, api);
        attendanceDrafts = new AttendanceDraftStore(this, phone);
        // These keys are written by onSaveInstanceState. Missing keys fall back to "" or 0, which
        // mean "nothing to restore".
        if (state != null) {
            extraDestination = state.getString("offerDevice", "");
            clockDestinationExpiry = state.getLong("clockReminderExpiresAt");
            restoreAttendanceId = state.getString("attendanceDraft", "");
            attendancePickerId = state.getString("attendancePicker", "");
            attendancePickerTicket = state.getString("attendancePickerTicket", "");
        }
        // Starts with no access token; one is installed only by useRegistration.
        api.clearAccess();
        // Records the required-update state first, ignoring failures, then on the main thread
        // either leaves for the update screen or forces a fresh policy check.
        api.onUpdateRequired(required -> { try { DriverUpdates.remember(
                getApplicationContext(), required);
        } catch (Exception ignored) {} main.post(() -> { if (enforceUpdate()) return;
                    checkUpdate(true);
                }); });
        DriverMessaging.channel(this);
        // Draws edge to edge. The root insets listener added in begin pads the content away from
        // system bars, cutouts and the keyboard.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        // The notice id from a notification launch. It is stored as "" rather than null so later
        // isEmpty and equals checks work.
        pending = getIntent().getStringExtra("notice");
        if (pending == null) pending = "";
        String action = getIntent().getAction();
        // Only extra-shift and shift-clock intents carrying offerDevice set a destination. A
        // notice launch clears any destination, so the notice takes priority.
        if (("uk.co.jalsabex.driver.EXTRA_SHIFTS".equals(action)
                || "uk.co.jalsabex.driver.SHIFT_CLOCK".equals(action))
                && getIntent().hasExtra("offerDevice")) {
            readExtraDestination(getIntent());
        }
        else if (!pending.isEmpty()) {
            extraDestination = "";
        }
        // The saved bulletin is restored before the policy check so resumeBulletin can reopen it
        // once sync has loaded the notices.
        restoreBulletinState(state);
        // With an update already known to be required, only the checking screen is shown here. The
        // onStart that follows sets resumed, and its enforceUpdate call then leaves for the update
        // screen.
        if (DriverUpdates.required(this)) startupPolicyScreen(true);
        else checkUpdate(true);
    }

    /**
     * Shows the "updateCheck" screen. With checking false it also offers a retry. When a device is
     * stored, Sign out clears phone state and redraws this screen with the current in-flight
     * status.
     */
    private void startupPolicyScreen(boolean checking) {
        begin("updateCheck", true);
        heading(checking ? "Checking for updates…" : "Connect to check for updates");
        if (!checking) {
            page.addView(text("Connect this phone to AutoTonk to check which version is required.",
                    17, INK, false));
            addButton(page, "Check again", R.drawable.driver_refresh, true,
                    () -> checkUpdate(true));
        }
        if (!phone.profile().optString("device").isEmpty()) {
            addButton(page, "Sign out", R.drawable.driver_exit, false, () -> {
                phone.clear();
                retryRegistrations();
                startupPolicyScreen(policyInFlight);
            });
        }
    }

    /**
     * Runs the update-policy check on updateCheck and, before bootstrap, decides whether the
     * driver UI may start. now=true bypasses the throttle but not policyInFlight, so at most one
     * check runs at a time.
     */
    private void checkUpdate(boolean now) {
        if (policyInFlight || leavingForUpdate || isFinishing() || isDestroyed()) return;
        long current = SystemClock.elapsedRealtime();
        long last = lastPolicyCheck;
        // Non-forced checks run at most once per POLICY_CHECK_INTERVAL (300,000 ms, i.e. 5
        // minutes). A negative timestamp means no check counts as recent.
        if (!now && last >= 0 && current - last < POLICY_CHECK_INTERVAL) return;
        // Set before the background run so calls from broadcasts, network changes or resumes
        // return early until the result is posted.
        policyInFlight = true;
        if (!bootstrapped) startupPolicyScreen(true);
        // Stamped when the check starts. If the check fails, the result handler resets it to -1 so
        // the next call retries without waiting.
        lastPolicyCheck = current;
        updateCheck.execute(() -> {
            boolean checked = true;
            try {
                DriverUpdates.check(getApplicationContext(), api.origin);
            } catch (Exception ignored) {
                checked = false;
            }
            boolean done = checked;
            main.post(() -> {
                policyInFlight = false;
                if (!done) lastPolicyCheck = -1;
                // Startup may proceed if this check succeeded or if an earlier check ever did,
                // which lets a phone that is offline now still reach the sign-in screen.
                startupChecked = done || DriverUpdates.checkedBefore(this);
                if (isDestroyed() || isFinishing() || !resumed) return;
                if (enforceUpdate()) return;
                // Once bootstrapped, later checks matter only through enforceUpdate.
                if (bootstrapped) return;
                if (startupChecked) startDriverUi();
                else startupPolicyScreen(false);
            });
        });
    }

    /**
     * Returns true when the caller must stop, either because an update is required or because the
     * activity is finishing. If the activity is not started, it returns true but defers leaving
     * until a later call while resumed.
     */
    private boolean enforceUpdate() {
        if (leavingForUpdate || isFinishing() || isDestroyed()) return true;
        if (!DriverUpdates.required(this)) return false;
        if (!resumed) return true;
        leavingForUpdate = true;
        if (contacts != null) contacts.discard();
        // Increasing generation makes every pending jobOn result stale before the update screen
        // replaces this task.
        generation++;
        cancelDayRead();
        cancelBulletinRead();
        api.clearAccess();
        View placeholder = new View(this);
        placeholder.setBackgroundColor(Color.WHITE);
        // A blank view replaces the current screen so no driver data stays visible while the
        // update activity starts.
        setContentView(placeholder);
        startActivity(new Intent(this, DriverUpdateActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
        return true;
    }

    /**
     * Besides checking readiness, this can leave for the update screen as a side effect through
     * enforceUpdate.
     */
    private boolean driverUiReady() { return !enforceUpdate() && bootstrapped; }

    /**
     * Marks the UI as started and picks the first screen. A silent restore is used only when a
     * device, driver and renewal verifier are stored and no biometric step is required or pending.
     * Otherwise the login screen is shown, and a stored biometric registration sets promptOnLaunch
     * for foregroundDriver.
     */
    private void startDriverUi() {
        bootstrapped = true;
        JSONObject saved = phone.profile();
        if (!saved.optString("device").isEmpty() && !saved.optString("driver").isEmpty()
                && !phone.hasBiometric() && !saved.optBoolean("biometricRequired")
                && !saved.optBoolean("biometricPending")
                && !saved.optString("renewal").isEmpty()) {
            begin("restore", true);
            heading("Signing you in…");
            restore(saved, saved.optString("renewal"));
        } else {
            loginScreen();
            if (saved.optBoolean("biometricPending")) message(
                    "Biometric setup was interrupted. Sign in with your password to continue.");
            loadRoster();
            promptOnLaunch = saved.has("driver") && saved.has("device") && phone.hasBiometric();
        }
        // If the activity already passed onPostResume, run the foreground refresh now, because
        // that callback will not run again for this resume.
        if (foreground) foregroundDriver();
    }

    /**
     * Handles a notification tap while the activity exists. The intent is stored and its
     * destination read before the readiness check, so the destination is still available once the
     * UI starts.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent); pending = intent.getStringExtra("notice"); if (pending == null) pending = "";
        readExtraDestination(intent);
        if (!driverUiReady()) return;
        if ("uk.co.jalsabex.driver.OPEN_LOCATION".equals(intent.getAction())) { checkTracking(); return; }
        // During "setup" the biometric dialog is open, so a destination waits for afterLogin to
        // open it.
        if (!screen.equals("setup") && openExtraDestination()) return;
        // While offline the notice is opened from the cached lists right away; when online, the
        // sync below opens it after refreshing.
        if (!driver.isEmpty() && !pending.isEmpty() && offline && ensureGps() && ensureContacts())
            openPendingNotice(false);
        if (!token.isEmpty()) sync();
    }

    /**
     * Reads a notification destination into extraDestination, accepting it only if it matches the
     * stored device. Both fields are reset first, so any other intent clears an older destination.
     */
    private void readExtraDestination(Intent intent) {
        extraDestination = ""; clockDestinationExpiry = 0;
        boolean clock = "uk.co.jalsabex.driver.SHIFT_CLOCK".equals(intent.getAction());
        if (!clock && !"uk.co.jalsabex.driver.EXTRA_SHIFTS".equals(intent.getAction())) return;
        // Clock reminders only lead anywhere until they expire.
        if (clock && (clockDestinationExpiry = intent.getLongExtra(
                "clockReminderExpiresAt", 0)) <= System.currentTimeMillis()) return;
        String destination = intent.getStringExtra("offerDevice");
        if (destination != null && !destination.isEmpty()
                && destination.equals(phone.profile().optString("device"))) extraDestination = destination;
    }

    /**
     * Opens My shifts for a pending destination. It returns true when it handled navigation,
     * including when a GPS or contacts gate took over the screen, and false when there is nothing
     * to open. An expired clock reminder or a device or driver mismatch discards the destination.
     */
    private boolean openExtraDestination() {
        if (extraDestination.isEmpty() || driver.isEmpty()) return false;
        JSONObject profile = phone.profile();
        if ((clockDestinationExpiry == 0 || clockDestinationExpiry > System.currentTimeMillis())
                && extraDestination.equals(profile.optString("device"))
                && driver.equals(profile.optString("driver"))) {
            if (!ensureGps() || !ensureContacts()) return true;
            extraDestination = ""; getIntent().removeExtra("offerDevice"); restoreBulletin = null;
            // clockDestinationExpiry 0 marks an extra-shift offer, which selects the Extra shifts
            // tab; a clock reminder shows the shift list with its clock.
            pending = ""; tab = "My shifts"; extraSelected = clockDestinationExpiry == 0;
            clockDestinationExpiry = 0; home();
            return true;
        }
        extraDestination = "";
        return false;
    }

    /**
     * If the notice is not found and dropWhenMissing is false, pending is kept so a later call can
     * open it. If dropWhenMissing is true, pending is dropped even when nothing is found.
     */
    private boolean openPendingNotice(boolean dropWhenMissing) {
        if (pending.isEmpty()) return false;
        JSONObject found = findNotice(pending);
        if (found == null && !dropWhenMissing) return false;
        // Removing the extra keeps a recreated activity, which sees the same intent, from opening
        // the notice again.
        pending = ""; getIntent().removeExtra("notice");
        if (found == null) return false;
        notice(found);
        return true;
    }

  /**
   * A Callable-like unit of background work for jobOn. It may throw any Exception, and the
   * exception is routed to the failure callback.
   */
  interface Job<T> {
    T run() throws Exception;
  }

  /**
   * onStart registers the network callback and receiver that onStop unregisters. It then either
   * refreshes a returning session or continues the startup sequence.
   */
  @Override
  protected void onStart() {
    super.onStart();
    resumed = true;
    retryRegistrations();
    getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(networkChange);
    IntentFilter filter = new IntentFilter("uk.co.jalsabex.driver.INBOX_CHANGED");
    filter.addAction("uk.co.jalsabex.driver.UPDATE_POLICY");
    filter.addAction("uk.co.jalsabex.driver.GPS_CHANGED");
    filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
    ContextCompat.registerReceiver(this, received, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    // The first periodic refresh comes after 60 s; refreshInbox then reposts itself.
    main.postDelayed(refreshInbox, 60000L);
    if (enforceUpdate()) return;
    if (bootstrapped) {
      gpsStarted = false;
      checkTracking();

      // Returning from the background with a stale verification: without a renewal verifier the
      // session locks, otherwise it is verified again before showing data.
      if (leftAt > 0
          && !driver.isEmpty()
          && !inFlight
          && !PhoneState.recentlyVerified(phone.profile())) {
        if (sessionRenewal.isEmpty()) lock();
        else {
          begin("restore", true);
          heading("Verifying your sign-in…");
          restore(phone.profile(), sessionRenewal);
        }
      } else if (leftAt > 0 && !driver.isEmpty() && !inFlight) {
        // Returning from the background: reconnect when offline, otherwise refresh.
        if (offline) reconnect();
        else {
          sync();
          registerPhone();
          DriverShifts shifts = this.shifts;
          if (shifts != null) loadShifts(shifts.month(), true);
          if (extraPanel != null) loadExtraShifts();
        }
      }
      // Reset so a later start without an intervening onStop is not treated as a return.
      leftAt = 0;
    } else if (startupChecked) {
      startDriverUi();
    } else if (!policyInFlight) checkUpdate(true);
  }

  /**
   * Sets foreground before the checks, because paintBadges and refreshBadges need it to schedule
   * repaints and syncs.
   */
  @Override
  protected void onPostResume() {
    super.onPostResume();
    foreground = true;
    if (enforceUpdate()) return;
    // Each resume forces a policy check once the UI is up; policyInFlight still prevents
    // overlapping checks.
    if (bootstrapped) checkUpdate(true);
    if (driverUiReady()) foregroundDriver();
  }

  /** Refreshes the driver screens when the activity comes back to the foreground. */
  private void foregroundDriver() {
    checkTracking();
    refreshShiftClock();
    refreshAttendanceDate();
    ImageView paper = this.paper;
    if (paper != null) paper.invalidate();
    paintBadges();
    // An online open day with no month loaded, no read running and no observation for its date is
    // re-read now.
    if (!offline
        && !token.isEmpty()
        && openDay != null
        && liveMonth == null
        && readingDay == null
        && !liveDays.containsKey(openDay.optString("date"))) {
      // The open day has no live observation yet: retry it.
      if (attendanceForm != null) verifyOpenForm();
      else openShiftDay(openDay);
    }
    refreshBadges();
    visibleBadgeContent();
    // The launch biometric prompt is offered once per startDriverUi, and only if the login screen
    // is still showing and nothing is in flight.
    if (promptOnLaunch) {
      promptOnLaunch = false;
      if (screen.equals("login") && !inFlight) biometric(null);
    }
  }

  /** Stops the pending badge expiry repaint while the activity is not in the foreground. */
  @Override
  protected void onPause() {
    foreground = false;
    main.removeCallbacks(expiryBadge);
    super.onPause();
  }

  /**
   * Regaining focus can follow a permission or settings dialog, so tracking is rechecked when
   * location is no longer usable.
   */
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Recheck tracking when GPS permission or location is missing on regaining focus.
    if (hasFocus
        && driverUiReady()
        && !driver.isEmpty()
        && !screen.equals("gps")
        && (!DriverGpsService.permissions(this) || !DriverGpsService.enabled(this))) {
      checkTracking();
    }
    if (hasFocus) {
      // Invalidating the page image re-runs its onDraw checks, which need window focus before a
      // page counts as seen or opened.
      ImageView paper = this.paper;
      if (paper != null) paper.invalidate();
    }
    if (hasFocus) {
      visibleBadgeContent();
    }
  }

  @Override
  protected void onStop() {
    // The draft is saved before resumed is cleared and before anything else changes, while the
    // form and its ids are still in place.
    checkpointAttendance();
    // Clearing resumed stops refreshInbox and the polls from rescheduling themselves.
    resumed = false;
    leftAt = SystemClock.elapsedRealtime();
    main.removeCallbacks(refreshInbox);
    main.removeCallbacks(pollShifts);
    main.removeCallbacks(pollExtra);
    getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkChange);
    unregisterReceiver(received);
    super.onStop();
  }

  /**
   * Tears down everything this instance owns. generation is increased first so late results are
   * dropped.
   */
  @Override
  protected void onDestroy() {
    Runnable unregisterBack = this.unregisterBack;
    if (unregisterBack != null) unregisterBack.run();
    detachExtraPanel();
    DriverContactForm contacts = this.contacts;
    if (contacts != null) contacts.discard();
    generation++;
    liveReadInbox = null;
    cancelDayRead();

    cancelBulletinRead();
    visibleBulletin = null;
    api.clearAccess();
    sessionRenewal = "";
    closePdf();
    worker.shutdownNow();
    // registrationWork, readJournal and closingReads use shutdown, so queued registration retries,
    // journal writes and read cancellations still finish. The other executors use shutdownNow and
    // interrupt their work.
    registrationWork.shutdown();
    updateCheck.shutdownNow();
    api.onUpdateRequired(null);
    interactiveWork.shutdownNow();
    bulletinWork.shutdownNow();
    readJournal.shutdown();
    readDelivery.shutdownNow();
    badgeWork.shutdownNow();
    rotaReads.shutdownNow();
    closingReads.shutdown();
    super.onDestroy();
  }

  /**
   * Converts dp to pixels for this display. With density 2.75, 16 dp becomes 44 px.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private LinearLayout column() {
    LinearLayout column = new LinearLayout(this);
    column.setOrientation(LinearLayout.VERTICAL);
    return column;
  }

  private TextView text(String value, int sizeSp, int color, boolean bold) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(sizeSp);
    view.setTextColor(color);
    if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    view.setIncludeFontPadding(false);
    return view;
  }

  private void space(LinearLayout layout, int height) {
    // Adds a spacer 1 px wide and the given dp high.
    layout.addView(new View(this), 1, dp(height));
  }

  /**
   * Adds a full-width action button with 10 dp of space above it and returns it, so callers can
   * keep a reference.
   */
  private Button addButton(LinearLayout layout, String label, int icon, boolean primary, Runnable work) {
    space(layout, 10);
    Button button = DriverControls.action(this, label, icon, primary, work);
    layout.addView(button, MATCH_PARENT, WRAP_CONTENT);
    return button;
  }

  /**
   * Tears down the previous screen's state and builds a fresh root for the named screen.
   * largeHeader gives the larger, centred header.
   */
  private void begin(String name, boolean largeHeader) {
    // Removing the extra-shift panel also stops its polling and cancels its listing read.
    detachExtraPanel();
    messageRows.clear();
    // Drop the previous screen's shift clock state before rebuilding.
    clockSequence++;
    readingClock = null;
    shiftClock = null;
    clockState = null;
    clockEditor = null;
    clockEditDay = null;
    unconfirmedClock = null;
    clockFeedback = "";
    dayShownOn = null;
    // Leaving an attendance form for an ordinary screen discards its draft and picker. Going to
    // one of the interruption screens listed below saves it and keeps its id in
    // restoreAttendanceId, so sync can reopen it later.
    if (attendanceForm != null) {
      if (!name.equals("gps") && !name.equals("restore") && !name.equals("waiting")
          && !name.equals("updateCheck") && !name.equals("profileSetup")) {
        attendanceDrafts.discard(driver, liveDevice, attendanceDraftId);
        if (!attendancePickerTicket.isEmpty()) clearAttendancePicker();
        restoreAttendanceId = "";
      } else {
        /* These screens keep the attendance draft so it can be restored afterwards. */
        checkpointAttendance();
        restoreAttendanceId = attendanceDraftId;
      }
      attendanceDraftId = "";
      readingDraftFile = false;
    }
    DriverContactForm contacts = this.contacts;
    if (contacts != null) contacts.discard();
    this.contacts = null;
    /* Screens with personal or form data are protected from screenshots and screen capture. */
    if (name.equals("profileSetup") || name.equals("settings") || name.equals("attendance")
        || name.equals("clockEdit") || name.equals("shiftDay")) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    } else {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
    cancelBulletinRead();
    visibleBulletin = null;
    recordedPage = false;
    knowledgeBadgeKey = "";
    // The day read survives only the step from a shift day to its attendance form, because the
    // form relies on that read to confirm the date.
    if (!name.equals("attendance") || !screen.equals("shiftDay")) cancelDayRead();
    // Increasing both counters makes search, PDF, bulletin and rota callbacks from the old screen
    // fail their equality checks.
    viewRevision++;
    shiftRequest++;
    shifts = null;
    attendanceForm = null;
    pickerForm = null;
    openDay = null;
    main.removeCallbacks(pollShifts);
    closePdf();
    screen = name;
    updateSystemBack(name);
    // These are the signed-in screens with bottom navigation. Any other screen drops the badge
    // state, and bindBadges rebuilds it later.
    boolean app = name.equals("home") || name.equals("search") || name.equals("notice") || name.equals("pdf")
        || name.equals("shiftDay") || name.equals("clockEdit") || name.equals("settings") || name.equals("attendance");
    if (!app) badges = null;
    openNotice = "";
    openFileKey = "";
    root = column();
    root.setBackgroundColor(Color.WHITE);
    navigation = null;
    shiftTabs = null;
    // Pads the root by the system bar, cutout and keyboard insets. Because the keyboard inset is
    // included, the content is lifted above the keyboard.
    ViewCompat.setOnApplyWindowInsetsListener(
        root,
        (view, insets) -> {
          int mask =
              WindowInsetsCompat.Type.systemBars()
                  | WindowInsetsCompat.Type.displayCutout()
                  | WindowInsetsCompat.Type.ime();
          Insets safe = insets.getInsets(mask);
          view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
          // Hide the bottom navigation while the keyboard is showing.
          DriverControls.Navigation navigation = this.navigation;
          if (navigation != null) {
            navigation.setVisibility(
                insets.isVisible(WindowInsetsCompat.Type.ime()) ? View.GONE : View.VISIBLE);
          }
          return insets;
        });
    setContentView(root);
    scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    page = column();
    // Example: at 360 dp wide, My shifts gets 10 dp padding because 360 < 372, and other screens
    // get 20 dp because 360 > 340.
    int screenWidthDp = getResources().getConfiguration().screenWidthDp;
    int pad;
    if (name.equals("home") && tab.equals("My shifts")) {
      pad = screenWidthDp < 372 ? 10 : 16;
    } else {
      pad = screenWidthDp > 340 ? 20 : 16;
    }
    page.setPadding(dp(pad), 0, dp(pad), dp(24));
    scroll.addView(page);
    LinearLayout header = new LinearLayout(this);
    header.setGravity(largeHeader ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
    header.setPadding(0, dp(largeHeader ? 27 : 12), 0, dp(largeHeader ? 22 : 12));
    page.addView(header, MATCH_PARENT, WRAP_CONTENT);
    LinearLayout brand = column();
    brand.setGravity(Gravity.CENTER);
    ImageView logo = new ImageView(this);
    logo.setImageResource(R.drawable.tkn);
    logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
    logo.setContentDescription("TKN");
    brand.addView(logo, dp(largeHeader ? 196 : 91), dp(largeHeader ? 57 : 27));
    TextView brandText = text("Tonkin Group", largeHeader ? 19 : 12, INK, true);
    brandText.setGravity(Gravity.CENTER);
    brand.addView(brandText, WRAP_CONTENT, WRAP_CONTENT);
    header.addView(brand, WRAP_CONTENT, WRAP_CONTENT);
    if (screen.equals("gps")) {
      LinearLayout.LayoutParams lightParams = new LinearLayout.LayoutParams(dp(14), dp(14));
      lightParams.setMarginStart(dp(12));
      header.addView(new DriverGpsLight(this, null), lightParams);
    }
    boolean identified = app || screen.equals("profileSetup");
    if (identified) {
      // On narrow screens the GPS light and the sign-out action move to their own row.
      boolean stacked = screenWidthDp < getResources().getConfiguration().fontScale * 265;
      if (stacked) {
        header.setOrientation(LinearLayout.VERTICAL);
        header.setGravity(Gravity.START);
        LinearLayout actionRow = new LinearLayout(this);
        actionRow.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(actionRow, MATCH_PARENT, WRAP_CONTENT);
        header = actionRow;
      }
      DriverGpsLight gpsLight = new DriverGpsLight(this, phone.gpsGrant());
      LinearLayout.LayoutParams gpsParams = new LinearLayout.LayoutParams(dp(14), dp(14));
      if (!stacked) gpsParams.setMarginStart(dp(12));
      header.addView(gpsLight, gpsParams);
      String desc = "Sign out · " + this.name;
      LinearLayout out =
          DriverControls.groupButton(
              this, desc, this::signOut);
      out.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
      out.setMinimumHeight(dp(48));
      /* The tooltip shows the full label when a long name is cut off. */
      out.setTooltipText(desc);
      out.setBackground(DriverControls.surface(this, DriverControls.WHITE, 0, 12, false));
      LinearLayout labels = column();
      labels.setGravity(Gravity.END);
      labels.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
      TextView identity = text(this.name, 14, INK, true);
      TextView signOutLabel = text("Sign out", 12, GREY, false);
      identity.setGravity(Gravity.END);
      signOutLabel.setGravity(Gravity.END);
      labels.addView(identity);
      labels.addView(signOutLabel);
      out.addView(labels, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
      ImageView exit = DriverControls.image(this, R.drawable.driver_exit, GREY, 19);
      LinearLayout.LayoutParams icon = new LinearLayout.LayoutParams(dp(19), dp(19));
      icon.setMarginStart(dp(8));
      out.addView(exit, icon);
      LinearLayout.LayoutParams outParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
      outParams.setMarginStart(dp(8));
      header.addView(out, outParams);
      View rule = new View(this);
      rule.setBackgroundColor(LINE);
      page.addView(rule, MATCH_PARENT, dp(1));
      space(page, 14);
    }
    status = text("", 14, GREY, false);
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    status.setPadding(dp(12), dp(9), dp(12), dp(9));
    status.setBackground(DriverControls.shape(this, DriverControls.SOFT, 0, 10, 0));
    status.setVisibility(View.GONE);
    LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    statusParams.setMargins(dp(pad), dp(4), dp(pad), dp(2));
    // Inserted at index 0 of the root, so the status banner sits above the scrolling page and
    // stays visible while the page scrolls.
    root.addView(status, 0, statusParams);
    if (app) {
      navigation =
          new DriverControls.Navigation(
              this,
              tab,
              selected -> {
                InputMethodManager input =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                input.hideSoftInputFromWindow(root.getWindowToken(), 0);
                tab = selected;
                query = "";
                home();
              });
      root.addView(navigation, MATCH_PARENT, WRAP_CONTENT);
      // bindBadges needs navigation to exist, so it runs after the bar is added.
      bindBadges();
      ViewCompat.requestApplyInsets(root);
    }
    // Later addButton and input calls on these screens go into the card, because page is replaced
    // by it.
    if (name.equals("login") || name.equals("change")) {
      // Sign-in screens place their content inside a bordered card.
      LinearLayout card = column();
      int cardPad = dp(screenWidthDp <= 340 ? 10 : 16);
      card.setPadding(cardPad, dp(16), cardPad, dp(18));
      card.setBackground(DriverControls.shape(this, DriverControls.WHITE, LINE, 16, 1));
      page.addView(card, MATCH_PARENT, WRAP_CONTENT);
      page = card;
    }
  }

  private void heading(String value) {
    TextView title = text(value, 28, INK, true);
    title.setAccessibilityHeading(true);
    page.addView(title);
    space(page, 12);
  }

  /**
   * Adds a label and a single-line text field linked for accessibility through setLabelFor. secure
   * fields mask their input.
   */
  private EditText input(LinearLayout layout, String label, boolean secure) {
    space(layout, 12);
    TextView labelView = text(label, 14, INK, true);
    layout.addView(labelView);
    space(layout, 5);
    EditText edit = new EditText(this);
    if (secure) edit.setSaveEnabled(false); // Passwords are not kept in saved view state
    edit.setSingleLine(true);
    edit.setTextColor(INK);
    edit.setTextSize(17);
    edit.setPadding(dp(14), dp(10), dp(14), dp(10));
    edit.setId(View.generateViewId());
    labelView.setLabelFor(edit.getId());
    edit.setInputType(
        secure
            ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
            : InputType.TYPE_CLASS_TEXT);
    edit.setMinimumHeight(dp(52));
    // A focused field gets a 2 px red border; otherwise the default state shows a 1 px grey
    // border.
    StateListDrawable field = new StateListDrawable();
    field.addState(
        new int[] {android.R.attr.state_focused}, DriverControls.shape(this, DriverControls.WHITE, RED, 12, 2));
    field.addState(new int[0], DriverControls.shape(this, DriverControls.WHITE, LINE, 12, 1));
    edit.setBackground(field);
    layout.addView(edit, MATCH_PARENT, WRAP_CONTENT);
    return edit;
  }

  /**
   * A null or empty value hides the banner instead of showing an empty box. Calls before the first
   * begin do nothing.
   */
  private void message(String value) {
    if (status != null) {
      status.setText(value);
      status.setVisibility(value != null && !value.isEmpty() ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Runs work on the shared single-thread worker executor.
   */
  private <T> void job(Job<T> work, Consumer<T> done, Consumer<Exception> failed) {
    jobOn(worker, work, done, failed);
  }

    /**
     * Runs work on the given executor and delivers the result or error on the main thread. The
     * generation captured at submission is checked before the work starts and again before
     * delivery, so anything queued before lock, gpsGate or an update exit never reaches its
     * callbacks.
     */
    private <T> void jobOn(ExecutorService worker, Job<T> work,
                           Consumer<T> done, Consumer<Exception> failed) {
        int captured = generation;
        worker.submit(() -> {
            if (captured != generation) return;
            try {
                final T result = work.run();
                runOnUiThread(() -> {
                    if (captured == generation && !isDestroyed() && driverUiReady()) done.accept(result);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (captured != generation || isDestroyed() || !driverUiReady()) return;
                    // A rejected registration is handled here and never reaches failed. It locks
                    // the session only when no device is stored or rejectSession accepts the
                    // rejected pair; otherwise the error is dropped.
                    if (e instanceof DriverApi.RegistrationRejected) {
                        DriverApi.RegistrationRejected revoked = (DriverApi.RegistrationRejected) e;
                        if (phone.profile().optString("device").isEmpty() ||
                            phone.rejectSession(revoked.driver, revoked.device)) {
                            pending = "";
                            getIntent().removeExtra("notice");
                            lock();
                            message(revoked.getMessage());
                            return;
                        }
                    } else {
                        failed.accept(e);
                    }
                });
            }
        });
    }

    /**
     * Decides whether an error means the server could not be reached. DriverApi.Failure is tested
     * first, so a 500 counts as reachable while 502, 503 and 504 do not. Any other IOException
     * counts as unreachable, except TLS errors.
     */
    private static boolean unavailable(Exception e) {
        if (e instanceof DriverApi.Failure) {
            int code = ((DriverApi.Failure) e).status;
            return code == 502 || code == 503 || code == 504;
        }
        return e instanceof IOException && !(e instanceof SSLException);
    }

    /**
     * Ends an in-flight action and shows the error text, or a generic message when the error has
     * none.
     */
    private void problem(Exception e) {
        inFlight = false;
        message(e.getMessage() == null ? "Could not connect to FleetDesk." : e.getMessage());
    }

    /**
     * Loads the driver roster on worker. The profile is read before the call, so the stale-driver
     * check uses the registration that existed when the load started.
     */
    private void loadRoster() {
        JSONObject profile = phone.profile();
        job(() -> api.call("drivers", null, null).getJSONArray("drivers"), loaded -> {
            roster = loaded;
            if (profile.has("device") && screen.equals("login")) {
                String registered = profile.optString("driver");
                boolean stillActive = false;
                // A stored driver missing from the roster loses its registration when
                // rejectSession accepts it, and the launch prompt and pending notice are dropped
                // with it.
                for (int j = 0; j < roster.length(); j++)
                    if (registered.equals(roster.optJSONObject(j).optString("id"))) stillActive = true;
                if (!stillActive && phone.rejectSession(registered, profile.optString("device"))) {
                    promptOnLaunch = false;
                    pending = "";
                    getIntent().removeExtra("notice");
                    lock();
                    message("This driver is no longer on the roster.");
                    return;
                }
            }
            if (screen.equals("login")) updateDriverOptions();
            retryRegistrations();
        }, e -> {
            if (screen.equals("login")) message("Roster unavailable. A previously signed-in driver can open saved documents.");
        });
    }

    /**
     * Rebuilds the spinner from roster, keeping the current choice or else the stored driver.
     * indexOf returns -1 for an unknown id, which Math.max turns into the placeholder.
     */
    private void updateDriverOptions() {
        int selected = loginPicker.getSelectedItemPosition();
        String selectedId = selected >= 0 && selected < pickerIds.size() ? pickerIds.get(selected) : "";
        JSONObject profile = phone.profile();
        if (selectedId.isEmpty()) selectedId = profile.optString("driver");
        pickerIds.clear();
        pickerNames.clear();
        pickerIds.add("");
        pickerNames.add("Select your name");
        // Count duplicate names so identical entries can be told apart by site and id.
        Map<String, Integer> counts = new HashMap<>();
        // Example: two roster entries with the same name both get " · <site> #<id>" appended,
        // while a unique name is shown alone.
        for (int i = 0; i < roster.length(); i++) counts.merge(roster.optJSONObject(i).optString("name"), 1,
            Integer::sum);
        for (int i = 0; i < roster.length(); i++) {
            JSONObject item = roster.optJSONObject(i);
            String display = item.optString("name");
            pickerIds.add(item.optString("id"));
            pickerNames.add(display + (counts.get(display) > 1
                ? " · " + item.optString("site") + " #" + item.optString("id") : ""));
        }
        // With an empty roster, a stored driver is still selectable, so offline password sign-in
        // can work.
        if (roster.length() == 0 && profile.has("driver")) {
            pickerIds.add(profile.optString("driver"));
            pickerNames.add(profile.optString("name"));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                new ArrayList<>(pickerNames)) {
            // Closed-state rows keep 42 dp end padding for the arrow icon drawn on top of the
            // spinner.
            private TextView option(int position, boolean dropdown) {
                TextView value = text(getItem(position), 16, position == 0 ? GREY : INK, false);
                value.setMinimumHeight(dp(50));
                value.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                value.setPaddingRelative(dp(14), dp(8), dp(dropdown ? 14 : 42), dp(8));
                return value;
            }
            @Override public View getView(int position, View existing, ViewGroup parent) {
                return option(position, false);
            }
            @Override public View getDropDownView(int position, View existing, ViewGroup parent) {
                return option(position, true);
            }
        };
        loginPicker.setAdapter(adapter);
        loginPicker.setSelection(Math.max(0, pickerIds.indexOf(selectedId)));
        rosterRetry.setVisibility(roster.length() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the sign-in card. The roster fills the spinner through updateDriverOptions, and the
     * Sign in action goes to the server first, then to the offline password check.
     */
    private void loginScreen() {
        begin("login", true);
        heading("Driver sign in");
        TextView nameLabel = text("Driver name", 14, INK, true);
        page.addView(nameLabel);
        space(page, 5);
        FrameLayout selector = new FrameLayout(this);
        loginPicker = new Spinner(this);
        loginPicker.setId(View.generateViewId());
        nameLabel.setLabelFor(loginPicker.getId());
        loginPicker.setContentDescription("Driver name");
        loginPicker.setMinimumHeight(dp(52));
        loginPicker.setBackground(DriverControls.surface(this, DriverControls.WHITE, LINE, 12, false));
        selector.addView(loginPicker, MATCH_PARENT, WRAP_CONTENT);
        FrameLayout.LayoutParams arrowParams = new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.END | Gravity.CENTER_VERTICAL);
        arrowParams.setMarginEnd(dp(14));
        selector.addView(DriverControls.image(this, R.drawable.driver_down, GREY, 20), arrowParams);
        page.addView(selector, MATCH_PARENT, WRAP_CONTENT);
        pickerIds.clear();
        pickerNames.clear();
        EditText password = input(page, "Password", true);
        addButton(page, "Sign in", R.drawable.driver_next, true, () -> {
            int selected = loginPicker.getSelectedItemPosition();
            // Position 0 is the placeholder, and positions past pickerIds would belong to an
            // adapter from an older roster.
            if (selected <= 0 || selected >= pickerIds.size()) {
                message(roster.length() == 0 ? "Waiting for the driver roster." :
                    "Select your driver name.");
                return;
            }
            if (inFlight) return;
            inFlight = true;
            String id = pickerIds.get(selected), display = pickerNames.get(selected), value = password.getText().toString();
            message("Signing in…");
            job(() -> api.call("login", null, DriverApi.json("driver", id, "password", value,
                "label", Build.MANUFACTURER + " " + Build.MODEL)), body -> {
                inFlight = false;
                // A server-required password change clears stored phone state and continues on the
                // change screen with the server's ticket.
                if (body.optBoolean("changeRequired")) {
                    phone.clear();
                    changeScreen(id, display, body.optString("ticket"));
                } else activated(body, id, display, value);
            }, e -> {
                inFlight = false;
                // The offline password check is tried only when the server could not be reached;
                // any other rejection is shown directly.
                if (!unavailable(e)) { problem(e); return; }
                job(() -> phone.offlinePassword(id, value), ok -> {
                    if (!ok) { problem(e); return; }
                    driver = id;
                    name = display;
                    JSONObject profile = phone.profile();
                    // The renewal verifier can be used silently only when no biometric step guards
                    // it.
                    sessionRenewal = phone.hasBiometric() || profile.optBoolean("biometricRequired") ?
                        "" : profile.optString("renewal");
                    showOffline();
                }, this::problem);
            });
        });
        if (phone.profile().has("device") && phone.hasBiometric())
            addButton(page, "Use face or fingerprint", R.drawable.driver_fingerprint, false, () -> biometric(null));
        space(page, 9);
        rosterRetry = DriverControls.action(this, "Refresh driver list", R.drawable.driver_refresh,
            false, this::loadRoster);
        page.addView(rosterRetry, MATCH_PARENT, WRAP_CONTENT);
        updateDriverOptions();
    }

    /**
     * Sets a new password with the ticket from the login response, then continues through
     * activated exactly like a normal login.
     */
    private void changeScreen(String id, String display, String ticket) {
        begin("change", false);
        heading("Choose your password");
        page.addView(text(display, 17, GREY, false));
        EditText first = input(page, "New password", true);
        EditText second = input(page, "Confirm new password", true);
        addButton(page, "Save password and sign in", R.drawable.driver_next, true, () -> {
            String value = first.getText().toString();
            // Both fields must match and the value must have at least 8 characters, so "abcdefg"
            // is refused.
            if (!value.equals(second.getText().toString()) || value.length() < 8) {
                message("Enter matching passwords of at least 8 characters.");
                return;
            }
            if (inFlight) return;
            inFlight = true;
            job(() -> api.call("password", null, DriverApi.json("ticket", ticket, "password", value,
                "label", Build.MANUFACTURER + " " + Build.MODEL)), body -> {
                inFlight = false;
                activated(body, id, display, value);
            }, this::problem);
        });
    }

    /**
     * Checks that the server answered for the driver that was chosen, stores the login on worker,
     * installs the registration, and then offers biometric enrolment when a strong biometric can
     * be used.
     */
    private void activated(JSONObject body, String id, String display, String password) {
        if (!id.equals(body.optString("driver"))) {
            message("FleetDesk could not verify the selected driver.");
            return;
        }
        inFlight = true;
        job(() -> {
            phone.login(body, display, password);
            return true;
        }, ok -> {
            inFlight = false;
            useRegistration(body, display, body.optString("renewal"));
            begin("setup", true);
            heading("Signed in");
            retryRegistrations();
            BiometricManager manager = BiometricManager.from(this);
            boolean canEnroll = manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                == BiometricManager.BIOMETRIC_SUCCESS;
            if (!canEnroll) {
                afterLogin();
                return;
            }
            // The dialog cannot be cancelled, so exactly one of its buttons continues the flow.
            new AlertDialog.Builder(this)
                .setTitle("Use face or fingerprint?")
                .setMessage("Unlock with your face or fingerprint when the app starts again.")
                .setPositiveButton("Enable", (dialog, result) -> biometric(body.optString("renewal")))
                .setNegativeButton("Stay signed in", (dialog, result) -> afterLogin())
                .setCancelable(false)
                .show();
        }, this::problem);
    }

    /**
     * Exchanges the renewal verifier for fresh access and records the verification. A 401 or 403
     * rejects the stored session and becomes RegistrationRejected, which jobOn turns into a lock.
     * useRegistration also passes this to the api as its token refresher.
     */
    private JSONObject renew(String renewedDriver, String renewedDevice, String verifierToUse) throws Exception {
        try {
            JSONObject renewed = api.call("unlock", null, DriverApi.json("device", renewedDevice,
                "renewal", verifierToUse));
            phone.verified(renewedDriver, renewedDevice, renewed);
            return renewed;
        } catch (DriverApi.Failure e) {
            if (e.status == 401 || e.status == 403) {
                phone.rejectSession(renewedDriver, renewedDevice);
                throw new DriverApi.RegistrationRejected(renewedDriver, renewedDevice);
            }
            throw e;
        }
    }

    /**
     * Installs an online registration. A driver or device change clears extra-shift state and the
     * pending clock write. A contacts form for another owner is discarded. Live shift data and the
     * read inbox are cleared before the new token is used.
     */
    private void useRegistration(JSONObject body, String display, String renewal) {
        String registeredDriver = body.optString("driver");
        String registeredDevice = body.optString("device");
        boolean installationChanged = !driver.isEmpty() && (!driver.equals(registeredDriver) ||
            (!liveDevice.isEmpty() && !liveDevice.equals(registeredDevice)));
        if (installationChanged) {
            resetExtraShifts();
            clockWriteGeneration = -1;
        }
        if (contacts != null && (!registeredDriver.equals(contacts.owner) ||
                !registeredDevice.equals(contacts.device))) {
            contacts.discard();
            contacts = null;
        }
        clearLiveShifts();
        liveDevice = registeredDevice;
        liveReadInbox = null;
        token = body.optString("token");
        // The refresher captures this registration's driver, device and verifier, so a later
        // renewal cannot act for a different session.
        api.useAccess(token, () -> renew(registeredDriver, registeredDevice, renewal).getString("token"));
        driver = registeredDriver;
        name = display;
        offline = false;
        sessionRenewal = renewal;
    }

    /**
     * Renews a stored registration with the verifier. Success signs in and continues. On failure,
     * the result is ignored if the stored registration changed meanwhile; an unreachable server
     * with a recent verification gives offline mode, and anything else shows the waiting screen.
     */
    private void restore(JSONObject registration, String verifier) {
        String savedDriver = registration.optString("driver");
        String savedDevice = registration.optString("device");
        if (savedDriver.isEmpty() || savedDevice.isEmpty() || verifier.isEmpty()) { lock(); return; }
        inFlight = true;
        job(() -> renew(savedDriver, savedDevice, verifier), renewed -> {
            inFlight = false;
            useRegistration(renewed, registration.optString("name"), verifier);
            afterLogin();
        }, e -> {
            inFlight = false;
            JSONObject current = phone.profile();
            if (!savedDriver.equals(current.optString("driver")) ||
                !savedDevice.equals(current.optString("device"))) return;
            if (unavailable(e) && PhoneState.recentlyVerified(current)) {
                driver = savedDriver;
                name = current.optString("name");
                sessionRenewal = verifier;
                showOffline();
            } else {
                waitForAccess(verifier, unavailable(e) ?
                    "Connect to FleetDesk to verify your sign-in." : e.getMessage());
            }
        });
    }

    /**
     * Clears all online state and shows a retry screen that keeps only the verifier, so Try again
     * can call restore without another sign-in.
     */
    private void waitForAccess(String verifier, String reason) {
        liveReadInbox = null;
        clearLiveShifts();
        api.clearAccess();
        token = "";
        driver = "";
        offline = false;
        sessionRenewal = verifier;
        notices = new JSONArray();
        library = new JSONArray();
        begin("waiting", true);
        heading("Verify sign-in");
        message(reason);
        addButton(page, "Try again", R.drawable.driver_refresh, true, () -> {
            if (!inFlight) restore(phone.profile(), sessionRenewal);
        });
        addButton(page, "Sign out", R.drawable.driver_exit, false, this::signOut);
    }

    /**
     * A non-null verifier means enrolment: the choice is stored first and an encrypting cipher is
     * unlocked. A null verifier means unlock: the cipher decrypts the stored verifier, which
     * restore then uses. The generation is captured so callbacks arriving after sign-out or lock
     * do nothing.
     */
    private void biometric(String verifier) {
        boolean setup = verifier != null;
        if (inFlight) return;
        inFlight = true;
        int captured = generation;
        try {
            if (setup) {
                try {
                    // If the enrolment choice cannot be stored, the session is signed out rather
                    // than left half enrolled.
                    phone.biometricChoice(verifier, true);
                } catch (Exception choiceFailure) {
                    inFlight = false;
                    signOut();
                    message("Biometric setup could not be saved. Sign in again.");
                    return;
                }
            }
            Cipher cipher = phone.biometricCipher(setup);
            BiometricPrompt prompt = new BiometricPrompt(this, getMainExecutor(),
                    new BiometricPrompt.AuthenticationCallback() {
                @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    if (captured != generation || isDestroyed()) return;
                    inFlight = false;
                    try {
                        Cipher authenticatedCipher = result.getCryptoObject().getCipher();
                        if (setup) {
                            phone.enroll(authenticatedCipher, verifier);
                            afterLogin();
                        } else {
                            String authenticatedVerifier = phone.unlock(authenticatedCipher);
                            restore(phone.profile(), authenticatedVerifier);
                        }
                    } catch (Exception e) {
                        if (setup) {
                            biometricSetupFailed(verifier);
                        } else {
                            phone.disableBiometric();
                            loginScreen();
                            message("Sign in with your password to set up biometrics again.");
                        }
                    }
                }
                @Override public void onAuthenticationError(int code, CharSequence error) {
                    if (captured != generation || isDestroyed()) return;
                    inFlight = false;
                    if (setup) biometricSetupFailed(verifier);
                    else message(error.toString());
                }
            });
            prompt.authenticate(new BiometricPrompt.PromptInfo.Builder()
                .setTitle(setup ? "Enable biometric sign-in" : "Sign in to Example Fleet")
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG).setNegativeButtonText("Use password")
                .build(), new BiometricPrompt.CryptoObject(cipher));
        } catch (Exception e) {
            inFlight = false;
            phone.disableBiometric();
            if (setup) biometricSetupFailed(verifier);
            else {
                loginScreen();
                message("Sign in with your password to set up biometrics again.");
            }
        }
    }

    /**
     * Offers another try or a choice to stay signed in. It does nothing if the session or device
     * has changed since the attempt.
     */
    private void biometricSetupFailed(String verifier) {
        if (!verifier.equals(sessionRenewal) || !liveDevice.equals(phone.profile().optString("device"))) return;
        begin("setup", true);
        heading("Biometric sign-in wasn’t enabled");
        page.addView(text("Try again, or choose to stay signed in without a biometric prompt.", 16,
            INK, false));
        addButton(page, "Try biometrics again", R.drawable.driver_fingerprint, true, () -> biometric(verifier));
        addButton(page, "Stay signed in without biometrics", R.drawable.driver_next, false, () -> {
            try {
                phone.biometricChoice(verifier, false);
                afterLogin();
            } catch (Exception e) { problem(e); }
        });
        addButton(page, "Sign out", R.drawable.driver_exit, false, this::signOut);
    }

    /**
     * Continues after sign-in. The steps are: finish a pending biometric choice, pass the GPS and
     * contacts gates, open a destination or home, sync, then ask for notifications at most once.
     * Registration runs here or after the permission answer.
     */
    private void afterLogin() {
        if (phone.profile().optBoolean("biometricPending")) {
            biometricSetupFailed(sessionRenewal);
            return;
        }
        if (!ensureGps() || !ensureContacts()) return;
        if (!openExtraDestination()) home();
        sync();
        DriverMessaging.channel(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
            android.content.SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            // The asked flag is saved before the request, so a refused or dismissed request is
            // never repeated.
            if (!preferences.getBoolean("askedNotifications", false)) {
                preferences.edit().putBoolean("askedNotifications", true).apply();
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 17);
                return;
            }
        }
        registerPhone();
    }

    /**
     * Drops results that arrive before the UI is ready or after an update is required.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] values) {
        super.onRequestPermissionsResult(requestCode, permissions, values);
        if (!driverUiReady()) return;
        // GPS_FOREGROUND and GPS_BACKGROUND are the location requests, 17 the notification request.
        if (requestCode == GPS_FOREGROUND || requestCode == GPS_BACKGROUND) {
            checkTracking();
        } else if (requestCode == 17) {
            registerPhone();
        }
    }

    /**
     * Reconciles push registration for the live session and retries pending work. It needs a
     * token.
     */
    private void registerPhone() {
        if (token.isEmpty()) return;
        DriverRegistrationRetry.reconcile(this, driver, liveDevice);
        retryRegistrations();
    }

    /**
     * Runs pending registrations on registrationWork with at most one run queued. A call during a
     * run sets registrationAgain, and the finally block resets the queue flag even if the run
     * throws, then starts one more run if asked.
     */
    private void retryRegistrations() {
        if (registrationWork.isShutdown() || !DriverRegistrationRetry.pending(this)) {
            return;
        }
        if (registrationQueued) {
            registrationAgain = true;
            return;
        }
        DriverBackgroundJobs.registration(this);
        registrationQueued = true;
        registrationWork.execute(() -> {
            try {
                DriverRegistrationRetry.run(getApplicationContext(), api);
            } finally {
                main.post(() -> {
                    registrationQueued = false;
                    if (registrationAgain) {
                        registrationAgain = false;
                        retryRegistrations();
                    }
                });
            }
        });
    }

    /**
     * Returns a missing or non-array key as an empty array, so callers can iterate without null
     * checks.
     */
    private static JSONArray array(JSONObject o, String k) {
        JSONArray a = o.optJSONArray(k);
        return a == null ? new JSONArray() : a;
    }

    /**
     * Tries to get back online. Cases are checked in order: a contacts form with a verified token
     * is re-read; the GPS screen may be finished; a stale verification is renewed or locks; a
     * token syncs; and otherwise the verifier is used to restore or the session locks.
     */
    private void reconnect() {
        if (!offline || driver.isEmpty() || inFlight || syncing) {
            return;
        }
        if (contacts != null && !token.isEmpty() && PhoneState.recentlyVerified(phone.profile())) {
            if (!contacts.busy) {
                readContacts(contacts, false);
            }
            return;
        }
        if (screen.equals("gps") && phone.gpsGrant() == null && !token.isEmpty()
                && DriverGpsService.permissions(this) && DriverGpsService.enabled(this)) {
            offline = false;
            checkTracking();
            return;
        }
        if (!PhoneState.recentlyVerified(phone.profile())) {
            if (sessionRenewal.isEmpty()) {
                lock();
            } else {
                String ticket = sessionRenewal;
                waitForAccess(ticket, "Checking your sign-in…");
                restore(phone.profile(), ticket);
            }
            return;
        }
        if (!token.isEmpty()) {
            sync();
        } else if (sessionRenewal.isEmpty()) {
            lock();
            message("Sign in once online to keep this phone signed in.");
        } else {
            message("Checking your access…");
            restore(phone.profile(), sessionRenewal);
        }
    }

    /**
     * Reloads the inbox and knowledge lists on worker and, on success, decides which screen to
     * show next. Badges refresh even when a sync is already running, but only one sync runs at a
     * time.
     */
    private void sync() {
        if (screen.equals("setup") || !driver.isEmpty() && (!ensureGps() || !ensureContacts())) return;
        if (token.isEmpty()) {
            if (offline) reconnect();
            return;
        }
        refreshBadges();
        if (syncing) return;
        syncing = true;
        String t = token;
        String expectedDriver = driver, expectedDevice = liveDevice;
        job(() -> {
            JSONObject n = api.call("inbox", t, null);
            JSONObject k = api.call("knowledge", t, null);
            JSONObject snapshot = DriverApi.json("notices", n.getJSONArray("notices"), "documents",
                    k.getJSONArray("documents"));
            // docs collects the file keys the current lists still reference, one for each
            // knowledge document version and each notice file hash. phone.sync receives it with
            // the snapshot.
            Set<String> docs = new HashSet<>();
            Map<String, PhoneState.BulletinListing> bulletins = new HashMap<>();
            for (int d = 0; d < k.getJSONArray("documents").length(); d++) {
                JSONObject f = k.getJSONArray("documents").getJSONObject(d);
                docs.add(PhoneState.fileKey("kb", f.getString("id"), f.getString("version")));
            }
            for (int x = 0; x < n.getJSONArray("notices").length(); x++) {
                JSONObject notice = n.getJSONArray("notices").getJSONObject(x);
                // allowCached receives the knowledge keys, so each notice is checked against the
                // document versions listed in this snapshot.
                BulletinDocument.allowCached(notice, docs);
                if ("bulletin".equals(notice.optString("kind"))) {
                    bulletins.put(notice.getString("id"), PhoneState.BulletinListing.from(notice));
                }
                if (!notice.isNull("sha256") && !notice.optString("sha256").isEmpty()) {
                    docs.add(PhoneState.fileKey("notice", notice.getString("id"), notice.getString("sha256")));
                }
            }
            phone.sync(expectedDriver, snapshot, docs);
            return new LoadedInbox(snapshot, new ReadInbox(expectedDriver, expectedDevice,
                    Collections.unmodifiableMap(bulletins)));
        }, loaded -> {
            syncing = false;
            if (!ensureGps() || !ensureContacts()) {
                return;
            }
            // The result handler runs the GPS and contacts gates again, because they could have
            // changed while the request was running.
            JSONObject n = loaded.index();
            // Coming back online always counts as a change, as does any difference in the lists.
            boolean reconnectedOffline = offline, changed = reconnectedOffline
                    || !notices.toString().equals(array(n, "notices").toString())
                    || !library.toString().equals(array(n, "documents").toString());
            notices = array(n, "notices");
            library = array(n, "documents");
            offline = false;
            if (reconnectedOffline) refreshBadges();
            if (reconnectedOffline && clockEditor != null && clockWriteGeneration != generation) {
                clockEditor.saving(false);
                clockEditor.feedback("");
            }
            // Reads are delivered only against the inbox that this sync just loaded.
            liveReadInbox = loaded.reads();
            deliverBulletinReads();
            if (reconnectedOffline) registerPhone();
            // Destinations are tried in order: a notification destination, a restored bulletin,
            // then a pending notice, which is dropped if missing. Only when none applies is the
            // current screen refreshed.
            if (!openExtraDestination() && !resumeBulletin() && !openPendingNotice(true)) {
                if (extraPanel != null && reconnectedOffline) {
                    home();
                } else if (screen.equals("notice")) {
                    boolean found = false;
                    for (int i = 0; i < notices.length(); i++) {
                        JSONObject no = notices.optJSONObject(i);
                        if (no != null && openNotice.equals(no.optString("id"))) {
                            found = true;
                            String key = noticeState(no);
                            String advertised = BulletinDocument.advertised(no, !no.isNull("signedAt"));
                            // The open notice is reopened when its state changed, when a bulletin
                            // comes back online without a shown document, or when the advertised
                            // hash differs from the shown document.
                            if (!key.equals(viewedFile) || reconnectedOffline && "bulletin".equals(no.optString("kind"))
                                    && visibleBulletin == null || visibleBulletin != null
                                    && !advertised.isEmpty() && !advertised.equalsIgnoreCase(visibleBulletin.data().hash)) {
                                notice(no);
                            } else if (reconnectedOffline && activeBulletin(visibleBulletin)) {
                                if (advertised.isEmpty() && signatureHost != null) {
                                    recheckBulletin(no, visibleBulletin);
                                } else {
                                    setSignatureConnected(true);
                                    message("");
                                }
                            }
                            break;
                        }
                    }
                    if (!found) {
                        home();
                        message("This bulletin is no longer available.");
                    }
                } else if (screen.equals("pdf") && !phone.has(driver, openFileKey)) {
                    home();
                    message("This document has been withdrawn.");
                } else if (!restoreAttendanceId.isEmpty() && screen.equals("home") && extraPanel == null
                        && resumeAttendanceDraft(restoreAttendanceId)) {
                    return;
                } else if (reconnectedOffline && attendanceForm != null) {
                    verifyOpenForm();
                } else if (reconnectedOffline && openDay != null) {
                    openShiftDay(openDay);
                } else if (reconnectedOffline && shifts != null) {
                    home();
                } else if (changed && screen.equals("home") && shifts == null && extraPanel == null || screen.equals("login")) {
                    home();
                }
            }
        }, problem -> {
            syncing = false;
            // A 426 mentioning location means the server refused this phone's location grant. The
            // grant is dropped and the GPS gate is shown again. If recording the rejection fails,
            // the session locks.
            if (problem instanceof DriverApi.Failure && ((DriverApi.Failure) problem).status == 426
                    && problem.getMessage() != null && problem.getMessage().contains("allow location")) {
                PhoneState.GpsGrant grant = phone.gpsGrant();
                if (grant != null) try { phone.gpsRejected(grant); } catch (Exception e) { lock(); return; }
                stopService(new Intent(this, DriverGpsService.class));
                gpsStarted = false;
                checkTracking();
            } else if (unavailable(problem)) {
                showOffline();
            } else {
                problem(problem);
            }
        });
    }

    /**
     * Switches to offline mode using cached data. This needs a recent verification for the same
     * driver; otherwise the verifier is retried or the session locks. The open screen is then
     * updated in place where possible.
     */
    private void showOffline() {
        liveReadInbox = null;
        clearLiveShifts();
        JSONObject cached = phone.profile();
        if (driver.isEmpty() || !driver.equals(cached.optString("driver"))
                || !PhoneState.recentlyVerified(cached)) {
            if (!sessionRenewal.isEmpty()) {
                waitForAccess(sessionRenewal, "Connect to AutoTonk to verify your sign-in.");
            } else {
                lock();
            }
            return;
        }
        liveDevice = cached.optString("device");
        offline = true;
        if (!ensureGps() || !ensureContacts()) {
            return;
        }
        if (contacts != null) {
            contacts.offline();
        } else if (attendanceForm != null) {
            attendanceForm.connected(false);
            message("Offline · Reconnect to submit. Your entries are still here.");
        } else if (clockEditor != null) {
            clockEditor.saving(true);
            clockEditor.feedback("Connect to AutoTonk to save these clock times.");
        } else if (openDay != null) {
            paintDay(openDay, false, "Offline · Saved day");
        } else {
            JSONObject c = phone.cached(driver);
            notices = array(c, "notices");
            library = array(c, "documents");

            if (!openExtraDestination() && !resumeBulletin() && !openPendingNotice(false)) {
                if (screen.equals("pdf") && phone.has(driver, openFileKey)) {
                    message("Offline · Saved document");
                } else if (screen.equals("notice")) {
                    for (int i = 0; i < notices.length(); i++) {
                        JSONObject no = notices.optJSONObject(i);
                        if (no != null && openNotice.equals(no.optString("id"))) {
                            if (activeBulletin(visibleBulletin)
                                    && viewedFile.equals(noticeState(no))) {
                                setSignatureConnected(false);
                                message("Offline · Saved document");
                            } else if (bulletinRead == null) {
                                notice(no);
                            }
                            return;
                        }
                    }
                    home();
                } else {
                    home();
                }
            }
        }
    }

    /**
     * Resets all session state and shows the login screen. Increasing generation makes every
     * pending job result stale. Stored registration data stays on the phone; signOut clears it.
     */
    private void lock() {
        extraDestination = "";
        getIntent().removeExtra("offerDevice");
        resetExtraShifts();
        if (!attendancePickerTicket.isEmpty()) {
            clearAttendancePicker();
        }
        restoreAttendanceId = "";
        enrollingGps = false;
        gpsStarted = false;
        restoreBulletin = null;
        requestedSave = null;
        returnedSave = null;
        pickerOpen = false;
        writingSignedPdf = false;
        submittingSignature = null;
        clearLiveShifts();
        liveDevice = "";
        generation++;
        inFlight = false;
        syncing = false;
        liveReadInbox = null;
        readAgain = false;
        sendingReads = false;
        driver = "";
        name = "";
        token = "";
        api.clearAccess();
        offline = false;
        sessionRenewal = "";
        notices = new JSONArray();
        library = new JSONArray();
        query = "";
        shiftMonth = "";
        selectedShiftDate = "";
        attendanceAvailable = true;
        tab = "Bulletins";
        loginScreen();
        loadRoster();
    }

    /**
     * Clears access and stored phone state before lock, so the login screen does not offer
     * biometric or offline sign-in for the old registration.
     */
    private void signOut() {
        api.clearAccess();
        phone.clear();
        pending = "";
        getIntent().removeExtra("notice");
        lock();
        retryRegistrations();
    }

    /**
     * If background permission is gone while a GPS key is stored, the loss is recorded and the
     * refreshed profile is returned. Failure to record it is ignored.
     */
    private JSONObject locationProfile() {
        JSONObject profile = phone.profile();
        if (DriverGpsService.permissions(this) || profile.isNull("gpsKey")) return profile;
        gpsStarted = false;
        try { phone.gpsPermissionLost(); } catch (Exception e) {}
        return phone.profile();
    }

    /**
     * When signed out, starts location sharing from a stored grant. When signed in, it acts only
     * on the GPS screen, where a passing ensureGps continues online or offline.
     */
    private void checkTracking() {
        if (!driverUiReady() || phone == null) return;
        if (driver.isEmpty()) {
            JSONObject unauthenticatedStored = locationProfile();
            if (resumed && !gpsStarted && !unauthenticatedStored.isNull("gpsKey")
                    && phone.gpsGrant() != null) {
                gpsStarted = DriverGpsService.start(this);
            }
            return;
        }
        // During setup or a restore another flow owns the screen, so tracking waits.
        if (screen.equals("setup") || screen.equals("restore")) return;
        boolean needGps = screen.equals("gps");
        if (!ensureGps() || !needGps) return;
        if (offline || token.isEmpty()) {
            showOffline();
        } else {
            afterLogin();
        }
    }

    /**
     * Returns true only when the session is verified and location sharing is consented, allowed,
     * enabled, granted and started. A driver or device mismatch locks the session, stale
     * verification starts a restore, and any other gap shows gpsGate.
     */
    private boolean ensureGps() {
        if (!driverUiReady() || driver.isEmpty()) return false;
        JSONObject profile = locationProfile();
        String localDevice = profile.optString("device");
        if (!driver.equals(profile.optString("driver")) || localDevice.isEmpty()) {
            lock();
            return false;
        }
        if (!PhoneState.recentlyVerified(profile)) {
            if (!inFlight) {
                if (sessionRenewal.isEmpty()) lock();
                else {
                    begin("restore", true);
                    heading("Verifying your sign-in…");
                    restore(profile, sessionRenewal);
                }
            }
            return false;
        }
        if (profile.optInt("gpsConsent") == 1 && DriverGpsService.permissions(this)
                && DriverGpsService.enabled(this) && phone.gpsGrant() != null) {
            if (!gpsStarted && resumed) {
                gpsStarted = DriverGpsService.start(this);
            }
            if (gpsStarted) return true;
        }
        gpsGate(profile, localDevice);
        return false;
    }

    /**
     * Builds a driver screen only after both gates pass. When it returns false, a gate screen has
     * already replaced the page.
     */
    private boolean beginDriverPage(String destination) {
        if (!ensureGps() || !ensureContacts()) return false;
        begin(destination, false);
        return true;
    }

    /**
     * Until the server confirms the contact details, the mandatory contact screen replaces
     * whatever was requested.
     */
    private boolean ensureContacts() {
        if (phone.profile().optBoolean("profileCompleted")) return true;
        contactScreen(true);
        return false;
    }

    /**
     * Shows the contact form, mandatory during onboarding or optional under Settings. A form
     * matching the mode, driver and device is reused and just re-read; otherwise the screen is
     * rebuilt.
     */
    private void contactScreen(boolean mandatory) {
        if (!ensureGps()) return;
        String device = phone.profile().optString("device");
        if (contacts == null || contacts.onboarding != mandatory || !contacts.owner.equals(driver)
                || !contacts.device.equals(device)) {
            begin(mandatory ? "profileSetup" : "settings", false);
            heading(mandatory ? "Your contact details" : "Settings");
            if (!mandatory) {
                TextView title = text("Contact details", 21, INK, true);
                title.setAccessibilityHeading(true);
                page.addView(title);
                space(page, 8);
            }
            contacts = new DriverContactForm(this, driver, device, mandatory, this::saveContacts,
                    form -> {
                        if (form == contacts && ensureGps()) {
                            if (token.isEmpty()) reconnect();
                            else readContacts(form, form.conflict);
                        }
                    });
            page.addView(contacts, MATCH_PARENT, WRAP_CONTENT);
            if (offline || token.isEmpty()) contacts.offline();
            else readContacts(contacts, true);
            return;
        }
        if (offline) contacts.offline();
        else if (!contacts.busy && !contacts.connected) readContacts(contacts, false);
    }

    /**
     * True only while the form is still on screen for the signed-in driver and device and the GPS
     * gate passes.
     */
    private boolean currentContacts(DriverContactForm form) {
        JSONObject profile = phone.profile();
        return contacts == form && !driver.isEmpty() && form.owner.equals(driver)
                && driver.equals(profile.optString("driver"))
                && form.device.equals(profile.optString("device")) && ensureGps();
    }

    private void readContacts(DriverContactForm form, boolean refresh) {
        if (!currentContacts(form) || form.busy || token.isEmpty()) return;
        contactRequest(form, null, refresh);
    }

    private void saveContacts(DriverContactForm form) {
        if (!currentContacts(form) || form.busy || form.conflict || offline || token.isEmpty()) return;
        try {
            contactRequest(form, form.request(), true);
        } catch (Exception e) {
            form.failed("Check your contact details and try again.", false);
        }
    }

    /**
     * Reads or, with submitted set, saves the contact details on interactiveWork. The response
     * must name this form's owner and device. A save must come back marked completed before
     * completion is stored.
     */
    private void contactRequest(DriverContactForm form, JSONObject submitted, boolean refresh) {
        String expected = token;
        form.start(submitted != null);
        jobOn(interactiveWork, () -> {
            JSONObject response = submitted == null
                    ? api.call("profile", expected, null) : api.putProfile(expected, submitted);
            if ((response.has("driver") && !form.owner.equals(response.optString("driver")))
                    || (response.has("device") && !form.device.equals(response.optString("device")))) {
                throw new DriverApi.AccessChanged();
            }
            DriverContactForm.Details details = DriverContactForm.Details.read(response);
            if (submitted != null && !details.completed()) {
                throw new IOException("Contact details were not confirmed.");
            }
            phone.contactCompletion(form.owner, form.device, details.completed(), details.revision());
            return details;
        }, details -> {
            if (!currentContacts(form)) return;
            offline = false;
            // Finishing onboarding continues the sign-in flow. An optional form whose details are
            // no longer complete switches to the mandatory form.
            if (form.onboarding && details.completed()) {
                tab = "Bulletins";
                afterLogin();
            } else if (!form.onboarding && !details.completed()) {
                contactScreen(true);
            } else {
                form.loaded(details, refresh, submitted != null);
            }
        }, problem -> {
            if (!currentContacts(form)) return;
            // Errors map as follows: access changes and 403 discard the form; 409 on a save marks
            // a conflict; unreachable goes offline; 400 on a save shows the server's message; and
            // anything else shows a generic retry.
            if (problem instanceof DriverApi.AccessChanged || problem instanceof DriverApi.Failure
                    && ((DriverApi.Failure) problem).status == 403) {
                form.discard();
                form.failed("Your contact details could not be verified. Try again.", true);
            } else if (submitted != null && problem instanceof DriverApi.Failure
                    && ((DriverApi.Failure) problem).status == 409) {
                form.changed();
            } else if (unavailable(problem)) {
                offline = true;
                form.failed("", false);
                form.offline();
            } else if (submitted != null && problem instanceof DriverApi.Failure
                    && ((DriverApi.Failure) problem).status == 400) {
                form.failed(problem.getMessage(), false);
            } else {
                form.failed(submitted == null ? "Contact details are unavailable. Try again."
                        : "The save was not confirmed. Check your details and try again.", true);
            }
        });
    }

    /**
     * Walks location setup one step at a time: consent, foreground permission, background
     * permission, device location, connection, enrolment, then start. Entering from another screen
     * first drops session-bound transient state and increases generation so in-flight results are
     * ignored.
     */
    private void gpsGate(JSONObject profile, String device) {
        if (!screen.equals("gps")) {
            generation++;
            readAgain = sendingReads = syncing = inFlight = false;
            submittingSignature = null;
            // An in-flight extra-shift response becomes unconfirmed, so the next listing settles
            // whether it was accepted.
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
        String subject = driver;
        if (profile.optInt("gpsConsent") != 1) {
            heading("Driver location sharing");
            locationDisclosure();
            addButton(page, "Agree and continue", R.drawable.driver_next, true, () -> {
                try {
                    phone.acceptGps(subject, device);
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
            // On API 31 and later the instruction asks for Precise, because coarse-only
            // approximate access can be granted there.
            String instruction = Build.VERSION.SDK_INT >= 31 ? settingsOnly
                    ? "Open Permissions, then Location, and turn on Use precise location."
                    : "Choose Precise and allow location while using the app."
                    : "Allow this app to access this phone\u2019s precise location.";
            page.addView(text(instruction, 15, INK, false));
            addButton(page, settingsOnly ? "Open app settings" : "Set location permission",
                    R.drawable.driver_next, true, () -> {
                if (settingsOnly) appSettings();
                else {
                    getPreferences(MODE_PRIVATE).edit().putBoolean("askedGpsFront", true).apply();
                    requestPermissions(new String[]{
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION}, GPS_FOREGROUND);
                }
            });
        } else if (!DriverGpsService.permissions(this)) {
            heading("Allow background location");
            CharSequence label = Build.VERSION.SDK_INT >= 30
                    ? getPackageManager().getBackgroundPermissionOptionLabel() : null;
            String name = label == null || label.length() == 0
                    ? "Allow all the time" : label.toString();
            page.addView(text("In Android\u2019s location permission, choose \u201c"
                    + name + "\u201d.", 15, INK, false));
            addButton(page, "Set background location", R.drawable.driver_next, true, () -> {
                // On API 30 and later, or after one request, the button opens app settings instead
                // of requesting background location again.
                if (Build.VERSION.SDK_INT >= 30 || getPreferences(MODE_PRIVATE)
                        .getBoolean("askedGpsBack", false)) appSettings();
                else {
                    getPreferences(MODE_PRIVATE).edit().putBoolean("askedGpsBack", true).apply();
                    requestPermissions(new String[]{
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION}, GPS_BACKGROUND);
                }
            });
        } else if (!DriverGpsService.enabled(this)) {
            heading("Turn on device location");
            page.addView(text("Turn on this phone\u2019s location in Android Settings to continue.",
                    15, INK, false));
            addButton(page, "Open location settings", R.drawable.driver_next, true,
                    () -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
        } else if (token.isEmpty() || offline) {
            heading("Connect to FleetDesk");
            page.addView(text("Connect to FleetDesk to register this phone for location sharing.",
                    15, INK, false));
            addButton(page, "Try again", R.drawable.driver_refresh, true, () -> {
                if (!sessionRenewal.isEmpty())
                    restore(phone.profile(), sessionRenewal);
                else lock();
            });
        } else if (phone.gpsGrant() == null) {
            heading("Setting up location sharing");
            if (!enrollingGps) {
                enrollingGps = true;
                String authority = token;
                // Permissions and location are checked before and after enrolment, so no grant is
                // stored if they changed during the call.
                job(() -> {
                    if (!DriverGpsService.permissions(this)
                            || !DriverGpsService.enabled(this))
                        throw new IOException("Location permission or device location changed.");
                    JSONObject response = api.call("gps/enrol", authority,
                            DriverApi.json("consentVersion", 1));
                    if (!DriverGpsService.permissions(this)
                            || !DriverGpsService.enabled(this))
                        throw new IOException("Location permission or device location changed.");
                    phone.storeGps(subject, device, response);
                    return true;
                }, ignored -> {
                    enrollingGps = false;
                    checkTracking();
                }, error -> {
                    enrollingGps = false;
                    if (!screen.equals("gps")) return;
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
        addButton(page, "Sign out", R.drawable.driver_exit, false, this::signOut);
    }

    private void appSettings() {
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName())));
    }

    private void locationDisclosure() {
        page.addView(text("This app shares your precise location with authorised Harbourline Transport staff whenever you\u2019re signed in, including off duty and in the background. Staff can view your current location and 90 days of history. Offline readings sync when you reconnect. Sign out or turn off location permission to stop sharing.",
                16, INK, false));
    }

    /**
     * Builds the selected tab. Settings goes to the optional contact screen. My shifts shows
     * either extra shifts or the clock, a saved draft and the month. Knowledgebase shows search
     * and documents. Bulletins and Messages list notices of their kind.
     */
    private void home() {
        if (tab.equals("Settings")) {
            if (ensureGps() && ensureContacts()) contactScreen(false);
            return;
        }
        if (!beginDriverPage("home")) return;

        if (offline && (!tab.equals("My shifts") || !extraSelected)) message("Offline \u00b7 Saved documents");
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        page.addView(header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout titleStack = column();
        header.addView(titleStack, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView title = text(tab, 28, INK, true);
        title.setAccessibilityHeading(true);
        titleStack.addView(title);
        String count = sectionCount();
        if (!count.isEmpty()) {
            space(titleStack, 3);
            titleStack.addView(text(count, 14, GREY, false));
        }
        // The refresh button matches the screen state: reconnect when offline, reload the
        // extra-shift list, refresh the clock and month, or run a full sync.
        ImageButton refresh = DriverControls.iconButton(this, offline ? "Reconnect" : "Refresh",
                R.drawable.driver_refresh, () -> {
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
                // Leaving Extra shifts clears the live rota, so the shift list reloads it fresh.
                if (!extra) clearLiveShifts();
                extraSelected = extra;
                home();
            });
            page.addView(shiftTabs, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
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
                    // A stored draft is offered online only, because resuming a draft needs the
                    // server.
                    JSONObject draft = attendanceDrafts.get(driver, liveDevice, null);
                    if (draft != null) addButton(page, "Resume attendance draft", R.drawable.driver_pen,
                            false, () -> resumeAttendanceDraft(draft.optString("id")));
                } catch (Exception draftError) {
                    message("The saved attendance draft could not be opened.");
                }
            }
            // Reopens at the remembered month and date; loadShifts and openShiftDay are its
            // callbacks.
            shifts = new DriverShifts(this, shiftMonth, this::loadShifts, this::openShiftDay,
                    selectedShiftDate);
            page.addView(shifts);
            if (offline) shifts.offline(phone.savedRota(driver, "month:" + shifts.month()));
            else {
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
                // The trimmed query is saved so the field and the offline filter reuse it. An
                // empty search or an offline search just redraws the tab.
                String ask = query = search.getText().toString().trim();
                long request = ++searchRequest;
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
            // The keyboard's search action clicks the button, so both paths run the same search
            // code.
            search.setOnEditorActionListener((ignored, action, event) -> action == EditorInfo.IME_ACTION_SEARCH
                    && searchButton.performClick());
            libraryRows(library);
        } else {
            int shown = 0;
            for (int index = 0; index < notices.length(); index++) {
                JSONObject notice = notices.optJSONObject(index);
                if (notice == null) continue;
                boolean bulletin = notice.optString("kind").equals("bulletin");
                // Keeps bulletins on the Bulletins tab and every other kind on Messages.
                if (bulletin != tab.equals("Bulletins")) continue;
                // Bulletin state: signedAt null and closed gives "Closed", signedAt null and open
                // gives "Awaiting your signature", and a signed bulletin gives "Signed". Messages
                // get no state.
                String signature = bulletin ? notice.isNull("signedAt") ? notice.optBoolean("closed")
                        ? "Closed" : "Awaiting your signature" : "Signed" : "";
                row(notice.optString("title"), date(notice.optString("at")),
                        bulletin ? R.drawable.driver_bulletins : R.drawable.driver_messages, signature,
                        bulletin ? null : notice.optString("id"), () -> notice(notice));
                shown++;
            }
            if (shown == 0)
                page.addView(text(tab.equals("Bulletins") ? "No bulletins yet." : "No messages yet.", 16, GREY, false));
            if (tab.equals("Messages") && !DriverMessaging.allowed(this))
                addButton(page, "Enable phone notifications", R.drawable.driver_bell, false,
                        () -> startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())));
        }
    }

    /**
     * Subtitle under the tab title. Example: three bulletins with one unsigned and open give "1
     * awaiting your signature"; with none awaiting it reads "3 bulletins". It is empty offline and
     * on My shifts.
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

    /**
     * Clears the field before cancelling, so callbacks that compare readingDay with their own
     * handle see the change.
     */
    private void cancelDayRead() {
        DriverApi.DayRead active = readingDay;
        readingDay = null;
        if (active != null) active.cancel(closingReads);
    }

    /**
     * Creates DriverBadges when none exists, when the driver or device changes, or when generation
     * moves. A new instance drops any running sync marker and schedules a refresh.
     */
    private void bindBadges() {
        if (navigation == null || driver.isEmpty() || liveDevice.isEmpty()) return;
        if (badges == null || !badges.owner.equals(driver) || !badges.device.equals(liveDevice)
                || badgeGeneration != generation) {
            badges = new DriverBadges(phone, driver, liveDevice);
            badgeGeneration = generation;
            syncingBadges = null;
            badgesAgain = false;
            main.post(this::refreshBadges);
        }
        paintBadges();
    }

    /**
     * Pushes the counts to the navigation bar, message dots and extra-shift tab, then schedules a
     * repaint 1 ms after the next expiry. Long.MAX_VALUE means nothing expires.
     */
    private void paintBadges() {
        main.removeCallbacks(expiryBadge);
        DriverBadges current = badges;
        if (navigation == null || current == null || !current.owner.equals(driver)
                || !current.device.equals(liveDevice)) return;
        navigation.badges(current.count("bulletins"), current.count("messages"),
                current.count("knowledge"), current.count("shifts"));
        messageRows.forEach((id, row) -> row.setUnread(current.unreadMessage(id)));
        if (shiftTabs != null) DriverExtraShifts.availableCount(shiftTabs, current.available());
        long delay = current.nextExpiryDelay();
        if (foreground && delay != Long.MAX_VALUE)
            main.postDelayed(expiryBadge, delay + 1);
    }
    /**
     * Syncs badge counts on badgeWork while foreground, online and matching the session. The
     * predicate handed to sync lets it stop once the app leaves the foreground, badges are
     * replaced or generation moves.
     */
    private void refreshBadges() {
        DriverBadges current = badges;
        if (!foreground || navigation == null || offline || token.isEmpty()
                || current == null || !current.owner.equals(driver)
                || !current.device.equals(liveDevice)) return;
        if (syncingBadges == current) {
            badgesAgain = true;
            return;
        }
        syncingBadges = current;
        String authority = token;
        int revision = generation;
        jobOn(badgeWork, () -> {
            current.sync(api, authority, () -> foreground
                    && badges == current && revision == generation);
            return true;
        }, ignored -> badgeCheckFinished(current), ignored -> badgeCheckFinished(current));
    }

    /**
     * Ignores a finished sync for an instance that is no longer being synced, then runs one queued
     * repeat.
     */
    private void badgeCheckFinished(DriverBadges checked) {
        if (syncingBadges != checked) return;
        syncingBadges = null;
        paintBadges();
        if (badgesAgain) {
            badgesAgain = false;
            refreshBadges();
        }
    }

    /**
     * Marks identifiers as seen for the current session and, when that changed anything, repaints
     * and re-syncs the counts.
     */
    private void seenBadge(String kind, Collection<String> identifiers) {
        DriverBadges current = badges;
        if (current != null && current.owner.equals(driver)
                && current.device.equals(liveDevice)
                && current.seen(kind, identifiers)) {
            paintBadges();
            refreshBadges();
        }
    }

    private void visibleBadgeContent() {
        // Only mark content as seen while the activity is visible and focused.
        if (!foreground || badges == null || navigation == null || root == null
                || !root.isShown() || !root.hasWindowFocus()
                || !root.isAttachedToWindow()) {
            return;
        }
        // An open message counts as seen once this check passes.
        if (screen.equals("notice") && tab.equals("Messages")
                && !openNotice.isEmpty()) {
            seenBadge("messages", List.of(openNotice));
            return;
        }
        DriverExtraShifts panel = extraPanel;
        // Offers count as seen only when the panel's data is fresh or offline and the panel is
        // actually on screen.
        if (panel != null && extraData != null
                && (extraReady || offline) && panel.isShown()
                && panel.getGlobalVisibleRect(new Rect())) {
            List<String> seen = new ArrayList<>();
            for (DriverExtraShifts.Offer offer : extraData.available()) {
                seen.add(offer.id());
            }
            seenBadge("shifts", seen);
        }
    }

    /**
     * Starts a fresh read handle, cancelling the previous one, so only one month or day read is
     * current.
     */
    private DriverApi.DayRead newDayRead() {
        cancelDayRead();
        readingDay = new DriverApi.DayRead();
        return readingDay;
    }

    /**
     * Stops polling and cancels the listing read. It keeps the data and any decision, so the panel
     * can be rebuilt.
     */
    private void detachExtraPanel() {
        main.removeCallbacks(pollExtra);
        if (extraRead != null) extraRead.cancel(closingReads);
        extraRead = null;
        extraPanel = null;
        extraAgain = false;
        extraReady = false;
    }

    /**
     * Clears all extra-shift state, including data cached for another driver or device.
     */
    private void resetExtraShifts() {
        detachExtraPanel();
        extraData = null;
        extraDecision = null;
        extraUnconfirmed = null;
        extraFeedback = "";
        extraReadStatus = "";
        extraDevice = "";
        extraOwner = "";
        extraSelected = false;
    }

    /**
     * Shows the extra-shift panel. State belonging to a different driver or device is reset first,
     * and the saved listing is shown while a fresh one loads.
     */
    private void showExtraShifts() {
        String device = phone.profile().optString("device");
        if (!driver.equals(extraOwner) || !device.equals(extraDevice)) {
            resetExtraShifts();
            extraSelected = true;
            extraOwner = driver;
            extraDevice = device;
        }
        if (extraData == null) {
            JSONObject saved = phone.savedRota(driver, "extra-shifts");
            if (saved != null) {
                // A saved listing that cannot be parsed is ignored, and the panel waits for the
                // server.
                try { extraData = DriverExtraShifts.Listing.read(saved); }
                catch (Exception ignored) { extraData = null; }
            }
        }
        extraPanel = new DriverExtraShifts(this, this::respondToExtraShift);
        page.addView(extraPanel, MATCH_PARENT, WRAP_CONTENT);
        // Re-check which offers are visible after layout and after scrolling.
        extraPanel.addOnLayoutChangeListener(
                (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                        view.post(this::visibleBadgeContent));
        scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) ->
                visibleBadgeContent());
        loadExtraShifts();
    }

    /**
     * This activity's own response comes first; otherwise any response still in flight for this
     * device from another instance is used.
     */
    private ExtraDecision pendingExtra() {
        if (extraDecision != null) return extraDecision;
        return extraWrites.get(extraDevice);
    }

    /**
     * Redraws the panel. It is interactive only when online and ready. A pending decision marks
     * its offer and the accept or ignore choice.
     */
    private void paintExtra() {
        if (extraPanel == null) return;
        ExtraDecision decision = pendingExtra();
        String status = extraFeedback;
        if (!extraReadStatus.isEmpty()) {
            status = status.isEmpty() ? extraReadStatus
                    : status + "\n" + extraReadStatus;
        }
        extraPanel.show(extraData, !offline && extraReady,
                status, decision == null ? "" : decision.offer().id(),
                decision != null && decision.accept());
        extraPanel.post(this::visibleBadgeContent);
    }

    /**
     * Reschedules the poll only while the panel exists, the activity is started and it is online.
     */
    private void nextExtraCheck(long delay) {
        main.removeCallbacks(pollExtra);
        if (extraPanel != null && resumed && !offline) {
            main.postDelayed(pollExtra, delay);
        }
    }

    /**
     * Saved on readJournal, a single thread, so saves run in the order they were made.
     */
    private void cacheExtra(DriverExtraShifts.Listing data) {
        String owner = extraOwner;
        String device = extraDevice;
        readJournal.execute(() -> {
            try { phone.saveRota(owner, device, "extra-shifts", data.json()); }
            catch (Exception ignored) { }
        });
    }

    /**
     * Loads the current offers. Offline shows the saved listing. A pending response polls every 2
     * s until it ends. A read already running asks for one repeat.
     */
    private void loadExtraShifts() {
        if (extraPanel == null || !ensureGps() || !ensureContacts()) return;
        main.removeCallbacks(pollExtra);
        if (offline || token.isEmpty()) {
            extraReady = false;
            extraReadStatus = "Offline \u00b7 Connect to check availability or respond.";
            paintExtra();
            return;
        }
        ExtraDecision decision = pendingExtra();
        if (decision != null) {
            extraReady = false;
            extraReadStatus = "Confirming your response\u2026";
            paintExtra();
            nextExtraCheck(2000);
            return;
        }
        if (extraRead != null) {
            extraAgain = true;
            return;
        }
        var token = this.token;
        var read = new DriverApi.DayRead();
        // Taken before the request, so offers are recorded as observed at the moment the read
        // started.
        long observation = DriverBadges.observation();
        extraRead = read;
        extraReadStatus = extraData == null ? "Loading extra shifts\u2026"
                : extraReady ? "" : "Checking the latest offers\u2026";
        paintExtra();
        jobOn(interactiveWork,
                () -> DriverExtraShifts.Listing.read(api.extraShifts(token, read)),
                data -> {
                    // A listing from a read that was cancelled or replaced is ignored.
                    if (extraRead != read) return;
                    extraRead = null;
                    if (!ensureGps() || !ensureContacts() || extraPanel == null) return;
                    extraReady = true;
                    extraReadStatus = "";
                    if (badges != null) {
                        badges.observeOffers(data.available(), observation);
                        paintBadges();
                    }
                    // An unconfirmed acceptance counts as accepted once the
                    // latest listing shows the offer among the accepted ones.
                    if (extraUnconfirmed != null && extraUnconfirmed.accept()
                            && data.accepted().stream().anyMatch(accepted ->
                            accepted.id().equals(extraUnconfirmed.offer().id()))) {
                        extraFeedback = "Shift accepted.";
                        refreshRotaAfterOffer(extraUnconfirmed);
                    }
                    extraUnconfirmed = null;
                    // Saved only when it differs from the shown data, to avoid rewriting the same
                    // listing every poll.
                    if (!data.equals(extraData)) cacheExtra(data);
                    extraData = data;
                    paintExtra();
                    boolean again = extraAgain;
                    extraAgain = false;
                    // The next poll comes in 100 ms if a refresh was asked for meanwhile, in 6 s
                    // while the server is still checking, and otherwise in 30 s.
                    nextExtraCheck(again ? 100 : data.checking() ? 6000 : 30000);
                }, error -> {
                    if (extraRead != read) return;
                    extraRead = null;
                    extraAgain = false;
                    extraReady = false;
                    // A 401 or 403 has already locked the session, so nothing else is drawn.
                    if (deniedAttendance(error)) return;
                    extraReadStatus = "Availability could not be checked. "
                            + "Refresh to try again.";
                    paintExtra();
                    nextExtraCheck(15000);
                });
    }

    /**
     * Checked on the worker thread just before a shift write, so a sign-out, lost permission,
     * incomplete profile or required update between tap and send stops the write.
     */
    private boolean allowedShiftAction(String expectedDriver, String expectedDevice) {
        JSONObject profile = phone.profile();
        return expectedDriver.equals(profile.optString("driver"))
                && expectedDevice.equals(profile.optString("device"))
                && profile.optBoolean("profileCompleted")
                && PhoneState.recentlyVerified(profile)
                && profile.optInt("gpsConsent") == 1
                && DriverGpsService.permissions(this)
                && DriverGpsService.enabled(this)
                && !DriverUpdates.required(this);
    }

    /**
     * Accepts or ignores an offer. The offer must still be listed and not yet started. The
     * decision goes into the shared map before the call and is removed in finally, but only if it
     * is still the same decision.
     */
    private void respondToExtraShift(DriverExtraShifts.Offer offer, boolean accept) {
        if (extraPanel == null || !extraReady || offline || token.isEmpty()
                || pendingExtra() != null) return;
        if (extraData == null || !extraData.available().contains(offer)
                || !ensureGps() || !ensureContacts()) return;
        // An offer whose start is not after now is refused locally and the listing reloaded.
        if (!offer.start().toInstant().isAfter(Instant.now())) {
            extraReady = false;
            extraFeedback = "This shift has started.";
            loadExtraShifts();
            return;
        }
        var token = this.token;
        var decision = new ExtraDecision(extraOwner, extraDevice, offer, accept);
        extraDecision = decision;
        extraUnconfirmed = null;
        // The running listing read is cancelled, because its result predates this response.
        if (extraRead != null) extraRead.cancel(closingReads);
        extraRead = null;
        extraAgain = false;
        extraReady = false;
        extraFeedback = "";
        extraReadStatus = "Confirming your response\u2026";
        paintExtra();
        jobOn(interactiveWork, () -> {
            if (extraWrites.putIfAbsent(decision.device(), decision) != null) {
                throw new DriverApi.Failure(409,
                        "A shift response is already being confirmed.");
            }
            try {
                api.respondToExtraShift(offer.id(), accept, token,
                        () -> allowedShiftAction(decision.owner(), decision.device()));
                return true;
            } finally {
                extraWrites.remove(decision.device(), decision);
            }
        }, saved -> finishExtraDecision(decision, null),
                error -> finishExtraDecision(decision, error));
    }

    /**
     * Ends a response. A result for a replaced decision or a different session is ignored. Success
     * updates and saves the listing locally; failure leaves the response unconfirmed for the next
     * listing to settle.
     */
    private void finishExtraDecision(ExtraDecision decision, Exception error) {
        if (decision != extraDecision) return;
        extraDecision = null;
        if (!decision.owner().equals(extraOwner)
                || !decision.device().equals(extraDevice)) return;
        if (error == null) {
            if (extraData != null) {
                extraData = extraData.responded(decision.offer(), decision.accept());
                cacheExtra(extraData);
                if (badges != null) {
                    badges.observeOffers(extraData.available(),
                            DriverBadges.observation());
                    paintBadges();
                }
            }
            extraFeedback = decision.accept() ? "Shift accepted." : "Offer ignored.";
            if (decision.accept()) refreshRotaAfterOffer(decision);
        } else {
            // A 401 or 403 has already locked the session.
            if (deniedAttendance(error)) return;
            extraUnconfirmed = decision;
            boolean failure = error instanceof DriverApi.Failure;
            if (failure && ((DriverApi.Failure) error).status == 409) {
                extraFeedback = "This shift is no longer available or your rota has changed.";
            } else if (failure && ((DriverApi.Failure) error).status == 503) {
                extraFeedback = "Availability could not be verified.";
            } else {
                extraFeedback = "Your response could not be confirmed. "
                        + "Check the latest offers before responding again.";
            }
            // Without a panel, no listing will confirm the accept, so the rota is refreshed
            // directly.
            if (decision.accept() && extraPanel == null) {
                refreshRotaAfterOffer(decision);
            }
        }
        extraReadStatus = "";
        extraReady = false;
        if (extraPanel != null) loadExtraShifts();
    }

    /**
     * Forgets the live rota for the offer's start and end dates, which differ for an overnight
     * shift, then reloads the month or the open day.
     */
    private void refreshRotaAfterOffer(ExtraDecision decision) {
        if (!driver.equals(decision.owner()) || !liveDevice.equals(decision.device())) {
            return;
        }
        String first = decision.offer().start().toLocalDate().toString();
        String second = decision.offer().end().toLocalDate().toString();
        liveMonth = null;
        liveDays.remove(first);
        liveDays.remove(second);
        if (!resumed || offline || token.isEmpty()) return;
        if (shifts != null) {
            loadShifts(shifts.month(), true);
        } else if (openDay != null && (first.equals(openDay.optString("date"))
                || second.equals(openDay.optString("date")))) {
            if (attendanceForm != null) verifyOpenForm();
            else openShiftDay(openDay);
        }
    }

    private void clearLiveShifts() {
        cancelDayRead();
        liveMonth = null;
        monthCheckedAt = 0;
        liveDays.clear();
    }

    /**
     * Reads the shift clock for the current clock view. A pending write shows a saving message
     * instead. One read runs per view, and clockSequence discards older reads.
     */
    private void refreshShiftClock() {
        DriverShiftClock clock = shiftClock;
        if (clock == null) return;
        if (offline || token.isEmpty()) {
            clock.show(clockState, false, "Connect to AutoTonk to clock on or off.");
            return;
        }
        if (clockWriteGeneration == generation) {
            clock.show(clockState, false, "Saving your clock entry\u2026");
            return;
        }
        if (readingClock == clock) return;
        readingClock = clock;
        int read = ++clockSequence;
        String expectedToken = token;
        String expectedDriver = driver;
        String expectedDevice = liveDevice;
        jobOn(interactiveWork, () -> DriverShiftClock.refresh(
                        api, phone, expectedDriver, expectedDevice, expectedToken),
                state -> {
                    if (read != clockSequence || clock != shiftClock
                            || !expectedDriver.equals(driver)
                            || !expectedDevice.equals(liveDevice)) return;
                    readingClock = null;
                    clockState = state;
                    if (unconfirmedClock != null) {
                        // An unconfirmed action counts as saved when either the open entry or the
                        // last entry records it.
                        clockFeedback = unconfirmedClock.recorded(state.open())
                                || unconfirmedClock.recorded(state.last()) ? ""
                                : "AutoTonk has no confirmed entry for that clock action.";
                        unconfirmedClock = null;
                    }
                    clock.show(state, !offline, clockFeedback);
                }, error -> {
                    if (read != clockSequence || clock != shiftClock
                            || !expectedDriver.equals(driver)
                            || !expectedDevice.equals(liveDevice)) return;
                    readingClock = null;
                    if (deniedAttendance(error)) return;
                    clock.show(clockState, false,
                            "Shift clock unavailable. Refresh My shifts to try again.");
                });
    }

    /**
     * Records a clock on or off. It runs only when the action matches what the last read allows
     * and no write is pending. clockWriteGeneration marks the write, and clockSequence drops any
     * read that was running.
     */
    private void submitShiftClock(DriverShiftClock.Action action) {
        DriverShiftClock clock = shiftClock;
        if (clock == null || clockState == null || !action.equals(clockState.action())
                || clockWriteGeneration == generation || offline || token.isEmpty()
                || !ensureGps() || !ensureContacts()) return;
        String expectedDriver = driver;
        String expectedDevice = liveDevice;
        String expectedToken = token;
        clockWriteGeneration = generation;
        clockFeedback = "";
        unconfirmedClock = null;
        clockSequence++;
        readingClock = null;
        clock.show(clockState, false, "Saving your clock entry\u2026");
        jobOn(interactiveWork, () -> {
            if (!allowedShiftAction(expectedDriver, expectedDevice)) {
                throw new DriverApi.Failure(409, "Sign in to clock on or off.");
            }
            return DriverShiftClock.record(api, phone, expectedDriver,
                    expectedDevice, expectedToken, action);
        }, state -> {
            if (!expectedDriver.equals(driver) || !expectedDevice.equals(liveDevice)) return;
            clockWriteGeneration = -1;
            clockState = state;
            // After the write, the rota for that date is forgotten so the month or day shows the
            // new entry.
            if (shiftClock != null) shiftClock.show(state, !offline, "");
            liveMonth = null;
            liveDays.remove(action.duty().date());
            if (shifts != null) loadShifts(shifts.month(), true);
            else if (attendanceForm == null
                    && openDay != null && action.duty().date().equals(openDay.optString("date"))) {
                openShiftDay(openDay);
            }
        }, error -> {
            if (!expectedDriver.equals(driver) || !expectedDevice.equals(liveDevice)) return;
            clockWriteGeneration = -1;
            if (deniedAttendance(error) || shiftClock == null) return;
            // Without a definite server refusal the outcome is unknown, so the action is kept and
            // a fresh clock read decides.
            if (!(error instanceof DriverApi.Failure) || unavailable(error)) {
                unconfirmedClock = action;
                clockFeedback = "Checking whether your clock entry was saved\u2026";
            } else {
                clockFeedback = error.getMessage();
            }
            shiftClock.show(clockState, false, clockFeedback);
            refreshShiftClock();
        });
    }

    /**
     * Opens the clock editor only online, with no write pending, and for a duty on the same date
     * as the day.
     */
    private void editClock(JSONObject day, DriverShiftClock.Duty duty) {
        if (offline || token.isEmpty() || clockWriteGeneration == generation
                || !day.optString("date").equals(duty.date())
                || !beginDriverPage("clockEdit")) return;
        clockEditDay = day;
        heading(duty.on().isEmpty() ? "Add clock times" : "Adjust clock times");
        clockEditor = new DriverClockEditor(this, duty, this::saveClockEdit);
        page.addView(clockEditor, MATCH_PARENT, WRAP_CONTENT);
        addButton(page, "Back to day", R.drawable.driver_back, false,
                () -> openShiftDay(day));
    }

    /**
     * Saves edited clock times. A success for the editor on screen reopens the day; otherwise the
     * visible rota refreshes. Both outcomes forget the cached day and month.
     */
    private void saveClockEdit(DriverClockEditor.Change change) {
        DriverClockEditor editor = clockEditor;
        JSONObject source = clockEditDay;
        if (editor == null || source == null || generation == clockWriteGeneration
                || offline || token.isEmpty() || !ensureGps() || !ensureContacts()) return;
        String expectedDriver = driver;
        String expectedDevice = liveDevice;
        String expectedToken = token;
        String date = change.duty().date();
        clockWriteGeneration = generation;
        editor.saving(true);
        editor.feedback("Saving your clock times…");
        jobOn(interactiveWork, () -> {
            if (!allowedShiftAction(expectedDriver, expectedDevice)) {
                throw new DriverApi.Failure(409, "Sign in to adjust clock times.");
            }
            return DriverShiftClock.adjust(api, phone, expectedDriver, expectedDevice, expectedToken, change);
        }, state -> {
            if (!expectedDriver.equals(driver) || !expectedDevice.equals(liveDevice)) return;
            clockWriteGeneration = -1;
            clockState = state;
            liveDays.remove(date);
            liveMonth = null;
            if (editor == clockEditor) {
                openShiftDay(source);
                message("Clock times saved.");
            } else if (shifts != null) {
                refreshShiftClock();
                loadShifts(shifts.month(), true);
            } else if (attendanceForm == null && openDay != null && date.equals(openDay.optString("date"))) {
                openShiftDay(openDay);
            }
        }, error -> {
            if (!expectedDriver.equals(driver) || !expectedDevice.equals(liveDevice)) return;
            clockWriteGeneration = -1;
            liveDays.remove(date);
            liveMonth = null;
            if (deniedAttendance(error)) return;
            if (editor != clockEditor) return;
            editor.saving(false);
            editor.feedback(error instanceof DriverApi.Failure && !unavailable(error)
                    ? error.getMessage()
                    : "AutoTonk could not confirm the change. Retry these times or reopen the day.");
        });
    }

    /**
     * Stores a month read and rebuilds liveDays from its attendance days. Each day keeps any newer
     * receipt from the previous observation, and all share one check time with fromDay false.
     */
    private void rememberMonth(JSONObject value) {
        liveMonth = value;
        monthCheckedAt = SystemClock.elapsedRealtime();
        JSONArray values = value.optJSONArray("attendanceDays");
        if (values == null) {
            liveDays.clear();
            return;
        }
        Map<String, DayObservation> next = new HashMap<>();
        long checked = SystemClock.elapsedRealtime();
        for (int i = 0; i < values.length(); i++) {
            JSONObject day = values.optJSONObject(i);
            if (day == null) continue;
            JSONObject preserved = withLatestReceipt(day);
            if (preserved != day) {
                try {
                    // The merged day is also written back into the month array, so liveMonth
                    // matches liveDays.
                    values.put(i, preserved);
                } catch (JSONException ignored) {
                    // Keep the original entry.
                }
            }
            next.put(day.optString("date"), new DayObservation(preserved, checked, false));
        }
        liveDays.clear();
        liveDays.putAll(next);
    }

    /**
     * Merges the previous observation's receipt into a newer day of the same date, and returns the
     * day unchanged when there is nothing to merge or merging fails.
     */
    private JSONObject withLatestReceipt(JSONObject day) {
        DayObservation previous = liveDays.get(day.optString("date"));
        if (previous == null) return day;
        try {
            return AttendanceDay.preserveReceipt(day, previous.day());
        } catch (JSONException ignored) {
            return day;
        }
    }

    /**
     * On 401 or 403 the session is rejected and locked, and true is returned so the caller stops.
     * Other errors return false.
     */
    private boolean deniedAttendance(Exception error) {
        if (!(error instanceof DriverApi.Failure)) return false;
        int status = ((DriverApi.Failure) error).status;
        if (status != 401 && status != 403) return false;
        phone.rejectSession(driver, liveDevice);
        pending = "";
        getIntent().removeExtra("notice");
        lock();
        message("Your access to AutoTonk could not be verified. Sign in again.");
        return true;
    }

    private void loadShifts(String month) {
        loadShifts(month, false);
    }

    /**
     * Example: "ready" with refreshAfterMs 600000 is capped at 300000, and 200 is raised to 1000.
     * "loading" uses 5 s and other states 60 s. With elapsed 120000 a 300000 delay becomes 180000,
     * never below 1000.
     */
    private void scheduleRotaRefresh(JSONObject rota, long elapsed) {
        main.removeCallbacks(pollShifts);
        if (!resumed || offline || shifts == null) return;
        String state = rota.optString("status");
        long delay;
        if ("loading".equals(state)) {
            delay = 5_000;
        } else if ("ready".equals(state)) {
            long requested = rota.optLong("refreshAfterMs", 300_000);
            delay = Math.max(1_000, Math.min(300_000, requested));
        } else {
            delay = 60_000;
        }
        main.postDelayed(pollShifts, Math.max(1_000, delay - elapsed));
    }

    /**
     * Loads a month on rotaReads, or shows the saved month offline. shiftRequest and readingDay
     * identify the newest request, and the view shows waiting only when the month or an empty view
     * changes.
     */
    private void loadShifts(String month, boolean quiet) {
        DriverShifts view = shifts;
        if (view == null || !ensureGps()) return;
        if (offline || token.isEmpty()) {
            shiftMonth = month;
            view.offline(phone.savedRota(driver, "month:" + month));
            return;
        }
        String session = token;
        String expectedDriver = driver;
        String expectedDevice = liveDevice;
        int request = ++shiftRequest;
        DriverShifts expectedView = view;
        main.removeCallbacks(pollShifts);
        boolean targetChanged = !month.equals(shiftMonth) || view.getChildCount() == 0;
        if (targetChanged) view.waiting();
        shiftMonth = month;
        DriverApi.DayRead observation = newDayRead();
        jobOn(rotaReads, () -> {
            // Skip the read when a newer request has replaced this one.
            if (request != shiftRequest) return null;
            JSONObject fresh = api.month(month, session, observation);
            // A response for another month is treated as a conflict rather than shown.
            if (!month.equals(fresh.optString("month"))) {
                throw new DriverApi.Failure(409, "AutoTonk returned a different rota month.");
            }
            if (!observation.cancelled()) {
                AttendanceDay.attachMonthShifts(fresh, expectedDriver);
                for (String key : new String[] {
                        "current", "next", "currentAttendance", "nextAttendance"}) {
                    JSONObject nested = fresh.optJSONObject(key);
                    if (nested != null) AttendanceDay.requireOwner(nested, expectedDriver);
                }
                // While attendance is unavailable, the saved month is kept and its outcomes are
                // copied into the fresh result instead of being overwritten.
                if (fresh.optBoolean("attendanceAvailable", true)) {
                    phone.saveRota(expectedDriver, expectedDevice, "month:" + month, fresh);
                } else {
                    AttendanceDay.keepSavedOutcomes(
                            fresh,
                            phone.savedRota(expectedDriver, "month:" + month)
                    );
                }
            }
            return fresh;
        }, fresh -> {
            // The result is used only if it is still the newest read for the same view and the
            // gate passes.
            if (readingDay != observation
                    || request != shiftRequest || shifts != expectedView || fresh == null
                    || !ensureGps()) return;
            readingDay = null;
            attendanceAvailable = fresh.optBoolean("attendanceAvailable", true);
            String retainedToday = liveMonth == null ? "" : liveMonth.optString("today");
            String freshToday = fresh.optString("today");
            if (quiet && retainedToday.startsWith(month + "-")
                    && freshToday.length() == 10 && !freshToday.startsWith(month + "-")) {
                // The backend's today has moved into another month; show that month instead.
                shiftMonth = freshToday.substring(0, 7);
                selectedShiftDate = freshToday;
                home();
                return;
            }
            // A quiet poll that returns the same rota leaves the screen as it is.
            boolean unchanged = quiet && liveMonth != null
                    && liveMonth.toString().equals(fresh.toString());
            rememberMonth(fresh);
            if (!unchanged) {
                expectedView.show(fresh);
            }
            // The clock reads again when it has no state or is still checking.
            if (clockState == null || clockState.checking()) refreshShiftClock();
            shiftMonth = expectedView.month();
            scheduleRotaRefresh(fresh, 0);
        }, error -> {
            // Access is checked first, even for a stale request, because a 401 or 403 must lock
            // the session.
            if (expectedDriver.equals(driver) && expectedDevice.equals(liveDevice)
                    && deniedAttendance(error)) return;
            if (readingDay != observation
                    || request != shiftRequest || shifts != expectedView) return;
            readingDay = null;
            clearLiveShifts();
            // When the service cannot be reached, fall back to the saved rota if there is one.
            if (unavailable(error)) {
                JSONObject saved = phone.savedRota(expectedDriver, "month:" + month);
                if (saved != null) expectedView.offline(saved);
                else expectedView.failed("The rota is unavailable. Check your connection and try again.");
            } else {
                attendanceAvailable = false;
                expectedView.failed(error.getMessage());
            }
        });
    }

    /**
     * Reads one day and checks its owner, date and minimum revision. live=false asks for the
     * non-live form; a 400 on that form is retried once live unless the read was cancelled.
     */
    private JSONObject readDay(String date, String session, String expectedDriver,
                               int minimum, boolean live,
                               DriverApi.DayRead observation) throws Exception {
        JSONObject fresh;
        try {
            fresh = api.day(date, session, !live, observation);
        } catch (DriverApi.Failure error) {
            // A non-live read rejected with 400 is retried once in the live form.
            if (live || error.status != 400 || observation.cancelled()) throw error;
            fresh = api.day(date, session, false, observation);
        }
        AttendanceDay.requireOwner(fresh, expectedDriver);
        // A revision below the expected minimum means the server returned an older day; -1 stands
        // for a missing revision.
        if (!date.equals(fresh.optString("date"))
                || fresh.optInt("revision", -1) < minimum) {
            throw new DriverApi.Failure(409, "The day changed. Refresh My shifts.");
        }
        return fresh;
    }

    /**
     * Shows a day from the freshest local copy, then decides whether to re-read it. Example: an
     * observation checked 200 s ago is current, while one checked 400 s ago triggers refreshDay.
     */
    private void openShiftDay(JSONObject rotaDay) {
        String date = rotaDay.optString("date");
        // Only "yyyy-MM-dd" dates are accepted.
        if (!date.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) return;
        selectedShiftDate = date;
        DayObservation observed = liveDays.get(date);
        JSONObject day = observed == null ? rotaDay : observed.day();
        if (offline || token.isEmpty()) {
            paintDay(phone.offlineDay(driver, day), false, "Offline · Saved day");
            return;
        }
        // liveOk means a live observation exists and attendance is available for the month and the
        // day. allowedOk means the day carries verified rota and permission fields.
        boolean liveOk = observed != null
                && attendanceAvailable && day.optBoolean("attendanceAvailable", true);
        boolean allowedOk = day.optBoolean("rotaVerified")
                && day.has("canReport") && day.has("canRecordWork")
                && day.optInt("revision", -1) >= 0;
        boolean observationCurrent = observed != null
                && SystemClock.elapsedRealtime() - observed.checked()
                < 300000L;
        boolean authoritativeReady = liveOk && observationCurrent
                && (allowedOk || observed.fromDay());
        String checking = AttendanceDay.provisional(day)
                ? "This shift is provisional. AutoTonk verifies it when you submit."
                : "";
        if (!authoritativeReady && checking.isEmpty() && !(liveOk && allowedOk)) {
            checking = "Checking this date with AutoTonk…";
        }
        paintDay(day, liveOk, (!attendanceAvailable || !day.optBoolean("attendanceAvailable", true))
                ? "Attendance reporting is unavailable." : checking);

        if (attendanceAvailable && !authoritativeReady) {
            // No recent confirmed read of this day: fetch it again.
            refreshDay(day, false);
        } else if (liveOk && !allowedOk) {
            // The known day lacks the confirmed fields; ask for the live day.
            refreshDay(day, true);
        }
    }

    /**
     * Re-reads a day on rotaReads and applies it to the open form or the day screen. A non-live
     * read that comes back unverified is followed by one live read.
     */
    private void refreshDay(JSONObject current, boolean live) {
        String date = current.optString("date");
        String session = token;
        String expectedDriver = driver;
        String expectedDevice = liveDevice;
        if (offline || session.isEmpty() || !ensureGps()) return;
        DriverApi.DayRead observation = newDayRead();
        int expectedRevision = current.optInt("revision", 0);
        jobOn(rotaReads, () -> {
            return readDay(date, session, expectedDriver, expectedRevision, live, observation);
        }, fresh -> {
            if (readingDay != observation
                    || !expectedDriver.equals(driver) || !expectedDevice.equals(liveDevice)) return;
            readingDay = null;
            JSONObject latest = withLatestReceipt(fresh);
            attendanceAvailable = latest.optBoolean("attendanceAvailable", true);
            // Remember the confirmed day for later visits.
            liveDays.put(date, new DayObservation(latest, SystemClock.elapsedRealtime(), true));
            if (attendanceAvailable) {
                jobOn(interactiveWork, () -> {
                    phone.saveRota(expectedDriver, expectedDevice, "day:" + date, latest);
                    return null;
                }, ignored -> {}, ignored -> {});
            }
            if (attendanceForm != null) {
                if (!date.equals(attendanceForm.day.optString("date"))) return;
                // The form stays usable only if the mode is still allowed and, except for
                // documents, the revision matches the form's day.
                boolean matches = attendanceAvailable && AttendanceDay.can(latest, attendanceForm.mode)
                        && ("document".equals(attendanceForm.mode)
                        || latest.optInt("revision", -1)
                        == attendanceForm.day.optInt("revision", 0));
                if (matches) attendanceForm.refreshRota(latest);
                attendanceForm.connected(matches);
                message(matches ? "" : !attendanceAvailable
                        ? "Attendance reporting is unavailable. Your entries are still here."
                        : "This date changed. Open the day again to check your entry.");
                // An unverified non-live read is followed by one live read.
                if (!live && !matches && attendanceAvailable && !latest.optBoolean("rotaVerified")) {
                    refreshDay(latest, true);
                }
            } else if (openDay != null && date.equals(openDay.optString("date"))) {
                String banner = !attendanceAvailable ? "Attendance reporting is unavailable."
                        : AttendanceDay.provisional(latest)
                        ? "This shift is provisional. AutoTonk verifies it when you submit."
                        : !latest.optBoolean("rotaVerified") ? "Some rota information for this date is unconfirmed." : "";
                paintDay(latest, attendanceAvailable, banner);
                if (!live && attendanceAvailable && !latest.optBoolean("rotaVerified")) {
                    refreshDay(latest, true);
                }
            }
        }, error -> {
            if (expectedDriver.equals(driver) && expectedDevice.equals(liveDevice)
                    && deniedAttendance(error)) return;
            if (readingDay != observation) return;
            readingDay = null;
            // The failed date's observation is dropped, so the next openShiftDay reads it again.
            liveDays.remove(date);
            String note = (unavailable(error))
                    ? "Could not verify this date. Saved information is shown."
                    : error.getMessage();
            if (attendanceForm != null) {
                attendanceForm.connected(false);
                message(note);
            } else if (openDay != null && date.equals(openDay.optString("date"))) {
                paintDay(current, false, note);
            }
        });
    }

    /**
     * Builds the day screen. Actions are enabled only when the data is live and attendance is
     * available.
     */
    private void paintDay(JSONObject day, boolean live, String banner) {
        if (!beginDriverPage("shiftDay")) return;
        openDay = day;
        dayShownOn = LocalDate.now(AttendanceDay.UK);
        heading(AttendanceDay.date(day.optString("date"), true));
        AttendanceDetails details = new AttendanceDetails(this, day, live && attendanceAvailable,
                kind -> editAttendance(day, kind), duty -> editClock(day, duty));
        page.addView(details, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if (banner != null && !banner.isEmpty()) message(banner);
        addButton(page, "Back to My shifts", R.drawable.driver_back, false, this::home);
    }

    /**
     * Compares UK dates, so opening the app after UK midnight redraws the day for the new date.
     */
    private void refreshAttendanceDate() {
        if (offline || openDay == null || attendanceForm != null || dayShownOn == null
                || dayShownOn.equals(LocalDate.now(AttendanceDay.UK))) return;
        // The UK date has changed since the day was shown; reopen it.
        openShiftDay(openDay);
    }

    /**
     * Any mode not listed, including "document", gets the document upload title.
     */
    static String attendanceTitle(String mode) {
        switch (mode) {
            case "attending": return "Confirm attendance";
            case "absent": return "Report absence";
            case "worked_full": return "Worked full shift";
            case "worked_partial": return "Worked fewer hours";
            case "worked_overtime": return "Worked overtime";
            default: return "Upload absence document";
        }
    }

    /**
     * Opens a new attendance form online when the day allows the mode, with a new UUID as its
     * draft id.
     */
    private void editAttendance(JSONObject day, String mode) {
        if (offline || driver.isEmpty() || token.isEmpty() || !attendanceAvailable) {
            message("Connect to AutoTonk to continue.");
            return;
        }
        if (!AttendanceDay.can(day, mode)) return;
        // Each newly opened form gets its own draft id.
        String draftId = UUID.randomUUID().toString();
        presentAttendance(day, mode, null, draftId);
    }

    /**
     * Shows the form. restoreAttendanceId is cleared because this draft is now on screen.
     */
    private void presentAttendance(JSONObject day, String mode, JSONObject failed, String draftId) {
        if (!beginDriverPage("attendance")) return;
        attendanceDraftId = draftId;
        restoreAttendanceId = "";
        openDay = day;
        heading(attendanceTitle(mode));
        attendanceForm = new AttendanceForm(this, day, mode, failed,
                this::chooseAttendanceFile, this::sendAttendance);
        page.addView(attendanceForm, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        addButton(page, "Back to day", R.drawable.driver_back, false, () -> openShiftDay(day));
    }

    /**
     * Saves the open form as a draft. It returns true when a draft is safe on the phone. While a
     * draft file is loading it returns true without saving, so the half-loaded form does not
     * replace the stored draft.
     */
    private boolean checkpointAttendance() {
        if (attendanceForm == null || attendanceDraftId.isEmpty()) return false;
        if (readingDraftFile) return true;
        try {
            JSONObject draft = attendanceForm.snapshot()
                    .put("picker", attendanceDraftId.equals(attendancePickerId))
                    .put("ticket", attendancePickerTicket);
            JSONObject old = attendanceDrafts.get(driver, liveDevice, attendanceDraftId);
            // A returned document URI and its grant flag are copied from the stored draft, because
            // the form snapshot does not include them.
            if (old != null && !old.optString("returnedUri").isEmpty()) {
                draft.put("returnedUri", old.optString("returnedUri"))
                        .put("heldGrant", old.optBoolean("heldGrant"));
            }
            attendanceDrafts.save(driver, liveDevice, attendanceDraftId, draft);
            return true;
        } catch (Exception e) {
            attendanceForm.feedback("Could not save this draft on the phone.");
            return false;
        }
    }

    /**
     * Reopens a stored draft online and switches the shifts view to its date. Its file is reloaded
     * when one was stored or returned, and the date is re-checked with the server.
     */
    private boolean resumeAttendanceDraft(String id) {
        if (offline || token.isEmpty() || !AttendanceDraftStore.validId(id)
                || !ensureGps() || !ensureContacts()) return false;
        restoreAttendanceId = "";
        try {
            JSONObject saved = attendanceDrafts.get(driver, liveDevice, id);
            if (saved == null) return false;
            JSONObject day = saved.getJSONObject("day");
            if (saved.optBoolean("standalone") && "document".equals(saved.getString("mode"))) {
                // A standalone document draft only needs its document date.
                day = DriverApi.json("date", saved.optString("documentDate", day.getString("date")));
            }
            shiftMonth = day.getString("date").substring(0, 7);
            tab = "My shifts";
            selectedShiftDate = day.getString("date");
            presentAttendance(day, saved.getString("mode"), saved, id);
            if (attendanceForm == null) return false;
            // A draft saved while its picker was open becomes the picker's form again.
            if (saved.optBoolean("picker") && id.equals(attendancePickerId)) {
                pickerForm = attendanceForm;
            }
            attendanceForm.connected(false);
            // Reload the draft's document when one was stored or returned by the picker.
            if (!saved.optString("fileHash").isEmpty()
                    || !saved.optString("returnedUri").isEmpty()) {
                readDraftFile(saved);
            }
            verifyOpenForm();
            return true;
        } catch (Exception e) {
            message("The saved attendance draft could not be opened.");
            return false;
        }
    }

    private void verifyOpenForm() {
        AttendanceForm form = attendanceForm;
        if (form == null || offline || token.isEmpty()) return;
        form.connected(false);
        message("Checking this date with AutoTonk…");
        refreshDay(form.day, false);
    }

    /**
     * Opens the document picker. The draft is saved with a new ticket before launch, so the result
     * can be matched even if the activity is recreated.
     */
    private void chooseAttendanceFile() {
        if (attendanceForm == null || pickerForm != null || !ensureGps()) return;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES,
                        new String[]{"application/pdf", "image/jpeg", "image/png"});
        pickerForm = attendanceForm;
        attendancePickerId = attendanceDraftId;
        attendancePickerTicket = UUID.randomUUID().toString();
        if (!checkpointAttendance()) {
            clearAttendancePicker();
            return;
        }
        try {
            AttendancePickerFragment pickerFragment =
                    AttendancePickerFragment.forDraft(attendancePickerId, attendancePickerTicket);
            // commitNow attaches the fragment before choose is called.
            getSupportFragmentManager().beginTransaction()
                    .add(pickerFragment, "attendance-" + attendancePickerTicket)
                    .commitNow();
            pickerFragment.choose(intent);
        } catch (ActivityNotFoundException e) {
            clearAttendancePicker();
            checkpointAttendance();
            attendanceForm.feedback("No document picker is available on this phone.");
        }
    }

    /**
     * Removes the picker fragment and clears its ids. commitAllowingStateLoss lets this run after
     * state has been saved.
     */
    private void clearAttendancePicker() {
        Fragment picker = getSupportFragmentManager()
                .findFragmentByTag("attendance-" + attendancePickerTicket);
        if (picker != null) {
            getSupportFragmentManager().beginTransaction().remove(picker)
                    .commitAllowingStateLoss();
        }
        attendancePickerTicket = "";
        attendancePickerId = "";
        pickerForm = null;
    }

    /**
     * A signed-save result that arrives while location is unusable discards the save and returns
     * to the GPS gate.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (enforceUpdate()) return;
        if (requestCode == SAVE_SIGNED_PDF
                && (!DriverGpsService.permissions(this) || !DriverGpsService.enabled(this))) {
            requestedSave = null; returnedSave = null;
            pickerOpen = false; pickerForm = null;
            checkTracking();
            return;
        }
        if (requestCode == SAVE_SIGNED_PDF) signedSaveResult(resultCode, data);
    }

    /**
     * Accepts a picker result only for the current draft and ticket. The draft must still be
     * waiting for the picker. The returned URI is stored in the draft before the form is updated,
     * so it survives recreation.
     */
    void attendancePickerResult(String draftId, String ticket, int resultCode, Intent data) {
        if (!draftId.equals(attendancePickerId) || !ticket.equals(attendancePickerTicket)) return;
        clearAttendancePicker();
        try {
            JSONObject profile = phone.profile();
            String owner = profile.optString("driver");
            String owningDevice = profile.optString("device");
            JSONObject saved = attendanceDrafts.get(owner, owningDevice, draftId);
            if (saved == null || !ticket.equals(saved.optString("ticket"))
                    || !saved.optBoolean("picker")) return;
            Uri picked = resultCode == Activity.RESULT_OK && data != null
                    ? data.getData() : null;
            // Only content URIs are kept.
            if (picked != null && !"content".equals(picked.getScheme())) picked = null;
            // Record whether a persistable read grant was actually taken.
            boolean held = false;
            if (picked != null && (data.getFlags()
                    & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) != 0) {
                try {
                    getContentResolver().takePersistableUriPermission(
                            picked, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    held = true;
                } catch (SecurityException ignore) {
                }
            }
            saved.put("picker", false)
                    .put("returnedUri", picked == null ? "" : picked.toString())
                    .put("heldGrant", held);
            try {
                attendanceDrafts.save(owner, owningDevice, draftId, saved);
            } catch (Exception e) {
                // If the draft cannot be saved, the URI grant just taken is released.
                AttendanceDraftStore.releaseGrant(this, saved);
                throw e;
            }
            // The file is read into the form only if the same draft is on screen for the same
            // session and no update or location gate applies.
            if (picked != null && draftId.equals(attendanceDraftId)
                    && attendanceForm != null && owner.equals(driver)
                    && owningDevice.equals(liveDevice) && !DriverUpdates.required(this)
                    && DriverGpsService.permissions(this) && DriverGpsService.enabled(this)) {
                readDraftFile(saved);
            }
            if (!enforceUpdate() && (!DriverGpsService.permissions(this)
                    || !DriverGpsService.enabled(this))) {
                checkTracking();
            }
        } catch (Exception e) {
            if (attendanceForm != null) {
                attendanceForm.feedback("The selected document could not be saved. Choose it again.");
            }
        }
    }

    /**
     * Loads the draft's document on interactiveWork, from the returned URI when there is one and
     * otherwise from the stored copy. The form is busy until the newest read finishes.
     */
    private void readDraftFile(JSONObject saved) {
        AttendanceForm form = attendanceForm;
        String id = attendanceDraftId;
        String readDriver = driver;
        String readDevice = liveDevice;
        String uri = saved.optString("returnedUri");
        int serial = ++draftFileRead;
        readingDraftFile = true;
        form.busy(true);
        form.feedback("Checking your document…");
        jobOn(interactiveWork, () -> {
            if (uri.isEmpty()) return attendanceDrafts.loadFile(readDriver, readDevice, id, saved);
            AttendanceFile file = AttendanceFile.read(getContentResolver(), Uri.parse(uri));
            attendanceDrafts.file(readDriver, readDevice, id, file);
            return file;
        }, file -> {
            // Ignore results of a superseded read or a replaced form.
            if (form == attendanceForm && serial == draftFileRead) {
                readingDraftFile = false;
                form.file(file); form.busy(false); form.feedback("");
            }
        }, error -> {
            if (form == attendanceForm && serial == draftFileRead) {
                readingDraftFile = false;
                form.busy(false);
                // A returned URI that cannot be read is removed. If an earlier stored file exists,
                // that file is loaded instead.
                if (!uri.isEmpty()) {
                    try {
                        saved.put("returnedUri", "");
                        attendanceDrafts.save(readDriver, readDevice, id, saved);
                        if (!saved.optString("fileHash").isEmpty()) {
                            // Fall back to the previously stored document.
                            readDraftFile(saved);
                            message("The new document could not be opened. Your previous document is still selected.");
                            return;
                        }
                    } catch (Exception ignore) {
                    }
                }
                form.feedback(error.getMessage() == null ? "Choose the document again." : error.getMessage());
            }
        });
    }

    /**
     * Submits an attendance entry or document online. A request id is reserved on the phone first,
     * and the server's day is checked before being merged into the saved day and month.
     */
    private void sendAttendance(JSONObject entry, AttendanceFile file) {
        AttendanceForm form = attendanceForm;
        if (form == null || offline || token.isEmpty() || !attendanceAvailable
                || !ensureGps()) return;
        if (!AttendanceDay.can(form.day, form.mode)) {
            form.connected(false);
            verifyOpenForm();
            return;
        }
        cancelDayRead();
        String account = driver, device = liveDevice, bearer = token;
        String date = entry.optString("date");
        boolean document = form.mode.equals("document");
        String path = document ? "shifts/documents" : "shifts/attendance";
        form.busy(true);
        form.feedback(document ? "Uploading your document…" : "Checking and saving your attendance…");
        jobOn(interactiveWork, () -> {
            // expectedRevision is left out of the digest body, so resending the same entry and
            // file gives the same digest.
            JSONObject body = new JSONObject(entry.toString()); body.remove("expectedRevision");
            String digest = AttendanceFile.digest(DriverApi.json("path", path, "entry", body, "file",
                    file == null ? "" : file.sha256, "name", file == null ? "" : file.name)
                    .toString().getBytes(StandardCharsets.UTF_8));
            JSONObject receipt = phone.attendanceRequest(account, device, digest,
                    entry.optInt("expectedRevision", 0));
            String requestId = receipt.getString("id");
            JSONObject request = new JSONObject(entry.toString()).put("requestId", requestId);
            // Attendance entries carry the revision from the phone's receipt; document uploads
            // send none.
            if (!document) request.put("expectedRevision", receipt.getInt("revision"));
            JSONObject result; try {
                result = file == null ? api.call(path, bearer, request)
                        : api.upload(path, bearer, request, file);
            } catch (DriverApi.Failure e) {
                // A definite client rejection consumes the request; 408 and 429 leave it open for retry.
                if (e.status >= 400 && e.status < 500 && e.status != 408 && e.status != 429) {
                    phone.attendanceReceived(account, device, digest, requestId);
                }
                throw e;
            }
            JSONObject day = result.getJSONObject("day");
            AttendanceDay.requireOwner(day, account);
            // The returned day must have the same date and, for attendance, the status the entry
            // expects.
            if (!date.equals(day.optString("date"))
                    || (!document && !AttendanceDay.expectedStatus(entry)
                    .equals(AttendanceDay.text(day, "status")))) {
                throw new IOException("Could not verify the saved attendance receipt.");
            }
            if (file != null) {
                JSONArray receipts = day.getJSONArray("documents"); boolean exact = false;
                for (int item = 0; item < receipts.length(); item++) {
                    JSONObject servedReceipt = receipts.getJSONObject(item);
                    // A document counts as received when some receipt has the same MIME type and
                    // byte length.
                    if (file.mime.equals(servedReceipt.optString("mime"))
                            && file.bytes.length == servedReceipt.optInt("bytes", -1)) {
                        exact = true; break;
                    }
                }
                if (!exact) throw new IOException("Could not verify the saved document receipt.");
            }
            // Merge the receipt into the locally stored day and month rotas.
            JSONObject basis = phone.savedRota(account, "day:" + date);
            day = AttendanceDay.mergeReceipt(day, basis);
            JSONObject month = phone.savedRota(account, "month:" + date.substring(0, 7));
            if (month != null) {
                JSONArray offlineDays = month.optJSONArray("attendanceDays");
                if (offlineDays != null) for (int slot = 0; slot < offlineDays.length(); slot++) {
                    JSONObject monthEntry = offlineDays.optJSONObject(slot);
                    if (monthEntry == null || !date.equals(monthEntry.optString("date"))) continue;
                    // The month's entry is merged with the fresh day and the saved day, so neither
                    // receipt is lost.
                    day = AttendanceDay.mergeReceipt(
                            AttendanceDay.mergeReceipt(result.getJSONObject("day"), monthEntry), basis);
                    offlineDays.put(slot, day); break;
                }
                phone.saveRota(account, device, "month:" + date.substring(0, 7), month);
            }
            phone.saveRota(account, device, "day:" + date, day);
            // Marked received only after the local rotas are saved, so a failure before this point
            // leaves the request open for retry.
            phone.attendanceReceived(account, device, digest, requestId);
            return result.getJSONObject("day");
        }, day -> {
            if (!account.equals(driver) || !device.equals(liveDevice)) return;
            DayObservation observation = liveDays.get(date);
            if (observation != null)
                try { day = AttendanceDay.mergeReceipt(day, observation.day()); }
                catch (JSONException ignored) { /* trust only the new receipt */ }
            day = withLatestReceipt(day);
            liveDays.put(date, new DayObservation(day, SystemClock.elapsedRealtime(), false));
            JSONObject month = liveMonth;
            if (month != null && date.startsWith(month.optString("month") + "-")) {
                JSONArray monthDays = month.optJSONArray("attendanceDays");
                if (monthDays != null) for (int slot = 0; slot < monthDays.length(); slot++) {
                    if (date.equals(monthDays.optJSONObject(slot).optString("date"))) {
                        try { monthDays.put(slot, day); } catch (JSONException ignored) { /* keep old */ }
                        break;
                    }
                }
            }
            if (month != null) for (String slot : new String[]{"current", "next"}) {
                JSONObject candidate = month.optJSONObject(slot);
                if (candidate != null && date.equals(candidate.optString("date"))) {
                    try {
                        month.put(slot + "Attendance", DriverApi.json("date", date,
                                "status", day.opt("status"), "rotaKind", day.opt("rotaKind")));
                    }
                    catch (JSONException ignored) {
                    }
                }
            }
            // The form was replaced meanwhile: only refresh the visible month.
            if (form != attendanceForm) {
                if (shifts != null && month != null && shifts.month().equals(month.optString("month"))) {
                    shifts.show(month);
                }
                return;
            }
            shiftMonth = date.substring(0, 7);
            openShiftDay(day);
            message(document ? "Document uploaded." : "Attendance saved.");
        }, error -> {
            if (account.equals(driver) && device.equals(liveDevice) && deniedAttendance(error)) return;
            if (form != attendanceForm) return;
            // A server answer below 500 is final, and its message is shown. Other errors leave the
            // outcome unknown.
            if (error instanceof DriverApi.Failure &&
                    ((DriverApi.Failure) error).status < 500) {
                form.busy(false); form.feedback(error.getMessage()); return;
            }
            form.busy(false);
            form.feedback("The result is pending confirmation. Retry the same entry to check it.");
        });
    }

    /**
     * Shows the server's search results with a way back to the tab.
     */
    private void homeLibraryResults(String search, JSONArray rows) {
        if (!beginDriverPage("search")) return;
        heading("Search results");
        page.addView(text(search, 15, GREY, false));
        libraryRows(rows);
        addButton(page, "Back to Knowledgebase", R.drawable.driver_back, false, this::home);
    }

    /**
     * Adds a row per document that opens it as a verified PDF. Offline, only stored documents
     * whose JSON text contains the query, ignoring case, are shown.
     */
    private void libraryRows(JSONArray rows) {
        int shown = 0;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject file = rows.optJSONObject(i);
            String key = PhoneState.fileKey("kb", file.optString("id"), file.optString("version"));
            // Offline, show only stored documents that match the search.
            if (offline && (!phone.has(driver, key)
                    || !file.toString().toLowerCase(Locale.UK)
                            .contains(query.toLowerCase(Locale.UK)))) continue;
            row(file.optString("title"), "PDF · Version " + file.optInt("number")
                            + (file.optString("description").isEmpty() ? "" : " · "
                                + file.optString("description")), R.drawable.driver_file,
                    () -> openPdf("knowledge/" + file.optString("id") + "/" + file.optString("version") + "/pdf", key,
                            file.optString("sha256"), file.optString("title"), this::home));
            shown++;
        }
        if (shown == 0) page.addView(text("No documents to show.", 16, GREY, false));
    }

    private void row(String title, String sub, int icon, Runnable go) {
        row(title, sub, icon, "", null, go);
    }

    /**
     * Builds a tappable row with a combined accessibility label. A non-null unreadMessage
     * registers the row so paintBadges can toggle its dot.
     */
    private void row(String title, String detail, int icon, String state, String unreadMessage,
                     Runnable open) {
        space(page, 8);
        LinearLayout surface = DriverControls.groupButton(this,
                title + ". " + (state.isEmpty() ? "" : state + ". ") + detail, open);
        surface.setGravity(Gravity.CENTER_VERTICAL); surface.setMinimumHeight(dp(68));
        surface.setPadding(dp(12), dp(12), dp(10), dp(12));
        surface.setBackground(DriverControls.surface(this, DriverControls.WHITE, LINE, 14, false));
        // The red icon and rose background mark awaiting signature; green marks signed.
        int color = state.equals("Awaiting your signature") ? RED
                : state.equals("Signed") ? 0xff285f37 : INK;
        ImageView iconView = DriverControls.image(this, icon, color, 21);
        iconView.setPadding(dp(8), dp(8), dp(8), dp(8));
        iconView.setBackground(DriverControls.shape(this, state.equals("Awaiting your signature")
                ? DriverControls.ROSE : state.equals("Signed") ? 0xffe5f4e8 : DriverControls.SOFT, 0, 10, 0));
        TextView heading = text(title, 17, INK, true);
        if (unreadMessage == null) {
            surface.addView(iconView, dp(38), dp(38));
        } else {
            FrameLayout iconFrame = new FrameLayout(this);
            iconFrame.addView(iconView, MATCH_PARENT, MATCH_PARENT);
            View unread = new View(this);
            unread.setTag("message-unread-dot");
            unread.setBackground(DriverControls.shape(this, RED, DriverControls.WHITE, 6, 1));
            iconFrame.addView(unread, new FrameLayout.LayoutParams(dp(12), dp(12),
                    Gravity.TOP | Gravity.END));
            surface.addView(iconFrame, dp(38), dp(38));
            MessageRow registeredRow = new MessageRow(heading, unread);
            messageRows.put(unreadMessage, registeredRow);
            registeredRow.setUnread(badges != null && badges.unreadMessage(unreadMessage));
        }
        LinearLayout textColumn = column();
        textColumn.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        textColumn.addView(heading); space(textColumn, 4);
        if (!state.isEmpty()) textColumn.addView(text(state, 14, color, true));
        textColumn.addView(text(detail, 14, GREY, false));
        LinearLayout.LayoutParams weight = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        weight.setMarginStart(dp(12)); weight.setMarginEnd(dp(8));
        surface.addView(textColumn, weight);
        surface.addView(DriverControls.image(this, R.drawable.driver_next, GREY, 18),
                dp(18), dp(18));
        page.addView(surface, MATCH_PARENT, WRAP_CONTENT);
    }

    /**
     * Formats an ISO instant in London time. A value that does not parse is returned unchanged.
     */
    private String date(String value) {
        try { value = Instant.parse(value).atZone(ZoneId.of("Europe/London"))
                .format(DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm", Locale.UK)); }
        catch (Exception ignored) {}
        return value;
    }

    /**
     * Joins digest, signedAt and closed with '|', so a change to any of them changes the key that
     * sync compares.
     */
    private static String noticeState(JSONObject notice) {
        return notice.optString("digest") + '|' + notice.optString("signedAt") + '|'
                + notice.optBoolean("closed");
    }

    private void notice(JSONObject notice) { notice(notice, 0, 1); }

    /**
     * Shows a notice and selects its tab. Bulletins load their PDF into a slot; messages show
     * their body and an optional verified file.
     */
    private void notice(JSONObject notice, int restoredPage, int restoredZoom) {
        tab = "bulletin".equals(notice.optString("kind")) ? "Bulletins" : "Messages";
        if (!beginDriverPage("notice")) return;
        openNotice = notice.optString("id");
        viewedFile = noticeState(notice);
        heading(notice.optString("title"));
        page.addView(text(date(notice.optString("at")) + ("bulletin".equals(notice.optString("kind"))
                ? " · Version " + notice.optInt("version") : ""), 14, GREY, false));
        space(page, 14);
        if ("bulletin".equals(notice.optString("kind"))) {
            LinearLayout documentSlot = column();
            page.addView(documentSlot, MATCH_PARENT, WRAP_CONTENT);
            openBulletin(notice, documentSlot, restoredPage, restoredZoom);
            addButton(page, "Back", R.drawable.driver_back, false, this::home);
            return;
        }
        if (!notice.optString("body").isEmpty()) page.addView(text(notice.optString("body"), 18,
                INK, false));
        boolean hasFile = !notice.optString("file").isEmpty();
        String fileKey = hasFile ? PhoneState.fileKey(
                "notice", notice.optString("id"), notice.optString("sha256")) : "";
        if (hasFile) addButton(page, "Read " + notice.optString("file"), R.drawable.driver_file, false,
                () -> openPdf("notices/" + notice.optString("id") + "/pdf", fileKey,
                        notice.optString("sha256"), notice.optString("title"), () -> notice(notice)));
        addButton(page, "Back", R.drawable.driver_back, false, this::home);
        page.post(this::visibleBadgeContent);
    }

    private void cancelBulletinRead() {
        DriverApi.DayRead outgoing = bulletinRead; bulletinRead = null;
        if (outgoing != null) outgoing.cancel(closingReads);
    }

    /**
     * Opens a create-document picker for the shown signed bulletin. Only one save or write runs at
     * a time, and the version is recorded so the result can be matched.
     */
    private void chooseSignedDestination(Presented bulletin) {
        if (!ensureGps() || !activeBulletin(bulletin) || !bulletin.ref().signed()) return;
        if (pickerOpen || writingSignedPdf) {
            message("A PDF save is already in progress.");
            return;
        }
        requestedSave = new BulletinVersion(bulletin);
        returnedSave = null; pickerOpen = true;
        Intent picker = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("application/pdf")
                .putExtra(Intent.EXTRA_TITLE, bulletin.filename());
        // Request code SAVE_SIGNED_PDF tags this picker's result.
        try { startActivityForResult(picker, SAVE_SIGNED_PDF); }
        catch (ActivityNotFoundException | SecurityException ex) {
            pickerOpen = false; requestedSave = null;
            message("A document location could not be opened.");
        }
    }

    /**
     * Handles the save location. It is used now if the same version is shown, kept if that
     * bulletin is about to reopen, and dropped otherwise.
     */
    private void signedSaveResult(int result, Intent data) {
        pickerOpen = false;
        if (result != RESULT_OK || data == null || data.getData() == null) {
            requestedSave = null; returnedSave = null; return;
        }
        Uri destination = data.getData();
        if (requestedSave == null || !"content".equals(destination.getScheme())) {
            if (requestedSave != null) message("The selected location cannot save this PDF.");
            requestedSave = null; returnedSave = null; return;
        }
        returnedSave = destination;
        if (requestedSave.matches(visibleBulletin)) {
            completeSignedSave(visibleBulletin);
        } else if (restoreBulletin != null || (screen.equals("notice")
                && openNotice.equals(requestedSave.ref().id()) && driver.equals(requestedSave.ref().owner()))) {
            // The save completes once the requested bulletin is shown again.
            return;
        } else {
            requestedSave = null; returnedSave = null;
            message("Open the signed bulletin and choose Save PDF again.");
        }
    }

    /**
     * Writes the signed PDF to the chosen location on bulletinWork. Both request fields are
     * cleared first, so each choice is used once. "wt" truncates any existing content.
     */
    private void completeSignedSave(Presented bulletin) {
        BulletinVersion request = requestedSave; Uri destination = returnedSave;
        requestedSave = null; returnedSave = null;
        if (request == null || destination == null || !request.matches(bulletin)
                || !activeBulletin(bulletin) || !bulletin.ref().signed()) return;
        writingSignedPdf = true;
        message("Saving signed PDF…");
        jobOn(bulletinWork, () -> {
            if (visibleBulletin != bulletin) throw new IOException("The selected bulletin changed.");
            try (OutputStream destinationStream =
                    getContentResolver().openOutputStream(destination, "wt")) {
                if (destinationStream == null) throw new IOException("The selected location could not be opened.");
                SignedBulletinPrint.write(destinationStream, bulletin.data().bytes, () -> visibleBulletin == bulletin);
            }
            return true;
        }, ignored -> {
            writingSignedPdf = false;
            if (visibleBulletin == bulletin) message("Signed PDF saved.");
        }, ex -> {
            writingSignedPdf = false;
            if (visibleBulletin == bulletin)
                message("Could not finish saving the signed PDF. Choose Save PDF to retry.");
        });
    }

    /**
     * Opens the system print dialog for the shown signed bulletin. Printing stops if another
     * bulletin takes its place.
     */
    private void printBulletin(Presented bulletin) {
        if (!ensureGps() || !activeBulletin(bulletin) || !bulletin.ref().signed()) return;
        PrintManager manager = getSystemService(PrintManager.class);
        if (manager == null) {
            message("Printing is unavailable on this phone.");
            return;
        }
        try {
            manager.print(bulletin.filename(), new SignedBulletinPrint(bulletin.filename(),
                    bulletin.pages(), bulletin.data().bytes, () -> visibleBulletin == bulletin), null);
        } catch (RuntimeException ex) { message("The print dialog could not be opened."); }
    }

    /**
     * Saves the destination, draft, picker and bulletin view. A checkpointed draft is saved by id;
     * otherwise a pending restore id is carried forward.
     */
    @Override protected void onSaveInstanceState(Bundle state) {
        if (extraPanel != null) state.putString("offerDevice", extraDevice);
        else if (!extraDestination.isEmpty()) state.putString("offerDevice", extraDestination);
        if (!extraDestination.isEmpty() && clockDestinationExpiry > 0L)
            state.putLong("clockReminderExpiresAt", clockDestinationExpiry);
        if (checkpointAttendance()) state.putString("attendanceDraft", attendanceDraftId);
        else if (!restoreAttendanceId.isEmpty()) state.putString("attendanceDraft", restoreAttendanceId);
        if (!attendancePickerId.isEmpty()) {
            state.putString("attendancePicker", attendancePickerId);
            state.putString("attendancePickerTicket", attendancePickerTicket);
        }
        super.onSaveInstanceState(state);
        BulletinRef current = visibleBulletin != null ? visibleBulletin.ref() : restoreBulletin;
        // With no bulletin loaded yet, the open bulletin's identity is rebuilt from the notice
        // list.
        if (current == null && screen.equals("notice")) {
            JSONObject notice = findNotice(openNotice);
            if (notice != null && "bulletin".equals(notice.optString("kind")))
                current = new BulletinRef(driver, phone.profile().optString("device"), openNotice,
                        notice.optString("digest"), !notice.isNull("signedAt"));
        }
        if (current == null) return;
        Bundle view = new Bundle();
        view.putString("owner", current.owner()); view.putString("device", current.device());
        view.putString("notice", current.id()); view.putString("digest", current.digest());
        view.putBoolean("signed", current.signed());
        view.putInt("page", visibleBulletin == null ? restoredPage : pageNumber);
        view.putInt("zoom", visibleBulletin == null ? restoredZoom : zoom);
        // The save hash is kept only while the picker is open for this bulletin, so its result can
        // still be used after recreation.
        if (pickerOpen && requestedSave != null && requestedSave.ref().equals(current))
            view.putString("saveHash", requestedSave.hash());
        state.putBundle("bulletinView", view);
    }

    /**
     * Reads the saved bulletin view. The id must be 36 lowercase hex or dash characters and the
     * digest 64 hex characters; otherwise nothing is restored. A zoom other than 2 becomes 1.
     */
    private void restoreBulletinState(Bundle state) {
        Bundle view = state == null ? null : state.getBundle("bulletinView");
        if (view == null) return;
        String owner = view.getString("owner", ""), device = view.getString("device", "");
        String notice = view.getString("notice", ""), digest = view.getString("digest", "");
        if (owner.isEmpty() || device.isEmpty() || !notice.matches("[a-f0-9-]{36}")
                || !digest.matches("[a-f0-9]{64}")) return;
        restoreBulletin = new BulletinRef(owner, device, notice, digest, view.getBoolean("signed"));
        restoredPage = Math.max(0, view.getInt("page"));
        restoredZoom = view.getInt("zoom") == 2 ? 2 : 1;
        String saved = view.getString("saveHash", "");
        if (restoreBulletin.signed() && saved.matches("[a-f0-9]{64}")) {
            requestedSave = new BulletinVersion(restoreBulletin, saved);
            pickerOpen = true;
        }
    }

    /**
     * Reopens the restored bulletin once, for the same driver, device and digest. A pending notice
     * for another id takes priority. A changed signed state resets page, zoom and save.
     */
    private boolean resumeBulletin() {
        BulletinRef target = restoreBulletin;
        if (target == null || driver.isEmpty()) return false;
        restoreBulletin = null;
        JSONObject notice = findNotice(target.id());
        if (!target.owner().equals(driver) || !target.device().equals(phone.profile().optString("device"))
                || notice == null || !target.digest().equals(notice.optString("digest"))
                || (!pending.isEmpty() && !pending.equals(target.id()))) {
            requestedSave = null; returnedSave = null; pickerOpen = false;
            restoredPage = 0; restoredZoom = 1;
            return false;
        }
        if (target.signed() == notice.isNull("signedAt")) {
            restoredPage = 0; restoredZoom = 1; requestedSave = null;
            returnedSave = null; pickerOpen = false;
        }
        if (pending.equals(target.id())) {
            pending = "";
            getIntent().removeExtra("notice");
        }
        notice(notice, restoredPage, restoredZoom);
        return true;
    }

    /**
     * After a configuration change the page is redrawn for the new width, unless the screen
     * changed first.
     */
    @Override public void onConfigurationChanged(Configuration next) {
        super.onConfigurationChanged(next);
        if (pdf == null || root == null) return;
        int expected = viewRevision;
        root.post(() -> { if (expected == viewRevision && pdf != null) drawPdf(); });
    }

    /**
     * Searches the loaded notices by id and returns null when none match.
     */
    private JSONObject findNotice(String id) {
        for (int i = 0; i < notices.length(); i++) {
            JSONObject notice = notices.optJSONObject(i);
            if (notice != null && id.equals(notice.optString("id"))) return notice;
        }
        return null;
    }

    /**
     * True only while this exact bulletin is shown to its owner and device with a completed
     * profile, its notice still has the same digest and signed state, and its advertised hash, if
     * any, matches the document.
     */
    private boolean activeBulletin(Presented bulletin) {
        if (DriverUpdates.required(this) || !phone.profile().optBoolean("profileCompleted") || bulletin == null
                || bulletin != visibleBulletin || !driver.equals(bulletin.ref().owner())
                || !bulletin.ref().device().equals(phone.profile().optString("device"))) return false;
        JSONObject notice = findNotice(bulletin.ref().id());
        if (notice == null || !bulletin.ref().digest().equals(notice.optString("digest"))
                || bulletin.ref().signed() == notice.isNull("signedAt")) return false;
        String advertised = BulletinDocument.advertised(notice, bulletin.ref().signed());
        return advertised.isEmpty() || advertised.equalsIgnoreCase(bulletin.data().hash);
    }

    /**
     * Checks online whether the shown bulletin is still current. A different hash reopens it; an
     * unreachable server goes offline.
     */
    private void recheckBulletin(JSONObject notice, Presented shown) {
        String expiringToken = token;
        DriverApi.DayRead read = new DriverApi.DayRead(); cancelBulletinRead(); bulletinRead = read;
        jobOn(bulletinWork, () -> api.bulletin(shown.ref().id(), shown.ref().signed(), "",
                expiringToken, read), fresh -> {
            if (bulletinRead != read || !activeBulletin(shown)) return;
            bulletinRead = null;
            if (!fresh.hash.equalsIgnoreCase(shown.data().hash)) {
                notice(notice);
            } else if (!offline) {
                setSignatureConnected(true);
                message("");
            }
        }, ex -> {
            if (bulletinRead != read || !activeBulletin(shown)) return;
            bulletinRead = null;
            if (unavailable(ex)) showOffline();
            else notice(notice);
        });
    }

    /**
     * Loads a bulletin PDF on bulletinWork, from the phone cache offline or from the server
     * online. A 403, 404 or 410 forgets the stored copy. The result is used only if the read and
     * the view are still current.
     */
    private void openBulletin(JSONObject notice, LinearLayout documentSlot, int restoredPage, int restoredZoom) {
        boolean signed = !notice.isNull("signedAt");
        boolean online = !offline;
        String bearer = token, owner = driver, device = phone.profile().optString("device");
        String key;
        try { key = BulletinDocument.key(notice, signed); }
        catch (IllegalArgumentException ex) { message("Invalid bulletin document."); return; }
        BulletinRef ref = new BulletinRef(owner, device, notice.optString("id"), notice.optString("digest"), signed);
        String expectedHash = BulletinDocument.advertised(notice, signed);
        int expectedView = viewRevision;
        DriverApi.DayRead read = new DriverApi.DayRead(); bulletinRead = read;
        message(signed ? "Opening signed PDF…" : "Opening bulletin PDF…");
        jobOn(bulletinWork, () -> {
            if (!online) return new LoadedPdf(phone.cachedBulletin(owner, device, key, expectedHash), true);
            BulletinDocument data;
            try {
                data = api.bulletin(ref.id(), signed, expectedHash, bearer, read);
            } catch (Exception ex) {
                if (ex instanceof DriverApi.Failure failure
                        && (failure.status == 403 || failure.status == 404 || failure.status == 410))
                    phone.forgetBulletin(owner, device, key);
                throw ex;
            }
            // A cancelled read is not stored on the phone; a failed store still shows the fresh bulletin.
            if (read.cancelled()) return new LoadedPdf(data, false);
            try { phone.storeBulletin(owner, device, key, data); return new LoadedPdf(data, true); }
            catch (Exception ignored) { return new LoadedPdf(data, false); }
        }, loaded -> onBulletinPdfLoaded(read, expectedView, owner, device, documentSlot,
                restoredPage, restoredZoom, ref, notice, signed, key, loaded),
                ex -> onBulletinReadFailed(read, expectedView, signed, owner, device, notice, documentSlot, ex));
    }

 
    /**
     * Shows the loaded PDF. After the first page renders, it records the shown version and adds
     * the signature form or the signed actions.
     */
    private void onBulletinPdfLoaded(DriverApi.DayRead read, int revision, String account,
                                     String device, LinearLayout body, int expectedPage,
                                     int expectedZoom, BulletinRef expected, JSONObject notice,
                                     boolean signed, String key, LoadedPdf loaded) {
        if (bulletinRead != read || revision != viewRevision || !ensureGps()) return;
        // Clearing the read makes any later callback for this same read return early.
        bulletinRead = null;
        if (!account.equals(driver) || !device.equals(phone.profile().optString("device"))) return;
        BulletinDocument data = loaded.data();
        message(loaded.offlineSaved() ? "" : "This PDF could not be saved for offline viewing.");
        // Runs once after the first page renders, and only for the same driver and device.
        Consumer<Integer> shown = pages -> {
            if (!account.equals(driver) || !device.equals(phone.profile().optString("device"))) return;
            restoredPage = 0;
            restoredZoom = 1;
            Presented presented = new Presented(expected, data, BulletinDocument.filename(notice.optString("title"),
                    notice.optInt("version"), name), pages);
            visibleBulletin = presented;
            paper.invalidate();
            if (!signed) {
                if (notice.optBoolean("closed")) {
                    body.addView(text("Bulletin closed", 16, GREY, true));
                } else {
                    signatureHost = body;
                    signatureForm = column();
                    signature(signatureForm, notice, presented);
                    reconnectToSign = text("Connect to AutoTonk to sign this bulletin.", 16, GREY, false);
                    setSignatureConnected(!offline);
                }
            } else {
                space(body, 14);
                body.addView(text("Signed · " + date(notice.optString("signedAt")), 16, INK, true));
                if (!notice.isNull("signedDeclaration") && !notice.optString("signedDeclaration").isEmpty())
                    body.addView(text(notice.optString("signedDeclaration"), 15, GREY, false));
                addButton(body, "Save PDF", R.drawable.driver_file, true, () -> chooseSignedDestination(presented));
                addButton(body, "Print", R.drawable.driver_print, false, () -> printBulletin(presented));
                // A save location chosen before recreation is used now that the bulletin is
                // visible again.
                if (requestedSave != null && returnedSave != null) completeSignedSave(presented);
            }
        };
        // Forgets the stored copy for this key before showing the retry.
        Consumer<Exception> failed = problem -> {
            visibleBulletin = null;
            closePdf();
            phone.forgetBulletin(account, device, key);
            bulletinProblem(notice, body, problem);
        };
        attachPdf(body, data.bytes, expectedPage, expectedZoom, shown, failed);
    }

    /**
     * An unsigned bulletin with a stored copy falls back to offline when the server is
     * unreachable; otherwise a retry is shown.
     */
    private void onBulletinReadFailed(DriverApi.DayRead read, int revision, boolean signed, String account,
                                      String device, JSONObject notice, LinearLayout body, Exception problem) {
        if (bulletinRead != read || revision != viewRevision) return;
        bulletinRead = null;
        if (!signed && unavailable(problem) && phone.has(account, BulletinDocument.key(notice, false))) showOffline();
        else bulletinProblem(notice, body, problem);
    }

    /**
     * Replaces the document slot with the error text and a retry button.
     */
    private void bulletinProblem(JSONObject notice, LinearLayout body, Exception problem) {
        body.removeAllViews();
        message(problem.getMessage() == null ? "The bulletin PDF is unavailable." : problem.getMessage());
        addButton(body, "Retry PDF", R.drawable.driver_refresh, false, () -> notice(notice));
    }

    /**
     * Records a bulletin as opened once its first page is actually visible on screen, then
     * journals the open locally and starts delivering pending reads.
     */
    private void bulletinPageDrawn(ImageView rendered) {
        Presented shown = visibleBulletin;
        if (shown == null || recordedPage || renderedPage != 0 || !foreground
                || rendered != paper || !rendered.isShown() || !rendered.hasWindowFocus()
                || !rendered.isAttachedToWindow() || rendered.getWindowVisibility() != View.VISIBLE
                || rendered.getDrawable() == null
                || !rendered.getGlobalVisibleRect(new Rect())) return;
        BulletinRef ref = shown.ref();
        JSONObject current = findNotice(ref.id());
        if (!driver.equals(ref.owner()) || current == null
                || !ref.digest().equals(current.optString("digest"))
                || ref.signed() == current.isNull("signedAt")) return;
        PhoneState.BulletinOpen open = new PhoneState.BulletinOpen(ref.id(), ref.digest(), shown.data().hash,
                READ_CLOCK.format(Instant.now()), ref.signed());
        recordedPage = true;
        // When the listing already covers this open, only the badge changes and nothing is
        // journaled.
        if (open.coveredBy(PhoneState.BulletinListing.from(current))) {
            seenBadge("bulletins", List.of(ref.id()));
            return;
        }
        // Journaled on readJournal in order. If the journal write fails, recordedPage is reset so
        // the next draw tries again.
        readJournal.execute(() -> {
            try {
                phone.bulletinOpened(ref.owner(), ref.device(), open);
            } catch (Exception failure) {
                main.post(() -> {
                    if (shown == visibleBulletin) recordedPage = false;
                });
                return;
            }
            main.post(() -> {
                if (!isDestroyed() && driver.equals(ref.owner())
                        && liveDevice.equals(ref.device())) {
                    seenBadge("bulletins", List.of(ref.id()));
                    deliverBulletinReads();
                }
            });
        });
    }

    /**
     * Sends the locally journalled bulletin reads to the server, one at a time. A request made
     * while a delivery is running is repeated once it finishes.
     */
    private void deliverBulletinReads() {
        // Sends only for the inbox from the latest sync and the same session.
        ReadInbox inbox = liveReadInbox;
        if (inbox == null || offline || token.isEmpty() || driver.isEmpty() || liveDevice.isEmpty()
                || !driver.equals(inbox.owner()) || !liveDevice.equals(inbox.device())
                || isDestroyed()) return;
        if (sendingReads) {
            readAgain = true;
            return;
        }
        sendingReads = true;
        String account = driver;
        String device = liveDevice;
        String sessionToken = token;
        int reconciledGeneration = generation;
        jobOn(readDelivery, () -> {
            for (PhoneState.BulletinOpen open : phone.pendingBulletinReads(account, device, inbox.bulletins(),
                    () -> reconciledGeneration == generation && liveReadInbox == inbox)) {
                if (reconciledGeneration != generation || liveReadInbox != inbox
                        || Thread.currentThread().isInterrupted()) break;
                try {
                    JSONObject server = api.call("notices/" + open.id() + "/read", sessionToken,
                            open.body());
                    // A readAt that does not parse throws and ends this delivery, and the read
                    // stays pending.
                    Instant.parse(server.getString("readAt"));
                } catch (DriverApi.AccessChanged revoked) {
                    throw revoked;
                } catch (DriverApi.Failure permanent) {
                    // Only these server rejections settle the read; any other failure leaves it pending.
                    if (permanent.status != 400 && permanent.status != 403 && permanent.status != 404
                            && permanent.status != 409 && permanent.status != 410) throw permanent;
                }
                phone.settleBulletinRead(account, device, open);
            }
            return true;
        }, ignored -> finishReadDelivery(), ignored -> finishReadDelivery());
    }

    /**
     * Releases the delivery flag and runs one more delivery if it was asked for meanwhile.
     */
    private void finishReadDelivery() {
        sendingReads = false;
        if (readAgain) {
            readAgain = false;
            deliverBulletinReads();
        }
    }

    /**
     * Builds the signature panel with a declaration checkbox and an ink pad. Submitting needs the
     * bulletin still current and online, the box ticked and some ink drawn.
     */
    private void signature(LinearLayout body, JSONObject notice, Presented mayBeSigned) {
        final String declaration = "I confirm I have read and understood the requirements of this document and agree to abide by it’s content.";
        space(body, 14);
        LinearLayout panel = column();
        panel.setPadding(dp(12), dp(10), dp(12), dp(12));
        panel.setBackground(DriverControls.shape(this, DriverControls.WHITE, LINE, 12, 1));
        body.addView(panel, MATCH_PARENT, WRAP_CONTENT);
        CheckBox agree = new CheckBox(this);
        agree.setText(declaration);
        agree.setTextColor(INK);
        agree.setTextSize(16);
        agree.setMinHeight(dp(48));
        agree.setPaddingRelative(dp(6), dp(4), dp(2), dp(6));
        panel.addView(agree, MATCH_PARENT, WRAP_CONTENT);
        space(panel, 6);
        panel.addView(text("Your signature", 14, INK, true));
        space(panel, 5);
        InkPad pad = new InkPad(this);
        panel.addView(pad, MATCH_PARENT, dp(160));
        addButton(panel, "Clear signature", R.drawable.driver_refresh, false, pad::clear);
        signatureSubmit = addButton(body, "Submit signature", R.drawable.driver_pen, true, () -> {
            if (submittingSignature != null || inFlight || !ensureGps()) return;
            JSONObject latest = findNotice(mayBeSigned.ref().id());
            if (!activeBulletin(mayBeSigned) || offline || token.isEmpty()
                    || latest == null || latest.optBoolean("closed")) {
                message("Reopen the current bulletin online before signing.");
                return;
            }
            if (!agree.isChecked() || !pad.hasInk()) {
                message("Confirm you have read the bulletin and draw your signature.");
                return;
            }
            BulletinVersion submitting = new BulletinVersion(mayBeSigned);
            submittingSignature = submitting;
            inFlight = true;
            updateSignatureButton();
            String sessionToken = token, ink = pad.snapshot();
            job(() -> {
                JSONObject request = DriverApi.json("digest", mayBeSigned.ref().digest(),
                        "documentSha256", mayBeSigned.data().hash, "declaration", declaration,
                        "ink", new JSONArray(ink));
                JSONObject receipt = api.call("notices/" + mayBeSigned.ref().id() + "/sign",
                        sessionToken, request);
                // The receipt must carry a time, a 64-hex signed hash and the same declaration
                // text.
                if (receipt.getString("at").isEmpty()
                        || !receipt.optString("signedSha256").matches("[a-fA-F0-9]{64}")
                        || !declaration.equals(receipt.optString("signedDeclaration")))
                    throw new IOException("The signature receipt could not be confirmed. Check its status.");
                try {
                    phone.cacheSignedReceipt(mayBeSigned.ref().owner(), mayBeSigned.ref()
                            .device(), mayBeSigned.ref().id(), mayBeSigned.ref().digest(),
                            receipt);
                } catch (Exception keepServerReceipt) {
                }
                return receipt;
            }, receipt -> {
                finishSignatureSubmission();
                liveReadInbox = null;
                // The local notice is updated only when its digest is unchanged, then reopened if
                // its state changed, followed by a sync.
                JSONObject current = findNotice(mayBeSigned.ref().id());
                if (current != null && mayBeSigned.ref().digest().equals(current.optString("digest"))) {
                    try {
                        current.put("signedAt", receipt.get("at"));
                        current.put("signedSha256", receipt.get("signedSha256"));
                        current.put("signedDeclaration", receipt.get("signedDeclaration"));
                    } catch (JSONException ignored) { }
                    if (screen.equals("notice") && openNotice.equals(mayBeSigned.ref().id())
                            && !viewedFile.equals(noticeState(current))) notice(current);
                }
                sync();
            }, problem -> {
                finishSignatureSubmission();
                if (submitting.matches(visibleBulletin) && signatureHost != null) {
                    // A 400 or 422 keeps the form so the driver can correct it; any other failure
                    // replaces it with a status check.
                    if (problem instanceof DriverApi.Failure
                            && ((DriverApi.Failure) problem).status == 400
                            || problem instanceof DriverApi.Failure
                            && ((DriverApi.Failure) problem).status == 422) {
                        message(problem.getMessage());
                        return;
                    }
                    LinearLayout failedTarget = signatureHost;
                    visibleBulletin = null;
                    closePdf();
                    failedTarget.removeAllViews();
                    message(problem.getMessage() == null
                            ? "The signature result could not be confirmed." : problem.getMessage());
                    addButton(failedTarget, "Check signature status", R.drawable.driver_refresh,
                            false, () -> {
                                home();
                                sync();
                            });
                }
            });
        });
        updateSignatureButton();
    }

    /**
     * Disables the button during any signature upload, and shows the submitting label only for the
     * bulletin on screen.
     */
    private void updateSignatureButton() {
        if (signatureSubmit == null) return;
        boolean mine = submittingSignature != null && submittingSignature.matches(visibleBulletin);
        signatureSubmit.setEnabled(submittingSignature == null);
        signatureSubmit.setText(mine ? "Submitting signature…" : "Submit signature");
    }


    private void finishSignatureSubmission() {
        submittingSignature = null;
        inFlight = false;
        updateSignatureButton();
    }

    /**
     * Opens a PDF from the phone offline or from the server online. It checks the SHA-256 against
     * expectedHash, keeps fresh bytes only online, and shows them if the view is unchanged.
     */
    private void openPdf(String path, String fileKey, String expectedHash, String title, Runnable back) {
        if (!ensureGps()) return;
        String sessionToken = token, sessionDriver = driver;
        boolean currentlyOffline = offline;
        int expectedView = viewRevision;
        message("Opening document…");
        job(() -> {
            byte[] data;
            if (currentlyOffline) {
                if (!phone.has(sessionDriver, fileKey)) throw new IOException("Open this PDF online first.");
                data = phone.get(sessionDriver, fileKey);
            } else {
                try { data = api.bytes(path, sessionToken, null); }
                catch (DriverApi.Failure failure) {
                    // Drop the cached copy when the server refuses or no longer has this file.
                    if (failure.status == 404 || failure.status == 409 || failure.status == 410
                            || failure.status == 403) phone.forget(sessionDriver, fileKey);
                    throw failure;
                }
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            String actual = hex(digest.digest(data));
            // A mismatch forgets the stored copy so the next open fetches it again.
            if (!actual.equals(expectedHash)) {
                phone.forget(sessionDriver, fileKey);
                throw new IOException("Document integrity check failed.");
            }
            if (!currentlyOffline) phone.put(sessionDriver, fileKey, data);
            return data;
        }, data -> {
            if (expectedView != viewRevision || !beginDriverPage("pdf")) return;
            openFileKey = fileKey;
            if (path.startsWith("knowledge/") && path.endsWith("/pdf"))
                knowledgeBadgeKey = path.substring("knowledge/".length(),
                        path.length() - "/pdf".length());
            pdfBack = back;
            heading(title);
            attachPdf(page, data, 0, 1, pages -> { }, problem -> {
                phone.forget(sessionDriver, fileKey);
                closePdf();
                problem(problem);
            });
            addButton(page, "Back", R.drawable.driver_back, false, back);
        }, this::problem);
    }

    /**
     * Replaces any PDF state and builds page controls and a zoomable image. rendered runs once
     * after the first page; failed handles errors until then.
     */
    private void attachPdf(LinearLayout body, byte[] data, int requestedPage, int requestedZoom,
                           Consumer<Integer> rendered, Consumer<Exception> failed) {
        pdf = new DriverPdfPages(this, main, data);
        pdfReady = rendered;
        pdfError = failed;
        pdfCount = 0;
        pageNumber = Math.max(0, requestedPage);
        zoom = requestedZoom == 2 ? 2 : 1;
        LinearLayout controls = new LinearLayout(this);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        body.addView(controls, MATCH_PARENT, WRAP_CONTENT);
        previousPage = DriverControls.iconButton(this, "Previous", R.drawable.driver_back, () -> {
            if (pageNumber > 0) {
                pageNumber--;
                drawPdf();
            }
        });
        nextPage = DriverControls.iconButton(this, "Next", R.drawable.driver_next, () -> {
            if (pageNumber + 1 < pdfCount) {
                pageNumber++;
                drawPdf();
            }
        });
        controls.addView(previousPage, dp(48), dp(48));
        LinearLayout.LayoutParams nextParams = new LinearLayout.LayoutParams(dp(48), dp(48));
        nextParams.setMarginStart(dp(6));
        controls.addView(nextPage, nextParams);
        pageLabel = text("", 14, GREY, false);
        pageLabel.setGravity(Gravity.CENTER);
        controls.addView(pageLabel, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        controls.addView(DriverControls.iconButton(this, "Zoom", R.drawable.driver_zoom, () -> {
                    zoom = zoom == 1 ? 2 : 1;
                    drawPdf();
                }), dp(48), dp(48));
        space(body, 10);
        HorizontalScrollView scrollX = new HorizontalScrollView(this);
        body.addView(scrollX);
        paper = new ImageView(this) {
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                // A knowledge PDF counts as seen only once its first page is actually on screen.
                if (!knowledgeBadgeKey.isEmpty() && !recordedPage && renderedPage == 0
                        && foreground && this == paper && isShown() && hasWindowFocus()
                        && isAttachedToWindow() && getWindowVisibility() == View.VISIBLE
                        && getDrawable() != null && getGlobalVisibleRect(new Rect())) {
                    recordedPage = true;
                    seenBadge("knowledge", List.of(knowledgeBadgeKey));
                }
                bulletinPageDrawn(this);
            }
        };
        // Scrolling redraws the first page so its on-screen check runs again.
        if (screen.equals("notice") || !knowledgeBadgeKey.isEmpty())
            scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
                if (recordedPage || renderedPage != 0 || paper == null) return;
                paper.invalidate();
            });
        scrollX.addView(paper);
        previousPage.setEnabled(false);
        nextPage.setEnabled(false);
        drawPdf();
    }

    /**
     * Example: bytes 0x0f and 0xff give "0fff"; each byte becomes two lowercase hex digits.
     */
    private static String hex(byte[] source) {
        StringBuilder result = new StringBuilder();
        for (byte value : source) result.append(String.format(Locale.ROOT, "%02x", value));
        return result.toString();
    }

	
	/**
	 * Renders the current page at width max(200 dp, screen width − 36 dp) × zoom. Example: 1080 px
	 * at density 2.75 gives 981 px, or 1962 px at zoom 2.
	 */
	private void drawPdf() {
		DriverPdfPages reader = pdf;
		if (reader == null) return;
		renderedPage = -1;
		var width = Math.max(dp(200), getResources().getDisplayMetrics().widthPixels - dp(36)) * zoom;
		reader.render(pageNumber, width, new DriverPdfPages.Result() {
			public void rendered(Bitmap image, int page, int count) {
				// A page that arrives after the document was closed or replaced is discarded.
				if (pdf != reader || !driverUiReady() || !ensureGps()) {
					image.recycle();
					return;
				}
				renderedPage = page;
				// The page and count come from the renderer, so the label and buttons follow the
				// page actually drawn.
				pageNumber = page;
				pdfCount = count;
				paper.setImageBitmap(image);
				paper.setLayoutParams(new FrameLayout.LayoutParams(image.getWidth(), image.getHeight()));
				pageLabel.setText("Page " + (page + 1) + " of " + count);
				previousPage.setEnabled(page > 0);
				nextPage.setEnabled(page + 1 < count);
				paper.setContentDescription("Document page " + (page + 1));
				var ready = pdfReady;
				pdfReady = null;
				if (ready != null) ready.accept(count);
			}
			
			public void failed(Exception problem) {
				if (pdf != reader) return;
				// Before the first page it uses the caller's handler; after that it shows the
				// error.
				if (pdfReady == null) problem(problem); else pdfError.accept(problem);
			}
		});
	}
	
	/**
	 * Shows either the signature form or the reconnect text in the host and removes the other.
	 */
	private void setSignatureConnected(boolean connected) {
		if (signatureHost == null) return;
		var form = connected ? signatureForm : reconnectToSign;
		var other = connected ? reconnectToSign : signatureForm;
		if (other.getParent() == signatureHost) signatureHost.removeView(other);
		if (form.getParent() == null) signatureHost.addView(form, MATCH_PARENT, WRAP_CONTENT);
	}
	
	/**
	 * Closes the renderer and clears the views and callbacks that belong to the PDF.
	 */
	private void closePdf() {
		if (pdf != null) pdf.close();
		pdf = null;
		pdfReady = null;
		pdfError = null;
		signatureForm = null;
		signatureHost = null;
		signatureSubmit = null;
		reconnectToSign = null;
		renderedPage = -1;
		if (paper != null) {
			paper.setImageDrawable(null);
			paper = null;
		}
	}
	
	/**
	 * Back follows the app's own screen hierarchy: a clock edit returns to its day, a form to its
	 * day or home, a PDF to its caller, and a password change to sign-in.
	 */
	@Override
	public void onBackPressed() {
		if (enforceUpdate()) {
			return;
		}
		if (!bootstrapped) {
			finish();
			return;
		}
		if (screen.equals("profileSetup")) {
			finish();
			return;
		}
		if (clockEditDay != null) {
			openShiftDay(clockEditDay);
			return;
		}
		if (screen.equals("attendance")) {
			if (openDay != null) {
				openShiftDay(openDay);
			} else {
				home();
			}
			return;
		}
		if (screen.equals("shiftDay")) {
			home();
			return;
		}
		if (screen.equals("pdf") && pdfBack != null) {
			pdfBack.run();
			return;
		}
		if (screen.equals("search") || screen.equals("notice")) {
			home();
			return;
		}
		if (screen.equals("change")) {
			loginScreen();
			return;
		}
		super.onBackPressed();
	}
	
	/**
	 * On Android 13 and later, registers a platform back callback while a screen with its own back handling is shown.
	 */
	private void updateSystemBack(String value) {
		if (Build.VERSION.SDK_INT < 33) return;
		boolean handlesBack = switch (value) {
			case "search", "notice", "profileSetup", "attendance", "shiftDay", "pdf", "updateCheck", "clockEdit", "change" ->
				true;
			default -> false;
		};
		if (handlesBack && unregisterBack == null) {
			unregisterBack = PlatformBack.listen(this, this::onBackPressed);
		} else if (!handlesBack && unregisterBack != null) {
			unregisterBack.run();
			unregisterBack = null;
		}
	}
	
	/**
	 * The bulletin listings from one sync, tied to its owner and device.
	 */
	private record ReadInbox(String owner, String device, Map<String, PhoneState.BulletinListing> bulletins) {
	}
	
	/**
	 * A bulletin on screen: its identity, bytes, save filename and page count.
	 */
	private record Presented(BulletinRef ref, BulletinDocument data, String filename, int pages) {
	}
	
	/**
	 * Wraps the platform back dispatcher, available on API 33 and later.
	 */
	static final class PlatformBack {
		/**
		 * Registers the runnable as a back callback and returns a runnable that unregisters it.
		 */
		static Runnable listen(Activity activity, Runnable runnable) {
			OnBackInvokedDispatcher dispatcher = activity.getOnBackInvokedDispatcher();
			OnBackInvokedCallback callback = runnable::run;
			dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
			return () -> dispatcher.unregisterOnBackInvokedCallback(callback);
		}
	}
	
	/**
	 * The subject and dot of a message row. setUnread returns early when the dot already matches,
	 * which skips resetting the typeface.
	 */
	private record MessageRow(TextView subject, View dot) {
		void setUnread(boolean unread) {
			int visibility = unread ? View.VISIBLE : View.GONE;
			if (dot.getVisibility() == visibility) return;
			subject.setTypeface(Typeface.DEFAULT, unread ? Typeface.BOLD : Typeface.NORMAL);
			dot.setVisibility(visibility);
		}
	}
	
	/**
	 * A loaded bulletin and whether it was saved for offline use.
	 */
	record LoadedPdf(BulletinDocument data, boolean offlineSaved) {
	}
	
	/**
	 * The result of one sync: the notice and document lists plus their read inbox.
	 */
	private record LoadedInbox(JSONObject index, ReadInbox reads) {
	}
	
	/**
	 * One accept or ignore for an offer, tied to the owner and device that made it.
	 */
	private record ExtraDecision(String owner, String device, DriverExtraShifts.Offer offer, boolean accept) {
	}
	
	/**
	 * A day, its elapsedRealtime check time, and whether it came from a day read rather than a
	 * month read.
	 */
	private record DayObservation(JSONObject day, long checked, boolean fromDay) {
	}
	
	/**
	 * A bulletin identity plus document hash. matches requires both to equal the shown bulletin,
	 * so a new download with a different hash does not match.
	 */
	private record BulletinVersion(BulletinRef ref, String hash) {
		BulletinVersion(Presented presented) {
			this(presented.ref(), presented.data().hash);
		}
		
		boolean matches(Presented presented) {
			return presented != null && ref.equals(presented.ref()) && hash.equals(presented.data().hash);
		}
	}
	
	/**
	 * Identifies a bulletin version by owner, device, notice id, digest and signed state.
	 */
	record BulletinRef(String owner, String device, String id, String digest, boolean signed) {
	}
}
