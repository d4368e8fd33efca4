package uk.co.jalsabex.driver;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DriverActivity extends FragmentActivity {
    interface Job<T> { T run() throws Exception; }

    private LinearLayout page;
    private TextView status;
    private Spinner loginPicker;
    private DriverContactForm contacts;
    private Button rosterRetry;
    private boolean promptOnLaunch;
    private PhoneState phone;
    DriverApi api = new DriverApi();

    private volatile int generation;
    private String token = "", driver = "", name = "", pending = "", screen = "login", sessionRenewal = "";
    private String liveDevice = "";
    private boolean offline, inFlight;
    private JSONArray roster = new JSONArray(), notices = new JSONArray(), library = new JSONArray();
    private volatile ReadInbox liveReadInbox;
    private int clockWriteGeneration = -1;
    private final List<String> pickerIds = new ArrayList<>(), pickerNames = new ArrayList<>();

    private <T> void jobOn(ExecutorService worker, Job<T> work,
                           Consumer<T> done, Consumer<Exception> failed) {
        // The generation is read on the UI thread when the job is queued. Any later increment
        // discards both the queued work and its result, so a screen or session that has been left
        // never receives late callbacks.
        int captured = generation;
        worker.submit(() -> {
            // This returns before the work starts if the generation moved while the job was
            // queued. Nothing is posted back in that case.
            if (captured != generation) return;
            try {
                final T result = work.run();
                runOnUiThread(() -> {
                    // The check runs again on the UI thread, because the generation or the
                    // activity may have changed while the work ran.
                    if (captured == generation && !isDestroyed() && driverUiReady()) done.accept(result);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (captured != generation || isDestroyed() || !driverUiReady()) return;
                    // Registration rejections are handled here for every job and never reach the
                    // failed callback. The app locks when there is no stored device or when the
                    // rejection matches the stored session.
                    if (e instanceof DriverApi.RegistrationRejected) {
                        DriverApi.RegistrationRejected revoked = (DriverApi.RegistrationRejected) e;
                        // With no stored device there is nothing to match, so any rejection locks.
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
     * Only 502, 503 and 504 responses and plain I/O errors count as "server unreachable". These
     * allow the offline fallbacks. TLS failures are excluded, so they surface as errors instead of
     * opening offline access.
     */
    private static boolean unavailable(Exception e) {
        if (e instanceof DriverApi.Failure) {
            int code = ((DriverApi.Failure) e).status;
            return code == 502 || code == 503 || code == 504;
        }
        return e instanceof IOException && !(e instanceof SSLException);
    }

    private void problem(Exception e) {
        inFlight = false;
        message(e.getMessage() == null ? "Could not connect to FleetDesk." : e.getMessage());
    }

    private void loadRoster() {
        // The profile is captured before the request, so the roster is compared with the
        // registration that existed when the refresh started.
        JSONObject profile = phone.profile();
        job(() -> api.call("drivers", null, null).getJSONArray("drivers"), loaded -> {
            roster = loaded;
            // This only applies on the login screen. A stored driver missing from a fresh roster
            // has its session rejected and the app locks.
            if (profile.has("device") && screen.equals("login")) {
                String registered = profile.optString("driver");
                boolean stillActive = false;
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

    private void updateDriverOptions() {
        // The selection is kept by driver id rather than by position, because rebuilding the list
        // can shift positions.
        int selected = loginPicker.getSelectedItemPosition();
        String selectedId = selected >= 0 && selected < pickerIds.size() ? pickerIds.get(selected) : "";
        JSONObject profile = phone.profile();
        if (selectedId.isEmpty()) selectedId = profile.optString("driver");
        pickerIds.clear();
        pickerNames.clear();
        // Position 0 is always the placeholder. Sign-in treats any selection at or below 0 as
        // "nothing chosen".
        pickerIds.add("");
        pickerNames.add("Select your name");
        // Count duplicate names so identical entries can be told apart by site and id.
        Map<String, Integer> counts = new HashMap<>();
        // Duplicate names get a suffix, for example two "Sam" entries show as "Sam · North #12"
        // and "Sam · South #31".
        for (int i = 0; i < roster.length(); i++) counts.merge(roster.optJSONObject(i).optString("name"), 1,
            Integer::sum);
        for (int i = 0; i < roster.length(); i++) {
            JSONObject item = roster.optJSONObject(i);
            String display = item.optString("name");
            pickerIds.add(item.optString("id"));
            pickerNames.add(display + (counts.get(display) > 1
                ? " · " + item.optString("site") + " #" + item.optString("id") : ""));
        }
        // If the roster is empty, for example because it could not be fetched, the stored driver
        // is still offered so an offline password sign-in can proceed.
        if (roster.length() == 0 && profile.has("driver")) {
            pickerIds.add(profile.optString("driver"));
            pickerNames.add(profile.optString("name"));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                new ArrayList<>(pickerNames)) {
            private TextView option(int position, boolean dropdown) {
                TextView value = text(getItem(position), 16, position == 0 ? 0xFF505964 : 0xFF1C2025, false);
                value.setMinimumHeight(dp(50));
                value.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                // The closed view keeps 42dp of end padding, enough to clear the 20dp arrow and
                // its 14dp margin.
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
        // indexOf returns -1 for an unknown id. Math.max turns that into the placeholder position.
        loginPicker.setSelection(Math.max(0, pickerIds.indexOf(selectedId)));
        rosterRetry.setVisibility(roster.length() == 0 ? View.VISIBLE : View.GONE);
    }

    private void loginScreen() {
        begin("login", true);
        heading("Driver sign in");
        TextView nameLabel = text("Driver name", 14, 0xFF1C2025, true);
        page.addView(nameLabel);
        space(page, 5);
        FrameLayout selector = new FrameLayout(this);
        loginPicker = new Spinner(this);
        loginPicker.setId(View.generateViewId());
        nameLabel.setLabelFor(loginPicker.getId());
        loginPicker.setContentDescription("Driver name");
        loginPicker.setMinimumHeight(dp(52));
        loginPicker.setBackground(DriverControls.surface(this, 0xFFFFFFFF, 0xFFD7DBE1, 12, false));
        selector.addView(loginPicker, -1, -2);
        FrameLayout.LayoutParams arrowParams = new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.END | Gravity.CENTER_VERTICAL);
        arrowParams.setMarginEnd(dp(14));
        selector.addView(DriverControls.image(this, R.drawable.driver_down, 0xFF505964, 20), arrowParams);
        page.addView(selector, -1, -2);
        // The lists are cleared because loginPicker is a new spinner. updateDriverOptions then
        // reads an invalid position and falls back to the stored driver.
        pickerIds.clear();
        pickerNames.clear();
        EditText password = input(page, "Password", true);
        addButton(page, "Sign in", R.drawable.driver_next, true, () -> {
            int selected = loginPicker.getSelectedItemPosition();
            if (selected <= 0 || selected >= pickerIds.size()) {
                message(roster.length() == 0 ? "Waiting for the driver roster." :
                    "Select your driver name.");
                return;
            }
            // inFlight is checked after validation, so an invalid tap still shows its message
            // while a request is running.
            if (inFlight) return;
            inFlight = true;
            String id = pickerIds.get(selected), display = pickerNames.get(selected), value = password.getText().toString();
            message("Signing in…");
            job(() -> api.call("login", null, DriverApi.json("driver", id, "password", value,
                "label", Build.MANUFACTURER + " " + Build.MODEL)), body -> {
                inFlight = false;
                if (body.optBoolean("changeRequired")) {
                    // Stored phone state is cleared before a forced password change, so the old
                    // registration cannot be reused for this driver.
                    phone.clear();
                    changeScreen(id, display, body.optString("ticket"));
                } else activated(body, id, display, value);
            }, e -> {
                inFlight = false;
                // The stored offline password is tried only when the server is unreachable.
                // Rejections and other errors are shown as they are.
                if (!unavailable(e)) { problem(e); return; }
                job(() -> phone.offlinePassword(id, value), ok -> {
                    if (!ok) { problem(e); return; }
                    driver = id;
                    name = display;
                    JSONObject profile = phone.profile();
                    // With biometrics present or required, an offline session gets no renewal
                    // value.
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
        page.addView(rosterRetry, -1, -2);
        updateDriverOptions();
    }

    private void changeScreen(String id, String display, String ticket) {
        begin("change", false);
        heading("Choose your password");
        page.addView(text(display, 17, 0xFF505964, false));
        EditText first = input(page, "New password", true);
        EditText second = input(page, "Confirm new password", true);
        addButton(page, "Save password and sign in", R.drawable.driver_next, true, () -> {
            String value = first.getText().toString();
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

    private void activated(JSONObject body, String id, String display, String password) {
        // The server must confirm the same driver that was picked. Otherwise nothing is stored or
        // activated.
        if (!id.equals(body.optString("driver"))) {
            message("FleetDesk could not verify the selected driver.");
            return;
        }
        // inFlight stays set while the credentials are persisted on the worker, which blocks
        // repeat taps.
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
     * 401 or 403 means the device registration is no longer accepted. The session is rejected and
     * RegistrationRejected is thrown, so jobOn locks the app. Other failures propagate unchanged.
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

    private void useRegistration(JSONObject body, String display, String renewal) {
        String registeredDriver = body.optString("driver");
        String registeredDevice = body.optString("device");
        // This counts as a change only when a driver was already active and either the driver or a
        // known device differs. A first sign-in keeps the extra shifts.
        boolean installationChanged = !driver.isEmpty() && (!driver.equals(registeredDriver) ||
            (!liveDevice.isEmpty() && !liveDevice.equals(registeredDevice)));
        if (installationChanged) {
            resetExtraShifts();
            clockWriteGeneration = -1;
        }
        // The contacts form belongs to one driver and device pair. It is dropped when either one
        // differs.
        if (contacts != null && (!registeredDriver.equals(contacts.owner) ||
                !registeredDevice.equals(contacts.device))) {
            contacts.discard();
            contacts = null;
        }
        clearLiveShifts();
        liveDevice = registeredDevice;
        liveReadInbox = null;
        token = body.optString("token");
        // The refresh callback captures this registration's driver, device and renewal. Later
        // token renewals therefore always target this registration.
        api.useAccess(token, () -> renew(registeredDriver, registeredDevice, renewal).getString("token"));
        driver = registeredDriver;
        name = display;
        offline = false;
        sessionRenewal = renewal;
    }

    private void restore(JSONObject registration, String verifier) {
        String savedDriver = registration.optString("driver");
        String savedDevice = registration.optString("device");
        // Without a driver, device and verifier, renewal cannot be attempted, so the app locks.
        if (savedDriver.isEmpty() || savedDevice.isEmpty() || verifier.isEmpty()) { lock(); return; }
        inFlight = true;
        job(() -> renew(savedDriver, savedDevice, verifier), renewed -> {
            inFlight = false;
            useRegistration(renewed, registration.optString("name"), verifier);
            afterLogin();
        }, e -> {
            inFlight = false;
            JSONObject current = phone.profile();
            // The failure is ignored if the stored registration changed while the renewal ran.
            if (!savedDriver.equals(current.optString("driver")) ||
                !savedDevice.equals(current.optString("device"))) return;
            // Offline access requires both an unreachable server and a recent verification. Any
            // other failure waits for online verification.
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

    private void waitForAccess(String verifier, String reason) {
        liveReadInbox = null;
        clearLiveShifts();
        api.clearAccess();
        token = "";
        driver = "";
        offline = false;
        // The verifier is kept so that "Try again" can retry the renewal after all access state
        // has been cleared.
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

    private void biometric(String verifier) {
        boolean setup = verifier != null;
        if (inFlight) return;
        inFlight = true;
        // The generation is captured so a prompt result arriving after the screen or session
        // changed is ignored.
        int captured = generation;
        try {
            if (setup) {
                try {
                    // During setup the choice is saved before the prompt. If saving fails, the app
                    // signs out rather than continuing in a half-configured state.
                    phone.biometricChoice(verifier, true);
                } catch (Exception choiceFailure) {
                    inFlight = false;
                    signOut();
                    message("Biometric setup could not be saved. Sign in again.");
                    return;
                }
            }
            Cipher cipher = phone.biometricCipher(setup);
            final boolean enrolling = setup;
            BiometricPrompt prompt = new BiometricPrompt(this, getMainExecutor(),
                    new BiometricPrompt.AuthenticationCallback() {
                @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    if (captured != generation || isDestroyed()) return;
                    inFlight = false;
                    try {
                        // Only the cipher returned by the prompt is authenticated. The one created
                        // above is not used directly.
                        Cipher authenticatedCipher = result.getCryptoObject().getCipher();
                        if (enrolling) {
                            phone.enroll(authenticatedCipher, verifier);
                            afterLogin();
                        } else {
                            String authenticatedVerifier = phone.unlock(authenticatedCipher);
                            restore(phone.profile(), authenticatedVerifier);
                        }
                    } catch (Exception e) {
                        if (enrolling) {
                            biometricSetupFailed(verifier);
                        } else {
                            // A failed unlock disables biometrics, so the password becomes the
                            // only way in until setup is repeated.
                            phone.disableBiometric();
                            loginScreen();
                            message("Sign in with your password to set up biometrics again.");
                        }
                    }
                }
                @Override public void onAuthenticationError(int code, CharSequence error) {
                    if (captured != generation || isDestroyed()) return;
                    inFlight = false;
                    if (enrolling) biometricSetupFailed(verifier);
                    else message(error.toString());
                }
            });
            prompt.authenticate(new BiometricPrompt.PromptInfo.Builder()
                .setTitle(setup ? "Enable biometric sign-in" : "Sign in to Example Fleet")
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG).setNegativeButtonText("Use password")
                .build(), new BiometricPrompt.CryptoObject(cipher));
        } catch (Exception e) {
            inFlight = false;
            // Failures before the prompt, such as an unusable key, also disable biometrics.
            phone.disableBiometric();
            if (setup) biometricSetupFailed(verifier);
            else {
                loginScreen();
                message("Sign in with your password to set up biometrics again.");
            }
        }
    }

    private void biometricSetupFailed(String verifier) {
        // This is ignored when the verifier no longer belongs to the current session or the device
        // registration changed.
        if (!verifier.equals(sessionRenewal) || !liveDevice.equals(phone.profile().optString("device"))) return;
        begin("setup", true);
        heading("Biometric sign-in wasn’t enabled");
        page.addView(text("Try again, or choose to stay signed in without a biometric prompt.", 16,
            0xFF1C2025, false));
        addButton(page, "Try biometrics again", R.drawable.driver_fingerprint, true, () -> biometric(verifier));
        addButton(page, "Stay signed in without biometrics", R.drawable.driver_next, false, () -> {
            try {
                phone.biometricChoice(verifier, false);
                afterLogin();
            } catch (Exception e) { problem(e); }
        });
        addButton(page, "Sign out", R.drawable.driver_exit, false, this::signOut);
    }

    private void afterLogin() {
        // Unfinished biometric setup returns to the setup screen before anything else runs.
        if (phone.profile().optBoolean("biometricPending")) {
            biometricSetupFailed(sessionRenewal);
            return;
        }
        // If location or contacts access is missing, the flow stops here. Later steps are expected
        // to run once that access is granted.
        if (!ensureGps() || !ensureContacts()) return;
        if (!openExtraDestination()) home();
        sync();
        DriverMessaging.channel(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
            android.content.SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            // Notification permission is requested only once per install. The preference flag is
            // written before asking.
            if (!preferences.getBoolean("askedNotifications", false)) {
                preferences.edit().putBoolean("askedNotifications", true).apply();
                requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 17);
                // Phone registration resumes in onRequestPermissionsResult under request code 17.
                return;
            }
        }
        registerPhone();
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] values) {
        super.onRequestPermissionsResult(requestCode, permissions, values);
        if (!driverUiReady()) return;
        // 44 and 45 are the location requests, 17 the notification request.
        if (requestCode == 44 || requestCode == 45) {
            checkTracking();
        } else if (requestCode == 17) {
            registerPhone();
        }
    }

    private void registerPhone() {
        // Without a live access token there is no online session to register. Offline sessions
        // skip this step.
        if (token.isEmpty()) return;
        DriverRegistrationRetry.reconcile(this, driver, liveDevice);
        retryRegistrations();
    }

}
