package uk.co.jalsabex.driver;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.biometrics.BiometricPrompt;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stub.AndroidKeyStoreStub;
import stub.DriverServer;

/**
 * Runs the app under Robolectric against the driver service replacement in stubs/, which starts
 * afresh from its seed for every test on the port of BuildConfig.DRIVER_ORIGIN.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String SAM = "Sam Carter", SAM_PASSWORD = "carter-north-1";
    DriverServer server;
    ActivityController<DriverActivity> controller;
    DriverActivity activity;
    /** The activity whose screen the helpers read and tap: the app, or its update screen. */
    Activity shown;
    Application app;

    @Before
    public void startServer() throws Exception {
        server = DriverServer.start(URI.create(BuildConfig.DRIVER_ORIGIN).getPort());
        AndroidKeyStoreStub.install();
        // Android creates the manifest's providers when the app starts; Robolectric does not.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "uk.co.jalsabex.driver.firebaseinitprovider");
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
    }

    @After
    public void stopServer() {
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
        FirebaseApp.clearInstancesForTest();
    }

    /**
     * Starts the app with its window focused and reported visible, as the window manager would;
     * Robolectric itself leaves the window invisible and never draws it (see frame()).
     */
    DriverActivity launch() {
        controller = Robolectric.buildActivity(DriverActivity.class).setup().windowFocusChanged(true);
        shown = activity = controller.get();
        ReflectionHelpers.setField(ReflectionHelpers.getField(activity.getWindow().getDecorView().getViewRootImpl(),
                "mAttachInfo"), "mWindowVisibility", View.VISIBLE);
        return activity;
    }

    static void step() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Lets background work finish and its results reach the screen, until done() holds. */
    static void until(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            step();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
            try { Thread.sleep(15); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Draws the screen once, as the display does; Robolectric itself never draws. */
    void frame() {
        View root = shown.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        step();
    }

    List<View> shown() {
        List<View> views = new ArrayList<>();
        collect(shown.getWindow().getDecorView(), views);
        return views;
    }

    private static void collect(View view, List<View> out) {
        if (!view.isShown()) return;
        out.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    View find(String label) { return find(label, false); }

    /** The visible view whose text or description is label, else the first that starts with it. */
    View find(String label, boolean clickable) {
        View first = null;
        for (View view : shown()) {
            if (clickable && !view.isClickable()) continue;
            String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
            String description = String.valueOf(view.getContentDescription());
            if (text.equals(label) || description.equals(label)) return view;
            if (first == null && (text.startsWith(label) || description.startsWith(label))) first = view;
        }
        return first;
    }

    String screenText() {
        StringBuilder out = new StringBuilder();
        for (View view : shown()) if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        return out.toString();
    }

    void see(String text) { until("\"" + text + "\" on screen:\n" + screenText(), () -> screenText().contains(text)); }

    void tap(String label) {
        until("\"" + label + "\" to tap:\n" + screenText(), () -> find(label, true) != null && find(label, true).isEnabled());
        find(label, true).performClick();
        step();
    }

    /** Types into the field that the visible label names. */
    void type(String label, String value) {
        until("field " + label, () -> find(label) != null);
        ((EditText) shown.findViewById(((TextView) find(label)).getLabelFor())).setText(value);
    }

    void signIn(String name, String password) {
        see("Driver sign in");
        until("the roster", () -> {
            for (View view : shown()) {
                if (!(view instanceof Spinner)) continue;
                Spinner picker = (Spinner) view;
                for (int i = 0; i < picker.getCount(); i++)
                    if (picker.getItemAtPosition(i).toString().startsWith(name)) { picker.setSelection(i); return true; }
            }
            return false;
        });
        type("Password", password);
        tap("Sign in");
    }

    /** Signs Sam in through location consent to the home screen, declining biometrics. */
    void signInToHome() {
        launch();
        signIn(SAM, SAM_PASSWORD);
        answerBiometricOffer(false);
        tap("Agree and continue");
        see("Bulletins");
        see("awaiting your signature");
    }

    /**
     * Passes the current biometric prompt. Robolectric's prompt answers without the CryptoObject,
     * so this hands back the cipher the app gave androidx's prompt, as the platform does.
     */
    void authenticate() {
        until("the biometric prompt", () -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        Object session = ReflectionHelpers.getStaticField(ShadowBiometricPrompt.class, "currentAuthenticateSession");
        BiometricPrompt.AuthenticationCallback callback = ReflectionHelpers.getField(session, "callback");
        Executor executor = ReflectionHelpers.getField(session, "executor");
        Object model = ReflectionHelpers.getField(activity.getSupportFragmentManager()
                .findFragmentByTag("androidx.biometric.BiometricFragment"), "mViewModel");
        androidx.biometric.BiometricPrompt.CryptoObject crypto = ReflectionHelpers.callInstanceMethod(model, "getCryptoObject");
        BiometricPrompt.AuthenticationResult result = ReflectionHelpers.callConstructor(BiometricPrompt.AuthenticationResult.class,
                ClassParameter.from(BiometricPrompt.CryptoObject.class, new BiometricPrompt.CryptoObject(crypto.getCipher())),
                ClassParameter.from(int.class, 2));
        ReflectionHelpers.setStaticField(ShadowBiometricPrompt.class, "currentAuthenticateSession", null);
        executor.execute(() -> callback.onAuthenticationSucceeded(result));
        step();
    }

    void answerBiometricOffer(boolean enable) {
        until("the biometric offer", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(enable ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        step();
    }
}
