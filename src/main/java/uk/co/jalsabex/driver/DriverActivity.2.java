package uk.co.jalsabex.driver;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import org.json.JSONObject;

/**
 * Single activity that shows every screen by rebuilding its whole content view in begin(); the
 * screen field holds the name of the screen currently shown.
 */
public final class DriverActivity extends FragmentActivity {
  private AttendanceDraftStore attendanceDrafts;
  private AttendanceForm attendanceForm;
  private volatile DriverBadges badges;
  private boolean bootstrapped;
  private JSONObject clockEditDay;
  private DriverClockEditor clockEditor;
  private int clockSequence;
  private DriverShiftClock.State clockState;
  private DriverContactForm contacts;
  private LocalDate dayShownOn;
  private volatile boolean foreground;
  private JSONObject liveMonth;
  private volatile ReadInbox liveReadInbox;
  private JSONObject openDay;
  private ImageView paper;
  private AttendanceForm pickerForm;
  private boolean policyInFlight;
  private boolean promptOnLaunch;
  private DriverShiftClock readingClock;
  private DriverApi.DayRead readingDay;
  private boolean readingDraftFile;
  private boolean recordedPage;
  private ScrollView scroll;
  private DriverShiftClock shiftClock;
  private volatile int shiftRequest;
  private DriverShifts shifts;
  private boolean startupChecked;
  private DriverShiftClock.Action unconfirmedClock;
  private volatile Presented visibleBulletin;
  /**
   * Each kind of background work has its own executor, so slow work of one kind does not queue
   * behind another. Single-thread executors run their tasks one at a time, in submission order.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final ExecutorService updateCheck = Executors.newSingleThreadExecutor();
  private final ExecutorService registrationWork = Executors.newSingleThreadExecutor();

  private final ExecutorService interactiveWork = Executors.newFixedThreadPool(2);

  private final ExecutorService bulletinWork = Executors.newFixedThreadPool(2);
  private final ExecutorService readJournal = Executors.newSingleThreadExecutor();
  private final ExecutorService readDelivery = Executors.newSingleThreadExecutor();
  private final ExecutorService badgeWork = Executors.newSingleThreadExecutor();

  private String knowledgeBadgeKey = "";
  private final Map<String, MessageRow> messageRows = new HashMap<>();

  private DriverControls.Navigation navigation;
  private final ExecutorService rotaReads = Executors.newFixedThreadPool(2);
  private final ExecutorService closingReads = Executors.newSingleThreadExecutor();
  private final Map<String, DayObservation> liveDays = new HashMap<>();
  private String liveDevice = "";
  DriverApi api = new DriverApi();
  private String clockFeedback = "";
  private String attendanceDraftId = "";
  private String restoreAttendanceId = "";
  private String attendancePickerTicket = "";
  private DriverExtraShifts extraPanel;
  private final Runnable pollExtra = this::loadExtraShifts;
  private String token = "", driver = "", name = "", tab = "Bulletins";
  private String screen = "login";
  private String query = "";
  private boolean offline = false, inFlight = false, gpsStarted, resumed = false;
  /**
   * The field is copied to a local because a screen change sets it to null. Polling only reloads
   * while the activity is started and online.
   */
  private final Runnable pollShifts =
      () -> {
        DriverShifts shifts = this.shifts;
        if (shifts != null && resumed && !offline) loadShifts(shifts.month(), true);
      };
  private String sessionRenewal = "";
  private String openNotice = "";
  private String openFileKey = "";
  private PhoneState phone;
  private Runnable unregisterBack;
  private LinearLayout root;
  private LinearLayout shiftTabs;
  private LinearLayout page;
  private TextView status;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final Runnable expiryBadge = this::paintBadges;
  /**
   * Volatile so that a change made on one thread is seen by the others.
   */
  private volatile int generation = 0, viewRevision = 0;
  private long leftAt = 0;

  /**
   * Unlike Supplier, the work may throw checked exceptions, which reach the failure callback.
   */
  interface Job<T> {
    T run() throws Exception;
  }

