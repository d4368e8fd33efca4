package uk.co.jalsabex.driver;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintManager;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DriverActivity extends FragmentActivity {

    private final ExecutorService bulletinWork = Executors.newFixedThreadPool(2);
    private final Map<String, MessageRow> messageRows = new HashMap<>();
    /**
     * Volatile because worker threads read it to stop a save or print once a different bulletin is
     * shown.
     */
    private volatile Presented visibleBulletin;
    private String pending = "";
    private boolean pickerOpen, writingSignedPdf;
    private BulletinVersion requestedSave;
    private BulletinRef restoreBulletin;
    private Uri returnedSave;
    private int restoredPage, restoredZoom = 1;

    /**
     * A single thread that takes cancelled bulletin reads, so closing them never waits behind
     * bulletin loading on bulletinWork.
     */
    private final ExecutorService closingReads = Executors.newSingleThreadExecutor();
    DriverApi api = new DriverApi();
    private DriverApi.DayRead bulletinRead;
    private String attendanceDraftId = "", restoreAttendanceId = "";
    private String attendancePickerId = "", attendancePickerTicket = "";
    private String extraDestination = "", extraDevice = "";
    private DriverExtraShifts extraPanel;
    private long clockDestinationExpiry;
    private JSONArray notices = new JSONArray();
    private String openNotice = "", viewedFile = "";
    private LinearLayout root, page;
    private TextView status;
    // A generation number keeps an old task from drawing over a newer view.
    private volatile int viewRevision;
    private int pageNumber, zoom;
    private DriverPdfPages pdf;
    private boolean offline;
    private PhoneState phone;
    private volatile DriverBadges badges;
    private String token = "", driver = "", screen = "login", tab = "Bulletins";

    interface Job<T> { T run() throws Exception; }

    private void row(String title, String detail, int icon, String state, String unreadMessage,
                     Runnable open) {
        space(page, 8);
        LinearLayout surface = DriverControls.groupButton(this,
                title + ". " + (state.isEmpty() ? "" : state + ". ") + detail, open);
        surface.setGravity(Gravity.CENTER_VERTICAL); surface.setMinimumHeight(dp(68));
        surface.setPadding(dp(12), dp(12), dp(10), dp(12));
        surface.setBackground(DriverControls.surface(this, 0xffffffff, 0xffd7dbe1, 14, false));
        int color = state.equals("Awaiting your signature") ? 0xffaf112c
                : state.equals("Signed") ? 0xff285f37 : 0xff1c2025;
        ImageView iconView = DriverControls.image(this, icon, color, 21);
        iconView.setPadding(dp(8), dp(8), dp(8), dp(8));
        iconView.setBackground(DriverControls.shape(this, state.equals("Awaiting your signature")
                ? 0xfffbe9ed : state.equals("Signed") ? 0xffe5f4e8 : 0xfff3f4f6, 0, 10, 0));
        TextView heading = text(title, 17, 0xff1c2025, true);
        if (unreadMessage == null) {
            surface.addView(iconView, dp(38), dp(38));
        } else {
            FrameLayout iconFrame = new FrameLayout(this);
            iconFrame.addView(iconView, -1, -1);
            View unread = new View(this);
            unread.setTag("message-unread-dot");
            unread.setBackground(DriverControls.shape(this, 0xffaf112c, 0xffffffff, 6, 1));
            iconFrame.addView(unread, new FrameLayout.LayoutParams(dp(12), dp(12),
                    Gravity.TOP | Gravity.END));
            surface.addView(iconFrame, dp(38), dp(38));
            MessageRow registeredRow = new MessageRow(heading, unread);
            // Keyed by message id, so a later row for the same id replaces the earlier one.
            messageRows.put(unreadMessage, registeredRow);
            // The dot stays hidden until badges have loaded.
            registeredRow.setUnread(badges != null && badges.unreadMessage(unreadMessage));
        }
        // The group button's description already reads out the title, state and detail, so the
        // column's children are hidden from accessibility to avoid reading them twice.
        LinearLayout textColumn = column(); textColumn.setImportantForAccessibility(4);
        textColumn.addView(heading); space(textColumn, 4);
        if (!state.isEmpty()) textColumn.addView(text(state, 14, color, true));
        textColumn.addView(text(detail, 14, 0xff505964, false));
        LinearLayout.LayoutParams weight = new LinearLayout.LayoutParams(0, -2, 1);
        weight.setMarginStart(dp(12)); weight.setMarginEnd(dp(8));
        surface.addView(textColumn, weight);
        surface.addView(DriverControls.image(this, R.drawable.driver_next, 0xff505964, 18),
                dp(18), dp(18));
        page.addView(surface, -1, -2);
    }

    /**
     * Shown in London time. If the value is not an ISO instant, it is returned unchanged.
     */
    private String date(String value) {
        try { value = Instant.parse(value).atZone(ZoneId.of("Europe/London"))
                .format(DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm", Locale.UK)); }
        catch (Exception ignored) {}
        return value;
    }

    /**
     * Any change to the digest, signature time or closed flag gives a different string. For
     * example, digest "d1", unsigned and open gives "d1||false".
     */
    private static String noticeState(JSONObject notice) {
        return notice.optString("digest") + '|' + notice.optString("signedAt") + '|'
                + notice.optBoolean("closed");
    }

    private void notice(JSONObject notice) { notice(notice, 0, 1); }

    private void notice(JSONObject notice, int restoredPage, int restoredZoom) {
        // The tab follows the notice kind even when beginDriverPage refuses the page.
        tab = "bulletin".equals(notice.optString("kind")) ? "Bulletins" : "Messages";
        if (!beginDriverPage("notice")) return;
        openNotice = notice.optString("id");
        viewedFile = noticeState(notice);
        heading(notice.optString("title"));
        page.addView(text(date(notice.optString("at")) + ("bulletin".equals(notice.optString("kind"))
                ? " · Version " + notice.optInt("version") : ""), 14, 0xff505964, false));
        space(page, 14);
        if ("bulletin".equals(notice.optString("kind"))) {
            LinearLayout documentSlot = column();
            page.addView(documentSlot, -1, -2);
            openBulletin(notice, documentSlot, restoredPage, restoredZoom);
            addButton(page, "Back", R.drawable.driver_back, false, this::home);
            return;
        }
        if (!notice.optString("body").isEmpty()) page.addView(text(notice.optString("body"), 18,
                0xff1c2025, false));
        boolean hasFile = !notice.optString("file").isEmpty();
        // Empty when the notice has no file.
        String fileKey = hasFile ? PhoneState.fileKey(
                "notice", notice.optString("id"), notice.optString("sha256")) : "";
        if (hasFile) addButton(page, "Read " + notice.optString("file"), R.drawable.driver_file, false,
                () -> openPdf("notices/" + notice.optString("id") + "/pdf", fileKey,
                        notice.optString("sha256"), notice.optString("title"), () -> notice(notice)));
        addButton(page, "Back", R.drawable.driver_back, false, this::home);
        page.post(this::visibleBadgeContent);
    }

    private void cancelBulletinRead() {
        // The field is cleared before cancelling, so the outgoing read's callbacks see a different
        // bulletinRead and drop their result.
        DriverApi.DayRead outgoing = bulletinRead; bulletinRead = null;
        if (outgoing != null) outgoing.cancel(closingReads);
    }

    private void chooseSignedDestination(Presented bulletin) {
        if (!ensureGps() || !activeBulletin(bulletin) || !bulletin.ref().signed()) return;
        // Only one picker or write may run at a time.
        if (pickerOpen || writingSignedPdf) {
            message("A PDF save is already in progress.");
            return;
        }
        // Records which bulletin version the picker is for, so a returned location is used only
        // for that version.
        requestedSave = new BulletinVersion(bulletin);
        returnedSave = null; pickerOpen = true;
        Intent picker = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("application/pdf")
                .putExtra(Intent.EXTRA_TITLE, bulletin.filename());
        // Request code 42 tags this picker's result.
        try { startActivityForResult(picker, 42); }
        catch (ActivityNotFoundException | SecurityException ex) {
            // Clears the state so a later Save PDF is not blocked.
            pickerOpen = false; requestedSave = null;
            message("A document location could not be opened.");
        }
    }

    private void signedSaveResult(int result, Intent data) {
        pickerOpen = false;
        if (result != RESULT_OK || data == null || data.getData() == null) {
            requestedSave = null; returnedSave = null; return;
        }
        Uri destination = data.getData();
        // Only content URIs are accepted. If the request was lost, the result is dropped without a
        // message.
        if (requestedSave == null || !"content".equals(destination.getScheme())) {
            if (requestedSave != null) message("The selected location cannot save this PDF.");
            requestedSave = null; returnedSave = null; return;
        }
        returnedSave = destination;
        // The same version is still on screen, so it is written now.
        if (requestedSave.matches(visibleBulletin)) {
            completeSignedSave(visibleBulletin);
        } else if (restoreBulletin != null || (screen.equals("notice")
                && openNotice.equals(requestedSave.ref().id()) && driver.equals(requestedSave.ref().owner()))) {
            // The save completes once the requested bulletin is shown again.
            return;
        } else {
            requestedSave = null; returnedSave = null;
            message("Open the signed bulletin and choose Save PDF again.");
        }
    }

    private void completeSignedSave(Presented bulletin) {
        // Both values are taken and cleared first, so a chosen location is used at most once.
        BulletinVersion request = requestedSave; Uri destination = returnedSave;
        requestedSave = null; returnedSave = null;
        if (request == null || destination == null || !request.matches(bulletin)
                || !activeBulletin(bulletin) || !bulletin.ref().signed()) return;
        writingSignedPdf = true;
        message("Saving signed PDF…");
        jobOn(bulletinWork, () -> {
            // Runs on a worker thread. The write is abandoned if the user has moved to another
            // bulletin since the save began.
            if (visibleBulletin != bulletin) throw new IOException("The selected bulletin changed.");
            try (OutputStream destinationStream =
                    getContentResolver().openOutputStream(destination, "wt")) {
                if (destinationStream == null) throw new IOException("The selected location could not be opened.");
                // The supplier lets the writer stop partway if the shown bulletin changes.
                SignedBulletinPrint.write(destinationStream, bulletin.data().bytes, () -> visibleBulletin == bulletin);
            }
            return true;
        }, ignored -> {
            writingSignedPdf = false;
            // Messages appear only while the same bulletin is still shown.
            if (visibleBulletin == bulletin) message("Signed PDF saved.");
        }, ex -> {
            writingSignedPdf = false;
            if (visibleBulletin == bulletin)
                message("Could not finish saving the signed PDF. Choose Save PDF to retry.");
        });
    }

    private void printBulletin(Presented bulletin) {
        if (!ensureGps() || !activeBulletin(bulletin) || !bulletin.ref().signed()) return;
        PrintManager manager = getSystemService(PrintManager.class);
        if (manager == null) {
            message("Printing is unavailable on this phone.");
            return;
        }
        try {
            // The print adapter gets the same check and stops serving pages once the bulletin is
            // replaced.
            manager.print(bulletin.filename(), new SignedBulletinPrint(bulletin.filename(),
                    bulletin.pages(), bulletin.data().bytes, () -> visibleBulletin == bulletin), null);
        } catch (RuntimeException ex) { message("The print dialog could not be opened."); }
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        // The device of an open extra-shifts panel takes precedence over a pending destination.
        if (extraPanel != null) state.putString("offerDevice", extraDevice);
        else if (!extraDestination.isEmpty()) state.putString("offerDevice", extraDestination);
        if (!extraDestination.isEmpty() && clockDestinationExpiry > 0L)
            state.putLong("clockReminderExpiresAt", clockDestinationExpiry);
        // The live draft id is used if it can be checkpointed; otherwise a draft still waiting to
        // be restored is kept.
        if (checkpointAttendance()) state.putString("attendanceDraft", attendanceDraftId);
        else if (!restoreAttendanceId.isEmpty()) state.putString("attendanceDraft", restoreAttendanceId);
        if (!attendancePickerId.isEmpty()) {
            state.putString("attendancePicker", attendancePickerId);
            state.putString("attendancePickerTicket", attendancePickerTicket);
        }
        super.onSaveInstanceState(state);
        // If the bulletin is still loading, the pending restore or the open bulletin notice is
        // saved instead, so recreation reopens the same version.
        BulletinRef current = visibleBulletin != null ? visibleBulletin.ref() : restoreBulletin;
        if (current == null && screen.equals("notice")) {
            JSONObject notice = findNotice(openNotice);
            if (notice != null && "bulletin".equals(notice.optString("kind")))
                current = new BulletinRef(driver, phone.profile().optString("device"), openNotice,
                        notice.optString("digest"), !notice.isNull("signedAt"));
        }
        if (current == null) return;
        Bundle view = new Bundle();
        view.putString("owner", current.owner()); view.putString("device", current.device());
        view.putString("notice", current.id()); view.putString("digest", current.digest());
        view.putBoolean("signed", current.signed());
        // Live page and zoom apply only while a bulletin is shown; otherwise the restored values
        // are carried forward.
        view.putInt("page", visibleBulletin == null ? restoredPage : pageNumber);
        view.putInt("zoom", visibleBulletin == null ? restoredZoom : zoom);
        // The save hash is kept only while the picker is open for this same bulletin, so its
        // result can still be matched after recreation.
        if (pickerOpen && requestedSave != null && requestedSave.ref().equals(current))
            view.putString("saveHash", requestedSave.hash());
        state.putBundle("bulletinView", view);
    }

    private void restoreBulletinState(Bundle state) {
        Bundle view = state == null ? null : state.getBundle("bulletinView");
        if (view == null) return;
        String owner = view.getString("owner", ""), device = view.getString("device", "");
        String notice = view.getString("notice", ""), digest = view.getString("digest", "");
        // The notice must be 36 lowercase hex-or-hyphen characters and the digest 64 lowercase
        // hex. Anything else restores nothing.
        if (owner.isEmpty() || device.isEmpty() || !notice.matches("[a-f0-9-]{36}")
                || !digest.matches("[a-f0-9]{64}")) return;
        restoreBulletin = new BulletinRef(owner, device, notice, digest, view.getBoolean("signed"));
        // A negative page becomes 0, and any zoom other than 2 becomes 1.
        restoredPage = Math.max(0, view.getInt("page"));
        restoredZoom = view.getInt("zoom") == 2 ? 2 : 1;
        String saved = view.getString("saveHash", "");
        // Only a signed bulletin gets its pending save back. pickerOpen stays true because the
        // picker's result is still to come.
        if (restoreBulletin.signed() && saved.matches("[a-f0-9]{64}")) {
            requestedSave = new BulletinVersion(restoreBulletin, saved);
            pickerOpen = true;
        }
    }

    private boolean resumeBulletin() {
        BulletinRef target = restoreBulletin;
        if (target == null || driver.isEmpty()) return false;
        // The restore is consumed even if it is rejected below.
        restoreBulletin = null;
        JSONObject notice = findNotice(target.id());
        // A different driver, device or digest, or a different notice pending from the intent,
        // discards the restore and any pending save.
        if (!target.owner().equals(driver) || !target.device().equals(phone.profile().optString("device"))
                || notice == null || !target.digest().equals(notice.optString("digest"))
                || (!pending.isEmpty() && !pending.equals(target.id()))) {
            requestedSave = null; returnedSave = null; pickerOpen = false;
            restoredPage = 0; restoredZoom = 1;
            return false;
        }
        // The signed state changed since saving, so the bulletin opens at page 0 with no pending
        // save.
        if (target.signed() == notice.isNull("signedAt")) {
            restoredPage = 0; restoredZoom = 1; requestedSave = null;
            returnedSave = null; pickerOpen = false;
        }
        // The intent's notice is this one, so the extra is removed to stop it opening a second
        // time.
        if (pending.equals(target.id())) {
            pending = "";
            getIntent().removeExtra("notice");
        }
        notice(notice, restoredPage, restoredZoom);
        return true;
    }

    @Override public void onConfigurationChanged(Configuration next) {
        super.onConfigurationChanged(next);
        if (pdf == null || root == null) return;
        // The redraw is skipped if the view was replaced before the posted task runs.
        int expected = viewRevision;
        root.post(() -> { if (expected == viewRevision && pdf != null) drawPdf(); });
    }

    /**
     * Linear search. Returns null when no notice has this id.
     */
    private JSONObject findNotice(String id) {
        for (int i = 0; i < notices.length(); i++) {
            JSONObject notice = notices.optJSONObject(i);
            if (notice != null && id.equals(notice.optString("id"))) return notice;
        }
        return null;
    }

    private boolean activeBulletin(Presented bulletin) {
        // A bulletin counts as active only while no update is required, the profile is complete,
        // it is the one shown, and it belongs to this driver and device.
        if (DriverUpdates.required(this) || !phone.profile().optBoolean("profileCompleted") || bulletin == null
                || bulletin != visibleBulletin || !driver.equals(bulletin.ref().owner())
                || !bulletin.ref().device().equals(phone.profile().optString("device"))) return false;
        JSONObject notice = findNotice(bulletin.ref().id());
        // Equality here means the notice's signed state differs from the bulletin's.
        if (notice == null || !bulletin.ref().digest().equals(notice.optString("digest"))
                || bulletin.ref().signed() == notice.isNull("signedAt")) return false;
        String advertised = BulletinDocument.advertised(notice, bulletin.ref().signed());
        // An empty advertised hash accepts any copy. The comparison ignores case.
        return advertised.isEmpty() || advertised.equalsIgnoreCase(bulletin.data().hash);
    }

    private void recheckBulletin(JSONObject notice, Presented shown) {
        // The token is captured now, so the request uses the token that was current when it
        // started.
        String expiringToken = token;
        DriverApi.DayRead read = new DriverApi.DayRead(); cancelBulletinRead(); bulletinRead = read;
        jobOn(bulletinWork, () -> api.bulletin(shown.ref().id(), shown.ref().signed(), "",
                expiringToken, read), fresh -> {
            // Results from a superseded read, or for a bulletin no longer active, are dropped.
            if (bulletinRead != read || !activeBulletin(shown)) return;
            bulletinRead = null;
            // The server copy has changed, so the notice is rebuilt to load it.
            if (!fresh.hash.equalsIgnoreCase(shown.data().hash)) {
                notice(notice);
            } else if (!offline) {
                setSignatureConnected(true);
                message("");
            }
        }, ex -> {
            if (bulletinRead != read || !activeBulletin(shown)) return;
            bulletinRead = null;
            // A network failure shows offline mode; any other error reloads the notice.
            if (unavailable(ex)) showOffline();
            else notice(notice);
        });
    }

    private void openBulletin(JSONObject notice, LinearLayout documentSlot, int restoredPage, int restoredZoom) {
        boolean signed = !notice.isNull("signedAt");
        // Captured once. When offline, only the copy on the phone is read.
        boolean render = !offline;
        // Captured so a later change of driver or device can be detected when the result arrives.
        String bearer = token, owner = driver, device = phone.profile().optString("device");
        String key;
        try { key = BulletinDocument.key(notice, signed); }
        catch (IllegalArgumentException ex) { message("Invalid bulletin document."); return; }
        BulletinRef ref = new BulletinRef(owner, device, notice.optString("id"), notice.optString("digest"), signed);
        String expectedHash = BulletinDocument.advertised(notice, signed);
        int expectedView = viewRevision;
        DriverApi.DayRead read = new DriverApi.DayRead(); bulletinRead = read;
        message(signed ? "Opening signed PDF…" : "Opening bulletin PDF…");
        jobOn(bulletinWork, () -> {
            // The second argument is true when the copy is held on the phone.
            if (!render) return new LoadedPdf(phone.cachedBulletin(owner, device, key, expectedHash), true);
            BulletinDocument data;
            try {
                data = api.bulletin(ref.id(), signed, expectedHash, bearer, read);
            } catch (Exception ex) {
                // On 403, 404 or 410 the copy on the phone is removed so it cannot be shown
                // offline.
                if (ex instanceof DriverApi.Failure failure
                        && (failure.status == 403 || failure.status == 404 || failure.status == 410))
                    phone.forgetBulletin(owner, device, key);
                throw ex;
            }
            // A cancelled read is not stored on the phone; a failed store still shows the fresh bulletin.
            if (read.cancelled()) return new LoadedPdf(data, false);
            try { phone.storeBulletin(owner, device, key, data); return new LoadedPdf(data, true); }
            catch (Exception ignored) { return new LoadedPdf(data, false); }
        }, loaded -> {
            // Dropped if another read replaced this one, the view changed, or the driver or device
            // is no longer the same.
            if (bulletinRead != read || viewRevision != expectedView || !owner.equals(driver)
                    || !device.equals(phone.profile().optString("device"))) return;
            bulletinRead = null;
            visibleBulletin = new Presented(ref, loaded.data, loaded.offline);
            render(notice, documentSlot, restoredPage, restoredZoom, ref.signed(), loaded.data,
                    loaded.offline);
        }, ex -> {
            if (bulletinRead != read || viewRevision != expectedView) return;
            bulletinRead = null;
            // request covers an online load that failed for lack of a connection; expired covers
            // an offline read whose stored copy has run out.
            boolean request = render && unavailable(ex),
                    expired = !render && phone.bulletinExpired(owner, device, key);
            if (request) showOffline();
            else if (expired)
                showBulletinError("This signed PDF expired 31 days after signing. Open it again "
                        + "immediately after signing to use the Android Share menu to save it.", 0,
                        "Online PDF", () -> openBulletin(notice, documentSlot, restoredPage, restoredZoom));
            else showBulletinError("This PDF is no longer available or its integrity check failed. "
                            + "It may have been revoked or replaced.", R.drawable.driver_close,
                    "Retry PDF", () -> openBulletin(notice, documentSlot, restoredPage, restoredZoom));
        });
    }
}
