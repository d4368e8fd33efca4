package uk.co.jalsabex.driver;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * A document attached to an attendance report: a PDF, JPEG or PNG of at most 10 MB, with the
 * lowercase SHA-256 of its bytes.
 */
final class AttendanceFile {
    /** The "Up to 10 MB" that AttendanceForm names. */
    static final int MAX_BYTES = 10 * 1024 * 1024;

    final String name;
    final String mime;
    final byte[] bytes;
    final String sha256;

    AttendanceFile(String name, String mime, byte[] bytes) {
        this.name = name;
        this.mime = mime;
        this.bytes = bytes;
        this.sha256 = digest(bytes);
    }

    static String digest(byte[] data) {
        try {
            return DriverApi.hex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The type is taken from the content itself; anything but PDF, JPEG or PNG gives "". */
    static String mime(byte[] data) {
        if (starts(data, "%PDF-".getBytes(StandardCharsets.US_ASCII))) return "application/pdf";
        if (starts(data, new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff})) return "image/jpeg";
        if (starts(data, new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'})) return "image/png";
        return "";
    }

    private static boolean starts(byte[] data, byte[] prefix) {
        return data.length >= prefix.length
                && Arrays.equals(Arrays.copyOf(data, prefix.length), prefix);
    }

    static AttendanceFile read(ContentResolver resolver, Uri uri) throws Exception {
        String name = "";
        try (Cursor cursor = resolver.query(uri, new String[] {OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) name = cursor.getString(0);
        }
        byte[] data;
        try (InputStream input = resolver.openInputStream(uri)) {
            if (input == null) throw new IOException("The selected document could not be opened.");
            // Past MAX_BYTES this throws "The file exceeds the size limit."
            data = DriverApi.read(input, MAX_BYTES);
        }
        String mime = mime(data);
        if (mime.isEmpty()) throw new IOException("Choose a PDF, JPEG or PNG document.");
        // The name goes into the upload's quoted filename, so quotes and control characters are
        // replaced.
        name = name.replaceAll("[\"\\\\/\\p{Cntrl}]", "_").trim();
        if (name.isEmpty()) name = "document";
        return new AttendanceFile(name, mime, data);
    }
}
