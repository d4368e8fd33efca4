/*
 * Unit checks, without the app's screens, of the rules under bulletin PDFs, attachments and
 * attendance drafts. BulletinDocument.checked compares PDF bytes with a declared and an advertised
 * hash. AttendanceFile.read sorts picked bytes by type and size. AttendanceDraftStore keeps one
 * draft and its document per driver and device across a restart. Robolectric supplies the
 * application and content resolver, and AndroidKeyStoreStub is installed before PhoneState stores
 * a sign-in.
 */
package uk.co.jalsabex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.AndroidKeyStoreStub;

/** The rules under bulletin PDFs, attachments and attendance drafts. */
@RunWith(RobolectricTestRunner.class)
public class DocumentRulesTest {
    /**
     * A lowercase UUID used as the draft id; validId accepts it at the end of the draft test.
     */
    static final String ID = "0f8e3a52-6d1b-4c3e-9a70-5b2c1d4e6f80";
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aBulletinPdfMustMatchItsDeclaredAndAdvertisedHash() throws Exception {
        byte[] pdf = "%PDF-1.4 bulletin".getBytes(StandardCharsets.US_ASCII);
        String hash = AttendanceFile.digest(pdf);
        // checked(bytes, declared, advertised) accepts an upper-cased declared hash, and the
        // returned hash equals AttendanceFile.digest of the bytes.
        assertEquals(hash, BulletinDocument.checked(pdf, hash.toUpperCase(), hash).hash);
        IOException tampered = assertThrows(IOException.class,
                () -> BulletinDocument.checked("%PDF-1.4 changed".getBytes(StandardCharsets.US_ASCII), hash, ""));
        assertEquals("The bulletin PDF failed its integrity check.", tampered.getMessage());
        // A declared hash that matches still fails when the advertised digest is of other bytes.
        assertThrows("not the advertised copy", IOException.class,
                () -> BulletinDocument.checked(pdf, hash, AttendanceFile.digest(new byte[] {1})));
        // A null declared hash is refused outright.
        assertThrows("no declared hash", IOException.class, () -> BulletinDocument.checked(pdf, null, ""));
    }

    /**
     * Registers the bytes under a content Uri ending in the given name and reads them back through
     * AttendanceFile.read, as a document the driver picked.
     */
    AttendanceFile read(String name, byte[] content) throws Exception {
        Uri uri = Uri.parse("content://documents/" + name);
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(content));
        return AttendanceFile.read(app.getContentResolver(), uri);
    }

    @Test
    public void anAttachmentIsAPdfJpegOrPngOfUpTo10Mb() throws Exception {
        // The content begins with the PNG file signature, so the file is typed image/png and its
        // sha256 equals digest of its bytes.
        AttendanceFile png = read("a.png", new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0});
        assertEquals("image/png", png.mime);
        assertEquals(AttendanceFile.digest(png.bytes), png.sha256);
        IOException text = assertThrows(IOException.class, () -> read("a.txt", "plain text".getBytes(StandardCharsets.UTF_8)));
        assertEquals("Choose a PDF, JPEG or PNG document.", text.getMessage());
        // MAX_BYTES + 1 bytes that begin with "%PDF-", so the size is the only thing wrong.
        byte[] large = new byte[AttendanceFile.MAX_BYTES + 1];
        large[0] = '%'; large[1] = 'P'; large[2] = 'D'; large[3] = 'F'; large[4] = '-';
        assertThrows("past 10 MB", IOException.class, () -> read("large.pdf", large));
    }

    @Test
    public void aDraftIsKeptPerDriverAndDeviceWithItsDocumentUntilDiscarded() throws Exception {
        AndroidKeyStoreStub.install();
        PhoneState phone = new PhoneState(app);
        // Signs in driver d1001 on device dev-1, the pair that every draft call below names.
        phone.login(DriverApi.json("driver", "d1001", "device", "dev-1", "token", "t", "renewal", "r", "pushKey", "k"),
                "Sam Carter", "a-password");
        AttendanceDraftStore drafts = new AttendanceDraftStore(app, phone);
        // Before any save, the store has no draft for this driver and device.
        assertNull(drafts.get("d1001", "dev-1", null));
        drafts.save("d1001", "dev-1", ID, DriverApi.json("mode", "absent", "notes", "Flu"));
        AttendanceFile note = new AttendanceFile("note.pdf", "application/pdf",
                "%PDF-1.4 note".getBytes(StandardCharsets.US_ASCII));
        drafts.file("d1001", "dev-1", ID, note);

        // A new store, as after a restart, finds the latest draft and its document.
        AttendanceDraftStore restarted = new AttendanceDraftStore(app, new PhoneState(app));
        JSONObject saved = restarted.get("d1001", "dev-1", null);
        assertEquals(ID, saved.getString("id"));
        assertEquals("Flu", saved.getString("notes"));
        assertEquals(note.sha256, restarted.loadFile("d1001", "dev-1", ID, saved).sha256);
        assertNull("another device's drafts", restarted.get("d1001", "dev-2", null));
        // The copy names the digest of a one-zero-byte array as fileHash, and loadFile refuses
        // since the stored document does not match.
        assertThrows("a document other than the draft names", IOException.class, () -> restarted.loadFile(
                "d1001", "dev-1", ID, new JSONObject(saved.toString()).put("fileHash", AttendanceFile.digest(new byte[1]))));
        // Saving for driver d2 fails while d1001 is the one signed in.
        assertThrows("another driver", IOException.class,
                () -> restarted.save("d2", "dev-1", ID, new JSONObject()));
        assertFalse(AttendanceDraftStore.validId("not-a-uuid"));
        assertTrue(AttendanceDraftStore.validId(ID));

        // Discarding removes both the draft and its stored document, so both the get and the
        // loadFile below fail.
        restarted.discard("d1001", "dev-1", ID);
        assertNull(restarted.get("d1001", "dev-1", null));
        assertThrows(IOException.class, () -> restarted.loadFile("d1001", "dev-1", ID, saved));
    }
}
