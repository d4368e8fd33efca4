/*
 * Keeps attendance drafts on the phone as sealed files under the no-backup directory, in one
 * folder per driver and device. Each draft id has "<id>.draft", which holds the JSON, and may have
 * "<id>.file", which holds the document's bytes. save and file check the phone's current profile
 * before writing, while get, loadFile and discard check only the id. file stores the bytes first
 * and then records their hash, name and type in the draft, and loadFile accepts the bytes only
 * when they still match those values. Every write goes through AtomicFile, so a failed write
 * leaves the earlier content in place.
 */
package uk.co.jalsabex.driver;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Attendance drafts and their documents, kept on the phone per driver, device and draft id across
 * restarts. Everything is sealed with PhoneState.sealDraft, so a wiped document key makes old
 * drafts unreadable.
 */
final class AttendanceDraftStore {
    /**
     * The application context is kept so that the store does not hold on to the context it was
     * given.
     */
    private final Context context;
    private final PhoneState phone;

    AttendanceDraftStore(Context context, PhoneState phone) {
        this.context = context.getApplicationContext();
        this.phone = phone;
    }

    private static File root(Context context) {
        // getNoBackupFilesDir is left out of Android's automatic backup.
        return new File(context.getNoBackupFilesDir(), "attendance-drafts");
    }

    /** One folder per driver and device, named by a digest so any driver id is a safe name. */
    private File folder(String driver, String device) {
        // The newline keeps pairs apart, so driver "a" with device "bc" and driver "ab" with
        // device "c" get different folders.
        return new File(root(context), AttendanceFile.digest(
                (driver + "\n" + device).getBytes(StandardCharsets.UTF_8)));
    }

    static boolean validId(String id) {
        // Accepts only lowercase hex in the 8-4-4-4-12 form, so an id can never hold a path
        // separator and "<id>.draft" stays inside its folder.
        return id != null && id.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
    }

    /**
     * An invalid id, an empty driver, or a driver or device that differs from the saved profile
     * all give the same "Driver changed." error.
     */
    private void requireOwner(String driver, String device, String id) throws IOException {
        JSONObject profile = phone.profile();
        if (!validId(id) || driver.isEmpty() || !driver.equals(profile.optString("driver"))
                || !device.equals(profile.optString("device")))
            throw new IOException("Driver changed.");
    }

    private static byte[] read(File file) throws Exception {
        return PhoneState.unsealDraft(new AtomicFile(file).readFully());
    }

    private static void write(File file, byte[] plain) throws Exception {
        File folder = file.getParentFile();
        // mkdirs creates the root and the folder together; if neither exists nor can be made, the
        // write stops before any file is opened.
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Draft storage unavailable.");
        AtomicFile destination = new AtomicFile(file);
        FileOutputStream output = destination.startWrite();
        try {
            // On any failure, failWrite drops the partial output and the earlier file is kept; the
            // exception still reaches the caller.
            output.write(PhoneState.sealDraft(plain));
            destination.finishWrite(output);
        } catch (Exception e) { destination.failWrite(output); throw e; }
    }

    /** With a null id this returns the most recently saved draft, which carries its "id". */
    JSONObject get(String driver, String device, String id) throws Exception {
        File folder = folder(driver, device);
        if (id == null) {
            File latest = null;
            // The newest draft is chosen by lastModified; on a tie the one listed first is kept.
            File[] drafts = folder.listFiles((dir, name) -> name.endsWith(".draft"));
            if (drafts != null) for (File draft : drafts)
                if (latest == null || draft.lastModified() > latest.lastModified()) latest = draft;
            if (latest == null) return null;
            // "<uuid>.draft" gives "<uuid>"; a stray name that is not a valid id is then rejected
            // at the next check and returns null.
            id = latest.getName().substring(0, latest.getName().length() - ".draft".length());
        }
        if (!validId(id)) return null;
        File file = new File(folder, id + ".draft");
        if (!file.exists()) return null;
        // The id comes from the file name, not from the stored JSON.
        return new JSONObject(new String(read(file), StandardCharsets.UTF_8)).put("id", id);
    }