  @Override
  protected void onStart() {
    super.onStart();
    resumed = true;
    retryRegistrations();
    // The network callback and the receiver are registered before the update check can return
    // early. This keeps them paired with the unconditional unregistering in onStop, and
    // unregisterReceiver throws if nothing is registered.
    getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(networkChange);
    IntentFilter filter = new IntentFilter("uk.co.jalsabex.driver.INBOX_CHANGED");
    filter.addAction("uk.co.jalsabex.driver.UPDATE_POLICY");
    filter.addAction("uk.co.jalsabex.driver.GPS_CHANGED");
    filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
    ContextCompat.registerReceiver(this, received, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    main.postDelayed(refreshInbox, 60000L);
    if (enforceUpdate()) return;
    if (bootstrapped) {
      gpsStarted = false;
      checkTracking();

      // A leftAt above zero means onStop ran since the last start. On return, a profile that was
      // not recently verified must sign in again: the app locks without a renewal token, or
      // restores the session with it.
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
      // Cleared so the next start only counts as a return after another onStop.
      leftAt = 0;
    } else if (startupChecked) {
      startDriverUi();
    } else if (!policyInFlight) checkUpdate(true);
  }

  @Override
  protected void onPostResume() {
    super.onPostResume();
    foreground = true;
    if (enforceUpdate()) return;
    // Before bootstrapping, onStart has already started the update check.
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
    // Retries the open day only when online, signed in, with no month or day read in flight, and
    // no observation stored for that date.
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
    if (promptOnLaunch) {
      // Cleared first so the biometric prompt is offered only once per launch.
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
      ImageView paper = this.paper;
      if (paper != null) paper.invalidate();
    }
    if (hasFocus) {
      visibleBadgeContent();
    }
  }

  @Override
  protected void onStop() {
    checkpointAttendance();
    resumed = false;
    // elapsedRealtime is monotonic and keeps counting during deep sleep, so changing the wall
    // clock does not affect the away time.
    leftAt = SystemClock.elapsedRealtime();
    main.removeCallbacks(refreshInbox);
    main.removeCallbacks(pollShifts);
    main.removeCallbacks(pollExtra);
    getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkChange);
    unregisterReceiver(received);
    super.onStop();
  }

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
    // shutdownNow interrupts running tasks and drops queued ones. Registration, the read journal
    // and closing reads use shutdown, so tasks already queued there still run.
    worker.shutdownNow();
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

  private int dp(int value) {
    // Converts dp to pixels, rounding half up. For example, at density 2.75, dp(14) is 38.5, which
    // becomes 39 px.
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
    // A 1 px wide blank view used as vertical spacing of the given dp height.
    layout.addView(new View(this), 1, dp(height));
  }

  private Button addButton(LinearLayout layout, String label, int fill, boolean white, Runnable work) {
    space(layout, 10);
    Button button = DriverControls.action(this, label, fill, white, work);
    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
    layout.addView(button, -1, -2);
    return button;
  }

