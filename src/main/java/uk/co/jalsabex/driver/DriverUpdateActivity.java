/*
 * Shows a full-screen page that blocks the driver app until a server-approved update is installed,
 * and runs the check, download and install steps. While resumed, a five-minute poll calls check.
 * While started, a broadcast receiver calls draw and check, and draw rebuilds the whole view from
 * the saved release. The main button runs check when no release is saved and prepare otherwise;
 * prepare downloads on a background executor. install then opens either the install-permission
 * settings screen or a system installer. The awaiting flags survive recreation so onActivityResult
 * can match the screen that returned.
 */
package uk.co.jalsabex.driver;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DriverUpdateActivity extends Activity {
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int SETTINGS = 71, INSTALL = 72;
	/**
	 * work runs policy checks and downloads, and with two threads a check and a download can run
	 * at once; retirements runs registration retries one after another.
	 */
	private final ExecutorService work = Executors.newFixedThreadPool(2), retirements = Executors.newSingleThreadExecutor();
	private final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * Checks, then reposts itself every 300,000 ms (five minutes); onResume posts it and onPause
	 * removes it, so polling runs only while the page is in front.
	 */
	private final Runnable poll = new Runnable() {
			@Override public void run() {
				check();
				main.postDelayed(this, 300_000);
			}
		};
	/**
	 * Receives DriverUpdates.ACTION while the activity is started; redraws from stored policy and
	 * checks again.
	 */
	private final BroadcastReceiver changed = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			draw(); check();
		}
	};
	/**
	 * Passed to DriverApi and DriverUpdates; DriverUpdates.connection refuses any value other than
	 * BuildConfig.DRIVER_ORIGIN.
	 */
	String origin = BuildConfig.DRIVER_ORIGIN;
	private PhoneState phone;
	/**
	 * checking and busy stop overlapping checks and downloads, active is true only between
	 * onResume and onPause, and the awaiting flags record which external screen is open.
	 */
	private boolean checking, busy, active, awaitingSettings, awaitingInstall;
	/**
	 * Raised by each download and by sign-out; a download whose captured attempt no longer matches
	 * only redraws, so signing out mid-download keeps the installer from opening.
	 */
	private int installAttempt;
	/**
	 * Status line under the main message; draw clears it whenever the saved release differs from
	 * the one last shown.
	 */
	private String detail = "";
	private DriverUpdates.Release displayed;
	private Runnable unregisterBack;

	@Override protected void onCreate(Bundle saved) {
		super.onCreate(saved);
		phone = new PhoneState(this, new DriverApi(origin));
		// Restoring the flags lets onActivityResult still match its request after the activity was
		// recreated.
		if (saved != null) {
			awaitingSettings = saved.getBoolean("settings");
			awaitingInstall = saved.getBoolean("install");
		}
		draw();
	}

	@Override protected void onStart() {
		super.onStart();
		// On API 33 and later back goes through DriverActivity.PlatformBack; the returned Runnable
		// is kept so onStop can unregister it.
		if (Build.VERSION.SDK_INT >= 33) unregisterBack = DriverActivity.PlatformBack.listen(this, this::finishAndRemoveTask);
		ContextCompat.registerReceiver(this, changed, new IntentFilter(DriverUpdates.ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	@Override protected void onResume() {
		super.onResume();
		active = true;
		// Once the stored minimum no longer exceeds this build's version code, DriverActivity
		// opens in a fresh task and this page closes.
		if (!DriverUpdates.required(this)) {
			startActivity(new Intent(this, DriverActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
			finish();
			return;
		}
		draw();
		// Posting runs the first check at once and starts the five-minute cycle.
		main.post(poll);
	}

	@Override protected void onPause() {
		active = false;
		main.removeCallbacks(poll);
		super.onPause();
	}

	@Override protected void onStop() {
		unregisterReceiver(changed);
		if (unregisterBack != null) { unregisterBack.run(); unregisterBack = null; }
		super.onStop();
	}

	@Override protected void onDestroy() {
		// Drops polls and posted prepare calls; shutdownNow interrupts a running download, which
		// transfer notices, while shutdown lets queued registration retries finish.
		main.removeCallbacksAndMessages(null);
		work.shutdownNow();
		retirements.shutdown();
		super.onDestroy();
	}

	@Override protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putBoolean("settings", awaitingSettings);
		state.putBoolean("install", awaitingInstall);
	}

	/**
	 * Converts dp to pixels, e.g. 24 dp at density 2.5 gives 60 px.
	 */
	private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

	/**
	 * Builds a new view tree on each call, so every state change just sets fields and calls draw
	 * again.
	 */
	private void draw() {
		final DriverUpdates.Release release = DriverUpdates.saved(this);
		if (!Objects.equals(displayed, release)) detail = "";
		displayed = release;
		final ScrollView scroll = new ScrollView(this);
		scroll.setBackgroundColor(DriverControls.WHITE);
		// Pads the scroll view by the system bar and cutout insets so no content sits beneath
		// them.
		ViewCompat.setOnApplyWindowInsetsListener(scroll, (view, value) -> {
			final Insets bars = value.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
			view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
			return value;
		});
		scroll.setFillViewport(true);
		final LinearLayout page = new LinearLayout(this);
		page.setOrientation(LinearLayout.VERTICAL);
		page.setPadding(dp(24), dp(36), dp(24), dp(24));
		scroll.addView(page);
		final ImageView logo = new ImageView(this);
		logo.setImageResource(R.drawable.tkn);
		logo.setContentDescription("EXF");
		logo.setScaleType(ImageView.ScaleType.FIT_START);
		page.addView(logo, dp(142), dp(40));
		label(page, "Example Fleet", 16, true, 3);
		label(page, "Update required", 29, true, 34).setAccessibilityHeading(true);
		label(page, "Install Example Fleet" + (release != null ? " " + release.name() : "") + " to continue using the driver app.", 18, false, 12);
		if (!detail.isEmpty()) label(page, detail, 16, false, 18).setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
		final LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
		buttonLayout.topMargin = dp(24);
		// With a saved release the button installs, otherwise it checks; the check button is
		// disabled during a check, and both are disabled while busy.
		final boolean allowed = release != null;
		final Button action = DriverControls.action(this, allowed ? "Install update" : "Check for update", allowed ? R.drawable.driver_down : R.drawable.driver_refresh, true, allowed ? this::prepare : this::check);
		action.setEnabled(!busy && (allowed || !checking));
		page.addView(action, buttonLayout);
		// Sign out appears only when the stored profile has a non-empty "device" value.
		if (!phone.profile().optString("device").isEmpty()) {
			final LinearLayout.LayoutParams signOutLayout = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
			signOutLayout.topMargin = dp(10);
			page.addView(DriverControls.action(this, "Sign out", R.drawable.driver_exit, false, () -> {
				installAttempt++;
				phone.clear();
				detail = "You’re signed out.";
				draw();
				retryRegistrations();
			}), signOutLayout);
		}
		setContentView(scroll);
	}

	private TextView label(LinearLayout page, String value, int size, boolean strong, int topDp) {
		final TextView label = new TextView(this);
		label.setText(value);
		label.setTextSize(size);
		label.setTextColor(DriverControls.INK);
		if (strong) label.setTypeface(null, Typeface.BOLD);
		final LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
		layout.topMargin = dp(topDp);
		page.addView(label, layout);
		return label;
	}

	/**
	 * Uses the application context on the single-thread executor; when a pending retry fails, it
	 * is handed to DriverBackgroundJobs.registration.
	 */
	private void retryRegistrations() {
		final Context context = getApplicationContext();
		retirements.execute(() -> {
			if (DriverRegistrationRetry.pending(context) && !DriverRegistrationRetry.run(context, new DriverApi(origin))) DriverBackgroundJobs.registration(context);
		});
	}

	private void check() {
		// Skips when a check is already running or the activity is going away.
		if (checking || isFinishing() || isDestroyed()) return;
		checking = true;
		// The checking message replaces the text only when no release is shown yet.
		if (displayed == null) { detail = "Checking the approved version…"; draw(); }
		retryRegistrations();
		work.execute(() -> {
			// Failures are ignored; the outcome is read back from stored policy afterwards.
			try { DriverUpdates.check(this, origin); } catch (Exception ignored) {}
			runOnUiThread(() -> {
				checking = false;
				// Still nothing saved after the check, so the page asks for a connection.
				if (displayed == null && DriverUpdates.saved(this) == null) detail = "Connect to FleetPortal and check for the update again.";
				if (!isFinishing() && !isDestroyed() && !busy) {
					final DriverUpdates.Release now = DriverUpdates.saved(this);
					// Skipped while busy so download status stays; with nothing displayed it
					// always redraws to show the message and re-enable the button.
					if (displayed == null || !displayed.equals(now)) draw();
				}
			});
		});
	}

	private void prepare() {
		final DriverUpdates.Release release = DriverUpdates.saved(this);
		if (busy || release == null || isFinishing() || isDestroyed()) return;
		busy = true;
		// Each download captures its own attempt number for comparison when it finishes.
		final int attempt = ++installAttempt;
		detail = "Downloading and verifying the update…";
		draw();
		work.execute(() -> {
			File update;
			try { update = DriverUpdates.prepare(this, origin, release); }
			catch (Exception ignored) {
				runOnUiThread(() -> {
					if (isDestroyed() || isFinishing()) return;
					busy = false;
					// A stale attempt only redraws so the button comes back enabled.
					if (attempt != installAttempt) { draw(); return; }
					detail = "The update could not be downloaded and verified. Check your connection and try again.";
					draw();
				});
				return;
			}
			runOnUiThread(() -> {
				if (isDestroyed() || isFinishing()) return;
				busy = false;
				if (attempt != installAttempt) { draw(); return; }
				// Opens the installer only if the page is still in front and the saved release is
				// unchanged; otherwise the user must tap again.
				if (!active || !release.equals(DriverUpdates.saved(this))) { detail = "Tap Install update to continue."; draw(); return; }
				install(update);
			});
		});
	}

	private void install(File update) {
		try {
			// Without install permission, opens this package's settings page; onActivityResult
			// runs prepare again on approval, which reuses the cached file if it still checks out.
			if (!getPackageManager().canRequestPackageInstalls()) {
				detail = "In Android settings, allow Example Fleet to install apps, then return here.";
				draw();
				awaitingSettings = true;
				startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())), SETTINGS);
				return;
			}
			// Content URI from the FileProvider authority formed from the package name plus
			// ".approvedUpdates"; read access is granted through both the clip data and the flag.
			final Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".approvedUpdates", update);
			final Intent intent = systemInstaller(uri);
			intent.setClipData(ClipData.newRawUri("Approved Example Fleet update", uri));
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
			detail = "Confirm the update in Android’s installer.";
			draw();
			awaitingInstall = true;
			startActivityForResult(intent, INSTALL);
		} catch (RuntimeException e) {
			awaitingSettings = awaitingInstall = false;
			detail = "Android could not open the installer. Check your device’s installation settings and try again.";
			draw();
		}
	}

	/** Targets an exported installer activity that belongs to a system app. */
	private Intent systemInstaller(Uri uri) {
		// Tries ACTION_INSTALL_PACKAGE before ACTION_VIEW, takes the first match whose activity is
		// exported and whose app has FLAG_SYSTEM, and pins that component; with no match install
		// reports the failure.
		for (String action : new String[] { Intent.ACTION_INSTALL_PACKAGE, Intent.ACTION_VIEW }) {
			final Intent intent = new Intent(action).setDataAndType(uri, "application/vnd.android.package-archive");
			for (ResolveInfo match : getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_SYSTEM_ONLY | PackageManager.MATCH_DEFAULT_ONLY)) {
				if (match.activityInfo == null || !match.activityInfo.exported || match.activityInfo.applicationInfo == null || (match.activityInfo.applicationInfo.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) == 0) continue;
				return intent.setClassName(match.activityInfo.packageName, match.activityInfo.name);
			}
		}
		throw new ActivityNotFoundException();
	}

	@Override protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		if (request == SETTINGS && awaitingSettings) {
			awaitingSettings = false;
			// Permission granted: prepare runs again on the main thread.
			if (getPackageManager().canRequestPackageInstalls()) main.post(this::prepare);
			else {
				detail = "Android needs permission to install this update. Tap Install update to try again.";
				draw();
			}
		} else if (request == INSTALL && awaitingInstall) {
			awaitingInstall = false;
			// The installer's result code is not examined; this message covers both outcomes.
			detail = "Reopen Example Fleet after installation, or tap Install update to try again.";
			draw();
		}
	}

	@Override public void onBackPressed() {
		// Back ends the whole task instead of returning to an earlier screen.
		finishAndRemoveTask();
	}
}
