package uk.co.jalsabex.driver;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.widget.LinearLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DriverActivity extends FragmentActivity {
    private final ExecutorService interactiveWork = Executors.newFixedThreadPool(2);
    DriverApi api = new DriverApi();
    private PhoneState phone;
    private String liveDevice = "";
    private final Map<String, DayObservation> liveDays = new HashMap<>();
    private JSONObject liveMonth;
    private DriverShifts shifts;
    private AttendanceDraftStore attendanceDrafts;
    private String attendanceDraftId = "";
    private AttendanceForm attendanceForm;
    private BulletinVersion requestedSave;
    private Uri returnedSave;
    private boolean pickerOpen;
    private String restoreAttendanceId = "";
    private String attendancePickerId = "";
    private String attendancePickerTicket = "";
    private AttendanceForm pickerForm;
    private int draftFileRead;
    private boolean readingDraftFile;
    private boolean attendanceAvailable = true;
    private String shiftMonth = "";
    private String selectedShiftDate = "";

    private String token = "";
    private String driver = "";

    private String tab = "Bulletins";
    private String query = "";
    private boolean offline = false;

    private LinearLayout page;

    interface Job<T> { T run() throws Exception; }

    /**
     * Saves the open form as its stored draft and returns false when there is no form or draft id,
     * or when saving fails. While a draft file read is in flight it reports success without
     * writing, so a checkpoint cannot overwrite the draft that the read will update.
     */
    private boolean checkpointAttendance() {
        if (attendanceForm == null || attendanceDraftId.isEmpty()) return false;
        if (readingDraftFile) return true;
        try {
            JSONObject draft = attendanceForm.snapshot()
                    .put("picker", attendanceDraftId.equals(attendancePickerId))
                    .put("ticket", attendancePickerTicket);
            JSONObject old = attendanceDrafts.get(driver, liveDevice, attendanceDraftId);
            // The snapshot is rebuilt from the form, so a document returned by the picker and its
            // grant flag are carried over from the stored copy. Without this a checkpoint would
            // drop them.
            if (old != null && !old.optString("returnedUri").isEmpty()) {
                draft.put("returnedUri", old.optString("returnedUri"))
                        .put("heldGrant", old.optBoolean("heldGrant"));
            }
            attendanceDrafts.save(driver, liveDevice, attendanceDraftId, draft);
            return true;
        } catch (Exception e) {
            attendanceForm.feedback("Could not save this draft on the phone.");
            return false;
        }
    }

    private boolean resumeAttendanceDraft(String id) {
        if (offline || token.isEmpty() || !AttendanceDraftStore.validId(id)
                || !ensureGps() || !ensureContacts()) return false;
        // Cleared before loading, so a draft that fails to open is not restored again.
        restoreAttendanceId = "";
        try {
            JSONObject saved = attendanceDrafts.get(driver, liveDevice, id);
            if (saved == null) return false;
            JSONObject day = saved.getJSONObject("day");
            if (saved.optBoolean("standalone") && "document".equals(saved.getString("mode"))) {
                // A standalone document draft only needs its document date.
                day = DriverApi.json("date", saved.optString("documentDate", day.getString("date")));
            }
            // The first seven characters of the date are its year and month, which select the
            // shift month.
            shiftMonth = day.getString("date").substring(0, 7);
            tab = "My shifts";
            selectedShiftDate = day.getString("date");
            presentAttendance(day, saved.getString("mode"), saved, id);
            if (attendanceForm == null) return false;
            // Reattach the picker only when the stored draft still waits for it and the in-memory
            // picker belongs to this same draft.
            if (saved.optBoolean("picker") && id.equals(attendancePickerId)) {
                pickerForm = attendanceForm;
            }
            attendanceForm.connected(false);
            // Reload the draft's document when one was stored or returned by the picker.
            if (!saved.optString("fileHash").isEmpty()
                    || !saved.optString("returnedUri").isEmpty()) {
                readDraftFile(saved);
            }
            verifyOpenForm();
            return true;
        } catch (Exception e) {
            message("The saved attendance draft could not be opened.");
            return false;
        }
    }

    private void verifyOpenForm() {
        AttendanceForm form = attendanceForm;
        if (form == null || offline || token.isEmpty()) return;
        form.connected(false);
        message("Checking this date with AutoTonk…");
        refreshDay(form.day, false);
    }

    /**
     * Only one picker may be open at a time. The ticket is saved with the draft before launching,
     * so the result can only be accepted for this exact request.
     */
    private void chooseAttendanceFile() {
        if (attendanceForm == null || pickerForm != null || !ensureGps()) return;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES,
                        new String[]{"application/pdf", "image/jpeg", "image/png"});
        pickerForm = attendanceForm;
        attendancePickerId = attendanceDraftId;
        attendancePickerTicket = UUID.randomUUID().toString();
        // If the draft holding the ticket cannot be saved, the picker is not launched, because its
        // result would be rejected anyway.
        if (!checkpointAttendance()) {
            clearAttendancePicker();
            return;
        }
        try {
            AttendancePickerFragment pickerFragment =
                    AttendancePickerFragment.forDraft(attendancePickerId, attendancePickerTicket);
            // commitNow attaches the fragment at once, so it can launch the picker on the next
            // line.
            getSupportFragmentManager().beginTransaction()
                    .add(pickerFragment, "attendance-" + attendancePickerTicket)
                    .commitNow();
            pickerFragment.choose(intent);
        } catch (ActivityNotFoundException e) {
            clearAttendancePicker();
            // Saves again after clearing, so the stored draft no longer shows a pending picker or
            // ticket.
            checkpointAttendance();
            attendanceForm.feedback("No document picker is available on this phone.");
        }
    }

    /**
     * The fragment tag is built from the ticket, so the lookup must run before the ticket is
     * cleared. Allowing state loss lets this run from a result callback after the state has been
     * saved.
     */
    private void clearAttendancePicker() {
        Fragment picker = getSupportFragmentManager()
                .findFragmentByTag("attendance-" + attendancePickerTicket);
        if (picker != null) {
            getSupportFragmentManager().beginTransaction().remove(picker)
                    .commitAllowingStateLoss();
        }
        attendancePickerTicket = "";
        attendancePickerId = "";
        pickerForm = null;
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (enforceUpdate()) return;
        // If location permission or the GPS setting was lost while the save screen was open, the
        // pending save is dropped and tracking is checked instead.
        if (requestCode == 42
                && (!DriverGpsService.permissions(this) || !DriverGpsService.enabled(this))) {
            requestedSave = null; returnedSave = null;
            pickerOpen = false; pickerForm = null;
            checkTracking();
            return;
        }
        if (requestCode == 42) signedSaveResult(resultCode, data);
    }

    void attendancePickerResult(String draftId, String ticket, int resultCode, Intent data) {
        // Results whose draft id or ticket does not match the in-memory picker are ignored, so a
        // stale or repeated result cannot attach a document.
        if (!draftId.equals(attendancePickerId) || !ticket.equals(attendancePickerTicket)) return;
        clearAttendancePicker();
        try {
            JSONObject profile = phone.profile();
            String owner = profile.optString("driver");
            String owningDevice = profile.optString("device");
            // Drafts are looked up under the stored profile's driver and device, not the live
            // session. The stored ticket and picker flag must still match. Because the flag is set
            // to false below, each result is accepted at most once.
            JSONObject saved = attendanceDrafts.get(owner, owningDevice, draftId);
            if (saved == null || !ticket.equals(saved.optString("ticket"))
                    || !saved.optBoolean("picker")) return;
            Uri picked = resultCode == Activity.RESULT_OK && data != null
                    ? data.getData() : null;
            // Only content URIs are kept. Any other scheme is treated as no selection.
            if (picked != null && !"content".equals(picked.getScheme())) picked = null;
            // Record whether a persistable read grant was actually taken.
            boolean held = false;
            if (picked != null && (data.getFlags()
                    & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) != 0) {
                try {
                    getContentResolver().takePersistableUriPermission(
                            picked, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    held = true;
                } catch (SecurityException ignore) {
                }
            }
            saved.put("picker", false)
                    .put("returnedUri", picked == null ? "" : picked.toString())
                    .put("heldGrant", held);
            try {
                attendanceDrafts.save(owner, owningDevice, draftId, saved);
            } catch (Exception e) {
                // If the draft cannot be saved, the grant just taken is released so it does not
                // outlive any draft, and the error is reported below.
                AttendanceDraftStore.releaseGrant(this, saved);
                throw e;
            }
            // The document is read now only if the same draft is still open for the same driver
            // and device, and no update or tracking check is due.
            if (picked != null && draftId.equals(attendanceDraftId)
                    && attendanceForm != null && owner.equals(driver)
                    && owningDevice.equals(liveDevice) && !DriverUpdates.required(this)
                    && DriverGpsService.permissions(this) && DriverGpsService.enabled(this)) {
                readDraftFile(saved);
            }
            if (!enforceUpdate() && (!DriverGpsService.permissions(this)
                    || !DriverGpsService.enabled(this))) {
                checkTracking();
            }
        } catch (Exception e) {
            if (attendanceForm != null) {
                attendanceForm.feedback("The selected document could not be saved. Choose it again.");
            }
        }
    }

    private void readDraftFile(JSONObject saved) {
        AttendanceForm form = attendanceForm;
        String id = attendanceDraftId;
        String readDriver = driver;
        String readDevice = liveDevice;
        String uri = saved.optString("returnedUri");
        // Form, draft id, driver and device are captured up front so the background job writes to
        // the draft that started it. The serial lets only the latest read update the form.
        int serial = ++draftFileRead;
        readingDraftFile = true;
        form.busy(true);
        form.feedback("Checking your document…");
        jobOn(interactiveWork, () -> {
            // With no returned URI, the document already stored for this draft is loaded.
            if (uri.isEmpty()) return attendanceDrafts.loadFile(readDriver, readDevice, id, saved);
            AttendanceFile file = AttendanceFile.read(getContentResolver(), Uri.parse(uri));
            attendanceDrafts.file(readDriver, readDevice, id, file);
            return file;
        }, file -> {
            // Ignore results of a superseded read or a replaced form.
            if (form == attendanceForm && serial == draftFileRead) {
                readingDraftFile = false;
                form.file(file); form.busy(false); form.feedback("");
            }
        }, error -> {
            if (form == attendanceForm && serial == draftFileRead) {
                readingDraftFile = false;
                form.busy(false);
                if (!uri.isEmpty()) {
                    try {
                        // Drop the unreadable URI. Retrying with it empty goes down the
                        // stored-file path.
                        saved.put("returnedUri", "");
                        attendanceDrafts.save(readDriver, readDevice, id, saved);
                        if (!saved.optString("fileHash").isEmpty()) {
                            // Fall back to the previously stored document.
                            readDraftFile(saved);
                            message("The new document could not be opened. Your previous document is still selected.");
                            return;
                        }
                    } catch (Exception ignore) {
                    }
                }
                form.feedback(error.getMessage() == null ? "Choose the document again." : error.getMessage());
            }
        });
    }

    private void sendAttendance(JSONObject entry, AttendanceFile file) {
        AttendanceForm form = attendanceForm;
        if (form == null || offline || token.isEmpty() || !attendanceAvailable
                || !ensureGps()) return;
        if (!AttendanceDay.can(form.day, form.mode)) {
            form.connected(false);
            verifyOpenForm();
            return;
        }
        // The form's own day must still accept this mode, otherwise the date is checked again
        // instead of sending.
        cancelDayRead();
        String browser = driver, device = liveDevice, bearer = token;
        String date = entry.optString("date");
        boolean document = form.mode.equals("document");
        String path = document ? "shifts/documents" : "shifts/attendance";
        form.busy(true);
        form.feedback(document ? "Uploading your document…" : "Checking and saving your attendance…");
        jobOn(interactiveWork, () -> {
            // expectedRevision is left out of the digest, so the same entry and file give the same
            // digest whatever revision is expected.
            JSONObject body = new JSONObject(entry.toString()); body.remove("expectedRevision");
            String digest = AttendanceFile.digest(DriverApi.json("path", path, "entry", body, "file",
                    file == null ? "" : file.sha256, "name", file == null ? "" : file.name)
                    .toString().getBytes(StandardCharsets.UTF_8));
            JSONObject receipt = phone.attendanceRequest(browser, device, digest,
                    entry.optInt("expectedRevision", 0));
            String requestId = receipt.getString("id");
            JSONObject request = new JSONObject(entry.toString()).put("requestId", requestId);
            // Only attendance entries carry the revision from the request receipt. Document
            // uploads send the entry as it is.
            if (!document) request.put("expectedRevision", receipt.getInt("revision"));
            JSONObject result; try {
                result = file == null ? api.call(path, bearer, request)
                        : api.upload(path, bearer, request, file);
            } catch (DriverApi.Failure e) {
                // A definite client rejection consumes the request; 408 and 429 leave it open for retry.
                if (e.status >= 400 && e.status < 500 && e.status != 408 && e.status != 429) {
                    phone.attendanceReceived(browser, device, digest, requestId);
                }
                throw e;
            }
            JSONObject day = result.getJSONObject("day");
            AttendanceDay.requireOwner(day, browser);
            // The receipt must belong to this driver and date. For attendance it must also show
            // the status the entry should produce, otherwise the outcome counts as unverified.
            if (!date.equals(day.optString("date"))
                    || (!document && !AttendanceDay.expectedStatus(entry)
                    .equals(AttendanceDay.text(day, "status")))) {
                throw new IOException("Could not verify the saved attendance receipt.");
            }
            if (file != null) {
                // A document counts as saved only if the returned day lists one with the same MIME
                // type and byte length.
                JSONArray receipts = day.getJSONArray("documents"); boolean exact = false;
                for (int item = 0; item < receipts.length(); item++) {
                    JSONObject servedReceipt = receipts.getJSONObject(item);
                    if (file.mime.equals(servedReceipt.optString("mime"))
                            && file.bytes.length == servedReceipt.optInt("bytes", -1)) {
                        exact = true; break;
                    }
                }
                if (!exact) throw new IOException("Could not verify the saved document receipt.");
            }
            // Merge the receipt into the locally stored day and month rotas.
            JSONObject basis = phone.savedRota(browser, "day:" + date);
            day = AttendanceDay.mergeReceipt(day, basis);
            JSONObject month = phone.savedRota(browser, "month:" + date.substring(0, 7));
            if (month != null) {
                JSONArray offlineDays = month.optJSONArray("attendanceDays");
                if (offlineDays != null) for (int slot = 0; slot < offlineDays.length(); slot++) {
                    JSONObject atomicBase = offlineDays.optJSONObject(slot);
                    if (atomicBase == null || !date.equals(atomicBase.optString("date"))) continue;
                    // The receipt is merged with the stored month entry first and then the stored
                    // day, so both local copies end up with the same day.
                    day = AttendanceDay.mergeReceipt(
                            AttendanceDay.mergeReceipt(result.getJSONObject("day"), atomicBase), basis);
                    offlineDays.put(slot, day); break;
                }
                phone.saveRota(browser, device, "month:" + date.substring(0, 7), month);
            }
            phone.saveRota(browser, device, "day:" + date, day);
            // The request is marked received only after both rotas are stored. An exception before
            // this leaves it open for a retry.
            phone.attendanceReceived(browser, device, digest, requestId);
            return result.getJSONObject("day");
        }, day -> {
            // Results for a driver or device that is no longer live are not shown.
            if (!browser.equals(driver) || !device.equals(liveDevice)) return;
            DayObservation observation = liveDays.get(date);
            if (observation != null)
                try { day = AttendanceDay.mergeReceipt(day, observation.day()); }
                catch (JSONException ignored) { /* trust only the new receipt */ }
            day = withLatestReceipt(day);
            liveDays.put(date, new DayObservation(day, SystemClock.elapsedRealtime(), false));
            JSONObject month = liveMonth;
            if (month != null && date.startsWith(month.optString("month") + "-")) {
                JSONArray monthDays = month.optJSONArray("attendanceDays");
                if (monthDays != null) for (int slot = 0; slot < monthDays.length(); slot++) {
                    if (date.equals(monthDays.optJSONObject(slot).optString("date"))) {
                        try { monthDays.put(slot, day); } catch (JSONException ignored) { /* keep old */ }
                        break;
                    }
                }
            }
            // Also refresh the current and next shift summaries when one of them falls on this
            // date.
            if (month != null) for (String slot : new String[]{"current", "next"}) {
                JSONObject candidate = month.optJSONObject(slot);
                if (candidate != null && date.equals(candidate.optString("date"))) {
                    try {
                        month.put(slot + "Attendance", DriverApi.json("date", date,
                                "status", day.opt("status"), "rotaKind", day.opt("rotaKind")));
                    }
                    catch (JSONException ignored) {
                    }
                }
            }
            // The form was replaced meanwhile: only refresh the visible month.
            if (form != attendanceForm) {
                if (shifts != null && month != null && shifts.month().equals(month.optString("month"))) {
                    shifts.show(month);
                }
                return;
            }
            shiftMonth = date.substring(0, 7);
            openShiftDay(day);
            message(document ? "Document uploaded." : "Attendance saved.");
        }, error -> {
            if (browser.equals(driver) && device.equals(liveDevice) && deniedAttendance(error)) return;
            if (form != attendanceForm) return;
            // Client errors show the server's message. Server errors and network failures leave
            // the outcome unknown, so the driver is asked to retry the same entry.
            if (error instanceof DriverApi.Failure &&
                    ((DriverApi.Failure) error).status < 500) {
                form.busy(false); form.feedback(error.getMessage()); return;
            }
            form.busy(false);
            form.feedback("The result is pending confirmation. Retry the same entry to check it.");
        });
    }

    private void homeLibraryResults(String search, JSONArray rows) {
        if (!beginDriverPage("search")) return;
        heading("Search results");
        page.addView(text(search, 15, 0xFF505964, false));
        libraryRows(rows);
        addButton(page, "Back to Knowledgebase", R.drawable.driver_back, false, this::home);
    }

    private void libraryRows(JSONArray rows) {
        int shown = 0;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject file = rows.optJSONObject(i);
            String key = PhoneState.fileKey("kb", file.optString("id"), file.optString("version"));
            // Offline, show only stored documents that match the search.
            if (offline && (!phone.has(driver, key)
                    || !file.toString().toLowerCase(Locale.UK)
                            .contains(query.toLowerCase(Locale.UK)))) continue;
            row(file.optString("title"), "PDF · Version " + file.optInt("number")
                            + (file.optString("description").isEmpty() ? "" : " · "
                                + file.optString("description")), R.drawable.driver_file,
                    () -> openPdf("knowledge/" + file.optString("id") + "/" + file.optString("version") + "/pdf", key,
                            file.optString("sha256"), file.optString("title"), this::home));
            shown++;
        }
        // Also shown when every row was filtered out offline.
        if (shown == 0) page.addView(text("No documents to show.", 16, 0xFF505964, false));
    }

    private void row(String title, String sub, int icon, Runnable go) {
        row(title, sub, icon, "", null, go);
    }

}