  /**
   * Tears down the previous screen's state and builds a fresh root for the named screen. compact
   * gives the larger, centred header.
   */
  private void begin(String name, boolean compact) {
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
    // This must run before attendanceForm is set to null below. Leaving for any other screen
    // discards the attendance draft and clears any pending picker.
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
    // screen still holds the previous name here. Going from "shiftDay" to "attendance" keeps the
    // day read running.
    if (!name.equals("attendance") || !screen.equals("shiftDay")) cancelDayRead();
    viewRevision++;
    shiftRequest++;
    shifts = null;
    attendanceForm = null;
    pickerForm = null;
    openDay = null;
    main.removeCallbacks(pollShifts);
    closePdf();
    // Set before updateSystemBack and the header code below, which read the new name.
    screen = name;
    updateSystemBack(name);
    boolean app = name.equals("home") || name.equals("search") || name.equals("notice") || name.equals("pdf")
        || name.equals("shiftDay") || name.equals("clockEdit") || name.equals("settings") || name.equals("attendance");
    // Badges are kept only for screens with the bottom navigation.
    if (!app) badges = null;
    openNotice = "";
    openFileKey = "";
    root = column();
    root.setBackgroundColor(Color.WHITE);
    navigation = null;
    shiftTabs = null;
    ViewCompat.setOnApplyWindowInsetsListener(
        root,
        (view, insets) -> {
          int mask =
              WindowInsetsCompat.Type.systemBars()
                  | WindowInsetsCompat.Type.displayCutout()
                  | WindowInsetsCompat.Type.ime();
          // Including the IME inset pads the content above the keyboard. The insets are returned
          // unconsumed.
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
    // A height of 0 with weight 1 lets the scroll view take whatever space the status line and the
    // navigation leave.
    root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    page = column();
    int screenWidthDp = getResources().getConfiguration().screenWidthDp;
    int pad;
    // On the "My shifts" tab, padding is 10dp below 372dp width and 16dp otherwise. On other
    // screens it is 20dp above 340dp and 16dp otherwise, so a 360dp screen gets 16 on that tab and
    // 20 elsewhere.
    if (name.equals("home") && tab.equals("My shifts")) {
      pad = screenWidthDp < 372 ? 10 : 16;
    } else {
      pad = screenWidthDp > 340 ? 20 : 16;
    }
    page.setPadding(dp(pad), 0, dp(pad), dp(24));
    scroll.addView(page);
    LinearLayout header = new LinearLayout(this);
    header.setGravity(compact ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
    header.setPadding(0, dp(compact ? 27 : 12), 0, dp(compact ? 22 : 12));
    page.addView(header, -1, -2);
    LinearLayout brand = column();
    brand.setGravity(Gravity.CENTER);
    ImageView logo = new ImageView(this);
    logo.setImageResource(R.drawable.tkn);
    logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
    logo.setContentDescription("TKN");
    brand.addView(logo, dp(compact ? 196 : 91), dp(compact ? 57 : 27));
    TextView brandText = text("Tonkin Group", compact ? 19 : 12, 0xff1c2025, true);
    brandText.setGravity(Gravity.CENTER);
    brand.addView(brandText, -2, -2);
    header.addView(brand, -2, -2);
    // The GPS screen shows a light without passing the phone's GPS grant.
    if (screen.equals("gps")) {
      LinearLayout.LayoutParams localLight = new LinearLayout.LayoutParams(dp(14), dp(14));
      localLight.setMarginStart(dp(12));
      header.addView(new DriverGpsLight(this, null), localLight);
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
        header.addView(actionRow, -1, -2);
        // From here on, the GPS light and the sign-out button go into the action row instead of
        // beside the brand.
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
      out.setBackground(DriverControls.surface(this, 0xffffffff, 0, 12, false));
      LinearLayout labels = column();
      labels.setGravity(Gravity.END);
      // The labels are hidden from accessibility because the button's own description already
      // reads the name and "Sign out".
      labels.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
      TextView identity = text(this.name, 14, 0xff1c2025, true);
      TextView signedIn = text("Sign out", 12, 0xff505964, false);
      identity.setGravity(Gravity.END);
      signedIn.setGravity(Gravity.END);
      labels.addView(identity);
      labels.addView(signedIn);
      out.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
      ImageView exit = DriverControls.image(this, R.drawable.driver_exit, 0xff505964, 19);
      LinearLayout.LayoutParams icon = new LinearLayout.LayoutParams(dp(19), dp(19));
      icon.setMarginStart(dp(8));
      out.addView(exit, icon);
      LinearLayout.LayoutParams outParams = new LinearLayout.LayoutParams(0, -2, 1);
      outParams.setMarginStart(dp(8));
      header.addView(out, outParams);
      View rule = new View(this);
      rule.setBackgroundColor(0xffd7dbe1);
      page.addView(rule, -1, dp(1));
      space(page, 14);
    }
    status = text("", 14, 0xff505964, false);
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    status.setPadding(dp(12), dp(9), dp(12), dp(9));
    status.setBackground(DriverControls.shape(this, 0xfff3f4f6, 0, 10, 0));
    status.setVisibility(View.GONE);
    LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(-1, -2);
    statusParams.setMargins(dp(pad), dp(4), dp(pad), dp(2));
    // Index 0 puts the status line above the scroll view. Its side margins match the page padding.
    root.addView(status, 0, statusParams);
    if (app) {
      navigation =
          new DriverControls.Navigation(
              this,
              tab,
              selected -> {
                InputMethodManager input =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden and the search query reset before the selected tab is
                // rebuilt.
                input.hideSoftInputFromWindow(root.getWindowToken(), 0);
                tab = selected;
                query = "";
                home();
              });
      root.addView(navigation, -1, -2);
      bindBadges();
      // Re-dispatches insets now that the navigation exists, so the listener can set its
      // visibility for the current keyboard state.
      ViewCompat.requestApplyInsets(root);
    }
    if (name.equals("login") || name.equals("change")) {
      // Sign-in screens place their content inside a bordered card.
      LinearLayout card = column();
      int cardPad = dp(screenWidthDp <= 340 ? 10 : 16);
      card.setPadding(cardPad, dp(16), cardPad, dp(18));
      card.setBackground(DriverControls.shape(this, 0xffffffff, 0xffd7dbe1, 16, 1));
      page.addView(card, -1, -2);
      // Later content on these screens is added inside the card.
      page = card;
    }
  }

  private void heading(String value) {
    TextView title = text(value, 28, 0xff1c2025, true);
    title.setAccessibilityHeading(true);
    page.addView(title);
    space(page, 12);
  }

  private EditText input(LinearLayout layout, String label, boolean secure) {
    space(layout, 12);
    TextView labelView = text(label, 14, 0xff1c2025, true);
    layout.addView(labelView);
    space(layout, 5);
    EditText edit = new EditText(this);
    if (secure) edit.setSaveEnabled(false); // Passwords are not kept in saved view state
    edit.setSingleLine(true);
    edit.setTextColor(0xff1c2025);
    edit.setTextSize(17);
    edit.setPadding(dp(14), dp(10), dp(14), dp(10));
    edit.setId(View.generateViewId());
    // setLabelFor needs an id, hence the generated one.
    labelView.setLabelFor(edit.getId());
    edit.setInputType(
        secure
            ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
            : InputType.TYPE_CLASS_TEXT);
    edit.setMinimumHeight(dp(52));
    StateListDrawable field = new StateListDrawable();
    // StateListDrawable uses the first matching state, so the empty default state must be added
    // last.
    field.addState(
        new int[] {android.R.attr.state_focused}, DriverControls.shape(this, 0xffffffff, 0xffaf112c, 12, 2));
    field.addState(new int[0], DriverControls.shape(this, 0xffffffff, 0xffd7dbe1, 12, 1));
    edit.setBackground(field);
    layout.addView(edit, -1, -2);
    return edit;
  }

  private void message(String value) {
    if (status != null) {
      status.setText(value);
      // A null or empty value hides the status line.
      status.setVisibility(value != null && !value.isEmpty() ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Runs on the single worker thread, so these jobs never overlap and finish in the order they
   * were submitted.
   */
  private <T> void job(Job<T> work, Consumer<T> done, Consumer<Exception> failed) {
    jobOn(worker, work, done, failed);
  }

}
