/*
 * The start of the app on this machine, where Robolectric stands in for the phone: it starts the
 * driver service replacement on the port of BuildConfig.DRIVER_ORIGIN, registers the key store
 * stand-in, creates the Firebase provider of the manifest, launches DriverActivity, lets the first screen settle, prints the screen's visible
 * texts, writes a PNG screenshot to target/first-screen.png and stops. Run it with the README's
 * start command.
 */
package stub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.google.firebase.provider.FirebaseInitProvider;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import uk.co.jalsabex.driver.BuildConfig;
import uk.co.jalsabex.driver.DriverActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class StartDriverApp {
    private static void texts(View view, List<String> out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }

    @Test
    public void start() throws Exception {
        DriverServer server = DriverServer.start(URI.create(BuildConfig.DRIVER_ORIGIN).getPort());
        try {
            AndroidKeyStoreStub.install();
            // Android creates the manifest's providers when the app starts; Robolectric does not.
            Robolectric.setupContentProvider(FirebaseInitProvider.class, "uk.co.jalsabex.driver.firebaseinitprovider");
            DriverActivity activity = Robolectric.buildActivity(DriverActivity.class).setup().get();
            View root = activity.getWindow().getDecorView();
            // Settled once the visible texts stay the same for a second.
            List<String> shown = new java.util.ArrayList<>();
            for (int still = 0, round = 0; still < 10 && round < 300; round++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper();
                List<String> now = new java.util.ArrayList<>();
                texts(root, now);
                still = now.equals(shown) ? still + 1 : 0;
                shown = now;
            }
            shown.forEach(System.out::println);
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream png = new FileOutputStream("target/first-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            System.out.println("Screenshot: target/first-screen.png");
        } finally {
            server.stop();
        }
    }
}
