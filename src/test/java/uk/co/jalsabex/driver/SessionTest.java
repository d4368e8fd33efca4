/*
 * Drives sign-in with a forced password change, a refused password, a restart that renews the
 * session, sign-out, a registration the server no longer knows, biometric setup and unlock, and
 * the offline password check. restart ends the activity and launches it again on the same phone,
 * so only what PhoneState keeps carries over. The biometric test runs three starts in a row, each
 * depending on what the previous one stored.
 */
package uk.co.jalsabex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URI;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBiometricPrompt;

import stub.DriverServer;

/** Sign-in, the forced password change, restore, renewal, lock, sign-out, biometrics. */
public class SessionTest extends AppTest {
    /** A second start of the app on the same phone. */
    void restart() {
        // The activity runs through pause, stop and destroy before a new launch, as when the app
        // is closed and reopened.
        controller.pause().stop().destroy();
        launch();
    }

    @Test
    public void forcedPasswordChangeSignsInWithTheNewPassword() {
        launch();
        signIn("Priya Shah", "welcome-priya");
        see("Choose your password");
        type("New password", "short");
        type("Confirm new password", "short");
        tap("Save password and sign in");
        // "short" has five characters, which brings the minimum-length message.
        see("at least 8 characters");
        type("New password", "priya-new-pass");
        type("Confirm new password", "priya-new-pass");
        tap("Save password and sign in");
        answerBiometricOffer(false);
        tap("Agree and continue");
        see("awaiting your signature");
        // The forced change belongs to driver d1002, which the stored profile shows after sign-in.
        assertEquals("d1002", new PhoneState(app).profile().optString("driver"));
    }

    @Test
    public void aWrongPasswordIsRefused() {
        launch();
        signIn(SAM, "not-the-password");
        // Robolectric's HttpURLConnection drops the body of a 401 to a POST, so the app's own
        // wording shows instead of the server's.
        see("request failed (401)");
    }

    @Test
    public void restartRenewsTheSessionAndSignOutForgetsIt() {
        signInToHome();
        restart();
        see("awaiting your signature");
        tap("Sign out");
        see("Driver sign in");
        // Signing out leaves the stored device id empty.
        assertTrue(new PhoneState(app).profile().optString("device").isEmpty());
    }

    @Test
    public void aRegistrationTheServerNoLongerKnowsLocksTheApp() throws Exception {
        signInToHome();
        server.stop();
        // A new DriverServer on the port taken from BuildConfig.DRIVER_ORIGIN replaces the one
        // that held this sign-in's registration.
        server = DriverServer.start(URI.create(BuildConfig.DRIVER_ORIGIN).getPort());
        tap("Refresh");
        see("sign-in has ended");
        see("Driver sign in");
        assertFalse(new PhoneState(app).profile().has("device"));
    }

    @Test
    public void biometricSetupThenUnlockAndTheOfflinePassword() {
        launch();
        signIn(SAM, SAM_PASSWORD);
        answerBiometricOffer(true);
        // Answering the prompt during setup stores the biometric, which hasBiometric confirms.
        authenticate();
        tap("Agree and continue");
        see("awaiting your signature");
        assertTrue(new PhoneState(app).hasBiometric());

        restart();
        see("Driver sign in");
        authenticate();
        see("awaiting your signature");

        // With the service unreachable, the password is checked against the phone's copy.
        restart();
        // On the third start the unlock prompt is cancelled, so the password form is used instead.
        until("the unlock prompt", () -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.cancelCurrentSession();
        // With the server stopped, the wrong password is refused against the phone's copy and no
        // offline session opens.
        signIn(SAM, "not-the-password");
        server.stop();
        tap("Sign in");
        until("the offline check", () -> !screenText().contains("Signing in"));
        assertFalse(screenText().contains("Offline"));
        // The right password opens the app offline.
        type("Password", SAM_PASSWORD);
        tap("Sign in");
        see("Offline");
    }
}
