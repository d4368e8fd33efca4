package uk.co.jalsabex.driver;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.core.view.WindowCompat;
import androidx.fragment.app.FragmentActivity;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DriverActivity extends FragmentActivity {
    /**
     * Minimum gap between non-forced update-policy checks, in elapsed-realtime milliseconds.
     */
    private static final long RECENT_ROTA = 300_000L;
    private static final int GPS_FOREGROUND = 44;
    private static final int GPS_BACKGROUND = 45;
    private static final int SAVE_SIGNED_PDF = 42;
    private static final int INK = 0xff1c2025, RED = 0xffaf112c, GREY = 0xff505964, LINE = 0xffd7dbe1;
    /**
     * Formats instants in UTC with exactly three fractional-second digits.
     */
    private static final DateTimeFormatter READ_CLOCK = new DateTimeFormatterBuilder()
            .appendInstant(3).toFormatter();
    /**
     * Static, so entries outlive a recreated activity instance. The concurrent map allows access
     * from the several executors.
     */
    private static final ConcurrentMap<String, ExtraDecision> extraWrites = new ConcurrentHashMap<>();
    private AttendanceDraftStore attendanceDrafts;
    private AttendanceForm attendanceForm, pickerForm;
    private volatile DriverBadges badges;
    private DriverBadges syncingBadges;
    private boolean badgesAgain, bootstrapped, enrollingGps, extraAgain, extraReady, extraSelected,
            gpsStarted, leavingForUpdate, pickerOpen, policyInFlight, promptOnLaunch, readAgain,
            readingDraftFile, recordedPage, registrationAgain, registrationQueued, sendingReads,
            startupChecked, writingSignedPdf;
    private volatile boolean foreground;
    private DriverApi.DayRead bulletinRead, extraRead, readingDay;
    private long clockDestinationExpiry, monthCheckedAt, searchRequest;
    private JSONObject clockEditDay, liveMonth, openDay;
    private DriverClockEditor clockEditor;
    private int clockSequence, draftFileRead, pageNumber, pdfCount, restoredPage, zoom;
    private DriverShiftClock.State clockState;
    private DriverContactForm contacts;
    private LocalDate dayShownOn;
    private DriverExtraShifts.Listing extraData;
    private ExtraDecision extraDecision, extraUnconfirmed;
    private DriverExtraShifts extraPanel;
    private volatile ReadInbox liveReadInbox;
    private Spinner loginPicker;
    private DriverControls.Navigation navigation;
    private ImageButton nextPage, previousPage;
    private LinearLayout page, root, shiftTabs, signatureForm, signatureHost;
    private TextView pageLabel, reconnectToSign, status;
    private ImageView paper;
    private DriverPdfPages pdf;
    private Runnable pdfBack, unregisterBack;
    private Consumer<Exception> pdfError;
    private Consumer<Integer> pdfReady;
    private PhoneState phone;
    private DriverShiftClock readingClock, shiftClock;
    private BulletinVersion requestedSave, submittingSignature;
    private BulletinRef restoreBulletin;
    private Uri returnedSave;
    private Button rosterRetry, signatureSubmit;
    private ScrollView scroll;
    private volatile int shiftRequest;
    private DriverShifts shifts;
    private DriverShiftClock.Action unconfirmedClock;
    private volatile Presented visibleBulletin;
    /**
     * Single-thread executors run their tasks one at a time, in submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ExecutorService updateCheck = Executors.newSingleThreadExecutor();
    private final ExecutorService registrationWork = Executors.newSingleThreadExecutor();
    /**
     * -1 means no recent check; it is set again after a failed check.
     */
    private long lastPolicyCheck = -1;
    private final ExecutorService interactiveWork = Executors.newFixedThreadPool(2);
    private final ExecutorService bulletinWork = Executors.newFixedThreadPool(2);
    private final ExecutorService readJournal = Executors.newSingleThreadExecutor();
    private final ExecutorService readDelivery = Executors.newSingleThreadExecutor();
    private final ExecutorService badgeWork = Executors.newSingleThreadExecutor();
    private int badgeGeneration = -1;
    private String knowledgeBadgeKey = "";
    private final Map<String, MessageRow> messageRows = new HashMap<>();
    private int restoredZoom = 1;
    private final ExecutorService rotaReads = Executors.newFixedThreadPool(2);
    private final ExecutorService closingReads = Executors.newSingleThreadExecutor();
    private final Map<String, DayObservation> liveDays = new HashMap<>();
    private String liveDevice = "";
    DriverApi api = new DriverApi();
    private final List<String> pickerIds = new ArrayList<>();
    private final List<String> pickerNames = new ArrayList<>();
    private String clockFeedback = "";
    private int clockWriteGeneration = -1;
    private String attendanceDraftId = "";
    private String restoreAttendanceId = "";
    private String attendancePickerId = "", attendancePickerTicket = "";
    private boolean attendanceAvailable = true;
    private String extraDestination = "";
    private String extraOwner = "";
    private String extraDevice = "";
    private String extraFeedback = "";
    private String extraReadStatus = "";
    private final Runnable pollExtra = this::loadExtraShifts;
    private String shiftMonth = "", selectedShiftDate = "";
    private JSONArray roster = new JSONArray(), notices = new JSONArray(), library = new JSONArray();
    private String token = "", driver = "", name = "", pending = "", tab = "Bulletins",
            screen = "login", query = "";
    private boolean offline, inFlight, syncing, resumed;
    private final Runnable pollShifts = () -> {
        DriverShifts shifts = this.shifts;
        if (shifts != null && resumed && !offline) loadShifts(shifts.month(), true);
    };
    private String sessionRenewal = "", openNotice = "", openFileKey = "", viewedFile = "";
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable expiryBadge = this::paintBadges;
    /**
     * Reschedules itself every 60,000 ms only while resumed; once paused, the chain stops until it
     * is posted again.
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
    private final ConnectivityManager.NetworkCallback networkChange = new ConnectivityManager.NetworkCallback() {
        @Override public void onAvailable(Network network) {
            // Network callbacks do not arrive on the main thread; all UI and field access is
            // posted to it.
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

        @Override public void onLost(Network network) {
            main.post(() -> {
                // onLost fires per network, so offline is shown only when no active network
                // remains.
                if (!driverUiReady() || !resumed || driver.isEmpty() || offline || inFlight) return;
                ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
                if (connectivity.getActiveNetwork() == null) showOffline();
            });
        }
    };
    private final BroadcastReceiver received = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // The update-policy broadcast is handled before the readiness check, so it works even
            // before the driver UI has started.
            if ("uk.co.jalsabex.driver.UPDATE_POLICY".equals(intent.getAction())) {
                if (enforceUpdate()) return;
                checkUpdate(true);
                return;
            }
            if (!driverUiReady()) return;
            if ("uk.co.jalsabex.driver.GPS_CHANGED".equals(intent.getAction())
                    || LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
                // Clearing the flag makes checkTracking evaluate GPS again rather than treating it
                // as already started.
                gpsStarted = false;
                checkTracking();
                return;
            }
            if (intent.hasExtra("offerDevice")) {
                // Offer broadcasts are ignored unless the activity is resumed and they target the
                // device currently being shown.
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
    private volatile int generation, viewRevision;
    private long leftAt;
    private int renderedPage = -1;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        DriverPdfPages.discardInterruptedFile(this);
        phone = new PhoneState(this, api);
        attendanceDrafts = new AttendanceDraftStore(this, phone);
        if (state != null) {
            extraDestination = state.getString("offerDevice", "");
            clockDestinationExpiry = state.getLong("clockReminderExpiresAt");
            restoreAttendanceId = state.getString("attendanceDraft", "");
            attendancePickerId = state.getString("attendancePicker", "");
            attendancePickerTicket = state.getString("attendancePickerTicket", "");
        }
        api.clearAccess();
        // This callback may arrive off the main thread. A failure to remember the requirement is
        // ignored, and enforcement is still posted to the main thread.
        api.onUpdateRequired(required -> { try { DriverUpdates.remember(
                getApplicationContext(), required);
        } catch (Exception ignored) {} main.post(() -> { if (enforceUpdate()) return;
                    checkUpdate(true);
                }); });
        DriverMessaging.channel(this);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        pending = getIntent().getStringExtra("notice");
        if (pending == null) pending = "";
        String action = getIntent().getAction();
        // A notice intent without an offer overrides any destination restored from saved state.
        if (("uk.co.jalsabex.driver.EXTRA_SHIFTS".equals(action)
                || "uk.co.jalsabex.driver.SHIFT_CLOCK".equals(action))
                && getIntent().hasExtra("offerDevice")) {
            readExtraDestination(getIntent());
        }
        else if (!pending.isEmpty()) {
            extraDestination = "";
        }
        restoreBulletinState(state);
        if (DriverUpdates.required(this)) startupPolicyScreen(true);
        else checkUpdate(true);
    }

    /**
     * With checking true, only the heading is shown; otherwise a retry button is offered. Sign out
     * is offered whenever a device is stored.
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

    private void checkUpdate(boolean now) {
        // Only one policy check runs at a time, and none once the update handoff has begun.
        if (policyInFlight || leavingForUpdate || isFinishing() || isDestroyed()) return;
        long current = SystemClock.elapsedRealtime();
        long last = lastPolicyCheck;
        // Non-forced checks run at most once per RECENT_ROTA (300,000 ms, i.e. 5 minutes). A
        // negative timestamp means no check counts as recent.
        if (!now && last >= 0 && current - last < RECENT_ROTA) return;
        policyInFlight = true;
        if (!bootstrapped) startupPolicyScreen(true);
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
                // A failed check clears the timestamp, so the next non-forced call retries at once
                // instead of waiting out the interval.
                if (!done) lastPolicyCheck = -1;
                // Startup may proceed if this check succeeded or any earlier one did; a failure
                // with no history keeps the policy screen.
                startupChecked = done || DriverUpdates.checkedBefore(this);
                if (isDestroyed() || isFinishing() || !resumed) return;
                if (enforceUpdate()) return;
                if (bootstrapped) return;
                if (startupChecked) startDriverUi();
                else startupPolicyScreen(false);
            });
        });
    }

    /**
     * Returns true whenever the caller must stop, including while finishing. If an update is
     * required but the activity is paused, it also returns true but does not leave yet; the
     * handoff happens on a later call once resumed.
     */
    private boolean enforceUpdate() {
        if (leavingForUpdate || isFinishing() || isDestroyed()) return true;
        if (!DriverUpdates.required(this)) return false;
        if (!resumed) return true;
        leavingForUpdate = true;
        if (contacts != null) contacts.discard();
        // Bumping the generation makes results from work already in flight recognisably stale, so
        // they are not applied after this point.
        generation++;
        cancelDayRead();
        cancelBulletinRead();
        api.clearAccess();
        View placeholder = new View(this);
        placeholder.setBackgroundColor(Color.WHITE);
        // A blank view replaces the driver screens before the handoff, so no driver data stays
        // visible while the activity finishes.
        setContentView(placeholder);
        startActivity(new Intent(this, DriverUpdateActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
        return true;
    }

    /**
     * This is not a pure check: through enforceUpdate it may start the update screen and finish
     * this activity.
     */
    private boolean driverUiReady() { return !enforceUpdate() && bootstrapped; }

    /**
     * Silent restore needs a stored device, driver and renewal, and no biometric set up, required
     * or pending. Otherwise the login screen is shown.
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
        if (foreground) foregroundDriver();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent().removeExtra calls act on this newest intent.
        setIntent(intent); pending = intent.getStringExtra("notice"); if (pending == null) pending = "";
        // The destination is read before the readiness check, so it survives until the UI is
        // ready.
        readExtraDestination(intent);
        if (!driverUiReady()) return;
        if ("uk.co.jalsabex.driver.OPEN_LOCATION".equals(intent.getAction())) { checkTracking(); return; }
        if (!screen.equals("setup") && openExtraDestination()) return;
        if (!driver.isEmpty() && !pending.isEmpty() && offline && ensureGps() && ensureContacts())
            openPendingNotice(false);
        if (!token.isEmpty()) sync();
    }

    /**
     * Both fields are reset first, so any intent that does not qualify clears an earlier
     * destination.
     */
    private void readExtraDestination(Intent intent) {
        extraDestination = ""; clockDestinationExpiry = 0;
        boolean clock = "uk.co.jalsabex.driver.SHIFT_CLOCK".equals(intent.getAction());
        if (!clock && !"uk.co.jalsabex.driver.EXTRA_SHIFTS".equals(intent.getAction())) return;
        // Clock reminders only lead anywhere until they expire.
        if (clock && (clockDestinationExpiry = intent.getLongExtra(
                "clockReminderExpiresAt", 0)) <= System.currentTimeMillis()) return;
        String destination = intent.getStringExtra("offerDevice");
        // The destination is accepted only when it matches the device stored on this phone.
        if (destination != null && !destination.isEmpty()
                && destination.equals(phone.profile().optString("device"))) extraDestination = destination;
    }

    /**
     * Returns true once the destination has been handled. This includes waiting for GPS or
     * contacts permission, in which case the destination is kept for another attempt.
     */
    private boolean openExtraDestination() {
        if (extraDestination.isEmpty() || driver.isEmpty()) return false;
        JSONObject phoneState = phone.profile();
        // An expiry of 0 marks an extra-shift offer, which never expires. A clock reminder is
        // checked again because it may have expired since it was read.
        if ((clockDestinationExpiry == 0 || clockDestinationExpiry > System.currentTimeMillis())
                && extraDestination.equals(phoneState.optString("device"))
                && driver.equals(phoneState.optString("driver"))) {
            if (!ensureGps() || !ensureContacts()) return true;
            extraDestination = ""; getIntent().removeExtra("offerDevice"); restoreBulletin = null;
            // The extra-shift list is selected only for offers; clock reminders open My shifts
            // without it.
            pending = ""; tab = "My shifts"; extraSelected = clockDestinationExpiry == 0;
            clockDestinationExpiry = 0; home();
            return true;
        }
        extraDestination = "";
        return false;
    }

    /**
     * If the notice is not found and openWhenMissing is false, pending is kept so a later call can
     * open it. If openWhenMissing is true, pending is dropped even when nothing is found.
     */
    private boolean openPendingNotice(boolean openWhenMissing) {
        if (pending.isEmpty()) return false;
        JSONObject found = findNotice(pending);
        if (found == null && !openWhenMissing) return false;
        // Removing the extra keeps the same notice from opening again when the intent is read
        // later.
        pending = ""; getIntent().removeExtra("notice");
        if (found == null) return false;
        notice(found);
        return true;
    }
}
