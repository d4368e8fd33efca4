/*
 * Walks a bulletin from the home list through its PDF viewer, read receipt, signature form, saving
 * through the system document picker and printing. A second test checks that a bulletin opened
 * once still shows its pages once the server is stopped. first finds a view of a type or fails the
 * test, and draw gives the signature pad one stroke.
 */
package uk.co.jalsabex.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.Test;

import stub.ShadowPrintManager;

/** A bulletin's PDF with pages and zoom, its read receipt, signing, saving and printing. */
public class BulletinTest extends AppTest {
    View first(Class<?> type) {
        for (View view : shown()) if (type.isInstance(view)) return view;
        // Failing here names the missing view type, instead of letting a null surface later as a
        // NullPointerException.
        throw new AssertionError("No " + type.getSimpleName() + " on screen");
    }

    void draw(View pad) {
        long now = SystemClock.uptimeMillis();
        // One stroke that shares a single down time: down at (10,10), a move to (120,60) 20 ms
        // later, and up at (200,30) at 40 ms.
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 120, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 200, 30, 0));
    }

    @Test
    public void aBulletinIsReadSignedSavedAndPrinted() throws Exception {
        signInToHome();
        tap("Winter driving and vehicle preparation");
        see("Page 1 of 2");
        tap("Next");
        see("Page 2 of 2");
        tap("Zoom");
        // The page label is unchanged after Zoom, so zooming keeps the current page.
        see("Page 2 of 2");
        tap("Previous");
        see("Page 1 of 2");
        // The first page on screen is the read, which reaches the server.
        frame();
        until("the read receipt", () -> {
            JSONObject reads = new PhoneState(app).profile().optJSONObject("bulletinReads");
            // The receipt counts as reaching the server once the stored bulletinReads JSON
            // contains "settled":true.
            return reads != null && reads.toString().contains("\"settled\":true");
        });

        tap("Submit signature");
        see("Confirm you have read the bulletin and draw your signature.");
        // The confirmation box is ticked and a stroke drawn before Submit signature is tapped a
        // second time.
        first(CheckBox.class).performClick();
        draw(first(InkPad.class));
        tap("Submit signature");
        see("Signed · ");
        see("Save PDF");

        tap("Save PDF");
        // Save PDF must open an ACTION_CREATE_DOCUMENT picker, which the test answers with a
        // content Uri whose output stream is captured in memory.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        Uri destination = Uri.parse("content://documents/signed.pdf");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(destination, saved);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(destination));
        see("Signed PDF saved.");
        // The digest of the bytes actually written must appear in the cached data for driver
        // d1001, tying the saved file to the stored signing.
        String signedHash = AttendanceFile.digest(saved.toByteArray());
        assertTrue(new PhoneState(app).cached("d1001").toString().contains(signedHash));

        tap("Print");
        until("the print job", () -> !ShadowPrintManager.spooled.isEmpty());
        // The spooled print job holds exactly the bytes that were saved.
        assertArrayEquals(saved.toByteArray(), ShadowPrintManager.spooled.values().iterator().next());
    }

    @Test
    public void aBulletinOpenedBeforeStaysReadableWhenTheServiceIsUnreachable() {
        signInToHome();
        tap("North Depot gate code change");
        see("Page 1 of 1");
        tap("Back");
        // After the first open the server is stopped, so the pages on the second open come from
        // the phone's own copy.
        server.stop();
        tap("North Depot gate code change");
        see("Connect to AutoTonk to sign this bulletin.");
        see("Page 1 of 1");
    }
}