    void save(String driver, String device, String id, JSONObject draft) throws Exception {
        requireOwner(driver, device, id);
        // Parsing the draft's text makes a new object, so adding "id" does not change the caller's
        // draft.
        write(new File(folder(driver, device), id + ".draft"),
                new JSONObject(draft.toString()).put("id", id).toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Keeps the document's bytes for the draft and records its hash, name and type there. The
     * picker's grant is then no longer needed, so it is released.
     */
    void file(String driver, String device, String id, AttendanceFile file) throws Exception {
        requireOwner(driver, device, id);
        // The bytes are written before the draft records their hash; if the later save fails,
        // loadFile will reject the stored bytes.
        write(new File(folder(driver, device), id + ".file"), file.bytes);
        JSONObject draft = get(driver, device, id);
        if (draft == null) draft = new JSONObject();
        // Any earlier grant is released before "returnedUri" is cleared; after that the URI would
        // be lost.
        releaseGrant(context, draft);
        draft.put("fileHash", file.sha256).put("fileName", file.name).put("fileMime", file.mime)
                .put("returnedUri", "").put("heldGrant", false);
        save(driver, device, id, draft);
    }

    AttendanceFile loadFile(String driver, String device, String id, JSONObject saved) throws Exception {
        File file = new File(folder(driver, device), id + ".file");
        // An invalid id or a missing file gives empty bytes, which the check below rejects.
        byte[] bytes = validId(id) && file.exists() ? read(file) : new byte[0];
        // The bytes must be non-empty, their SHA-256 must equal "fileHash", "fileName" must be
        // present, and the type read from the content must equal "fileMime"; any failure gives one
        // error asking for the document again.
        if (bytes.length == 0 || !AttendanceFile.digest(bytes).equals(saved.optString("fileHash"))
                || saved.optString("fileName").isEmpty()
                || !AttendanceFile.mime(bytes).equals(saved.optString("fileMime")))
            throw new IOException("The saved document could not be restored. Choose it again.");
        return new AttendanceFile(saved.optString("fileName"), saved.optString("fileMime"), bytes);
    }

    void discard(String driver, String device, String id) {
        // An invalid id returns at once, so no path is built from it.
        if (!validId(id)) return;
        File folder = folder(driver, device);
        try {
            // Releasing the grant is best effort: a draft that cannot be read is still deleted
            // below.
            JSONObject draft = get(driver, device, id);
            if (draft != null) releaseGrant(context, draft);
        } catch (Exception ignored) {}
        new AtomicFile(new File(folder, id + ".draft")).delete();
        new AtomicFile(new File(folder, id + ".file")).delete();
    }

    static void releaseGrant(Context context, JSONObject draft) {
        String uri = draft.optString("returnedUri");
        // Only a draft that records a held grant and a non-empty URI releases anything.
        if (!draft.optBoolean("heldGrant") || uri.isEmpty()) return;
        try {
            context.getContentResolver().releasePersistableUriPermission(Uri.parse(uri),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException ignored) {}
    }

    /** Drops every stored draft and document, releasing the grants that drafts still hold. */
    static void clear(Context context) {
        File[] folders = root(context).listFiles();
        if (folders != null) for (File folder : folders) {
            File[] files = folder.listFiles();
            if (files != null) for (File file : files) {
                if (file.getName().endsWith(".draft")) {
                    try {
                        // Drafts that can still be unsealed give up their grants; unreadable ones
                        // are simply deleted.
                        releaseGrant(context, new JSONObject(new String(read(file), StandardCharsets.UTF_8)));
                    } catch (Exception ignored) {}
                }
                // Every file is deleted, whether it is a draft, a document or anything else in the
                // folder.
                file.delete();
            }
            // A folder is removed only after its files; the root folder itself is kept.
            folder.delete();
        }
    }
}
