package uk.co.jalsabex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import stub.DriverServer;

/** A required update blocks the app, is downloaded and verified, and goes to the installer. */
public class UpdateTest extends AppTest {
    /**
     * Merges standard error into the output and uses that output as the assertion message, so a
     * failing tool's text shows in the test failure. All output is read before waitFor, so a
     * process that writes a lot is not left waiting on a full pipe.
     */
    static void run(File dir, String... command) throws Exception {
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(output, 0, process.waitFor());
    }

    @Test
    public void aRequiredUpdateIsDownloadedVerifiedAndHandedToTheInstaller() throws Exception {
        // Version 18 of the app, signed with the key the installed app was signed with.
        File dir = Files.createTempDirectory("update").toFile();
        // The smallest manifest aapt accepts, with the app's own package name so that the result
        // reads as a new version of this app.
        Files.writeString(dir.toPath().resolve("AndroidManifest.xml"), "<manifest xmlns:android="
                + "\"http://schemas.android.com/apk/res/android\" package=\"uk.co.jalsabex.driver\" "
                + "android:versionCode=\"18\" android:versionName=\"1.16\"><application/></manifest>");
        // -I links against the Android framework in target/android-fw, and -F writes the packaged
        // manifest to update.apk.
        run(dir, "aapt", "package", "-f", "-M", "AndroidManifest.xml", "-I",
                new File("target/android-fw").getAbsolutePath(), "-F", "update.apk");
        String bin = System.getProperty("java.home") + "/bin/";
        // Creates an RSA key pair with a self-signed certificate under the alias "app", in a
        // PKCS12 store with the password "update".
        run(dir, bin + "keytool", "-genkeypair", "-keystore", "key.p12", "-storetype", "PKCS12", "-storepass",
                "update", "-alias", "app", "-keyalg", "RSA", "-dname", "CN=Driver", "-validity", "365");
        run(dir, bin + "jarsigner", "-keystore", "key.p12", "-storepass", "update", "update.apk", "app");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // The store is loaded again so that the certificate that signed the APK can be handed to
        // the package manager further down.
        try (FileInputStream input = new FileInputStream(new File(dir, "key.p12"))) { keys.load(input, "update".toCharArray()); }
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // Without this, the app would not be allowed to ask for a package install.
        packages.setCanRequestPackageInstalls(true);
        // The phone's system installer.
        ComponentName installer = new ComponentName("com.android.packageinstaller",
                "com.android.packageinstaller.InstallStart");
        // The activity is exported and its application is flagged as a system app, so it appears
        // to the app as the phone's own installer.
        ActivityInfo start = packages.addActivityIfNotPresent(installer);
        start.exported = true;
        start.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        IntentFilter filter = new IntentFilter(Intent.ACTION_INSTALL_PACKAGE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/vnd.android.package-archive");
        // The filter matches ACTION_INSTALL_PACKAGE with the APK MIME type in the default
        // category, so an install intent of that shape resolves to this component.
        packages.addIntentFilterForActivity(installer, filter);

        // The service now names that update as required.
        Path seed = dir.toPath().resolve("seed.json");
        // A copy of the usual seed with an "update" entry added. The APK path is absolute, so the
        // server's folder.resolve returns it unchanged.
        Files.writeString(seed, new JSONObject(Files.readString(Path.of("stubs/seed.json"))).put("update",
                new JSONObject().put("versionCode", 18).put("versionName", "1.16")
                        .put("apk", new File(dir, "update.apk").getAbsolutePath())).toString());
        // The running server read its seed at start, so a new one is started on the port from
        // DRIVER_ORIGIN to serve the update. Any state the old server held is lost.
        server.stop();
        server = DriverServer.start(URI.create(BuildConfig.DRIVER_ORIGIN).getPort(), seed);

        launch();
        // peekNextStartedActivity leaves the intent in the queue, so the activity below can be
        // built from the same intent.
        until("the update screen", () -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(DriverUpdateActivity.class.getName());
        });
        assertTrue(activity.isFinishing());
        DriverUpdateActivity update = Robolectric.buildActivity(DriverUpdateActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // Points the test's screen helpers at the update activity instead of the finished launch
        // activity.
        shown = update;
        see("Update required");
        see("Install Example Fleet 1.16");
        // An APK signed with another key than the installed app's is refused.
        SigningInfo signed = new SigningInfo();
        // Replaces the installed app's signing info with an object whose signatures are then set
        // by the test.
        packages.getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signed;
        // A one-byte signature cannot match the certificate that signed update.apk, so
        // verification must fail.
        shadowOf(signed).setSignatures(new Signature[] {new Signature(new byte[] {1})});
        tap("Install update");
        see("The update could not be downloaded and verified.");
        // The encoded certificate of the key that signed update.apk, so the downloaded APK now
        // matches the installed app.
        shadowOf(signed).setSignatures(new Signature[] {new Signature(keys.getCertificate("app").getEncoded())});
        tap("Install update");
        see("Confirm the update in Android’s installer.");
        ShadowActivity.IntentForResult handoff = shadowOf(update).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, handoff.intent.getAction());
        assertEquals(installer, handoff.intent.getComponent());
        assertEquals("uk.co.jalsabex.driver.approvedUpdates", handoff.intent.getData().getAuthority());
        // The read grant lets the installer open the APK behind the app's content URI.
        assertTrue((handoff.intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
