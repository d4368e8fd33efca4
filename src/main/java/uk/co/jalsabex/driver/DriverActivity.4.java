package uk.co.jalsabex.driver;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DriverActivity extends FragmentActivity {
    private final ExecutorService registrationWork = Executors.newSingleThreadExecutor();
    private final ExecutorService interactiveWork = Executors.newFixedThreadPool(2);
    private boolean registrationQueued;
    private boolean registrationAgain;
    private LinearLayout page;
    private PhoneState phone;
    private int clockWriteGeneration = -1;
    private DriverApi.DayRead bulletinRead;
    private volatile ReadInbox liveReadInbox;
    private String liveDevice = "";
    DriverApi api = new DriverApi();
    private String restoreAttendanceId = "";
    private String attendancePickerTicket = "";
    private boolean attendanceAvailable = true;
    private String extraDestination = "";
    private BulletinRef restoreBulletin;
    private BulletinVersion requestedSave;
    private Uri returnedSave;
    private boolean readAgain;
    private boolean sendingReads;
    private JSONArray notices = new JSONArray(), library = new JSONArray();
    private String token = "", driver = "", name = "", pending = "", tab = "Bulletins", screen = "login", query = "";
    private DriverContactForm contacts;
    private boolean offline = false, inFlight = false, syncing = false, resumed = false;
    private String sessionRenewal = "", openNotice = "", openFileKey = "", viewedFile = "";
    private volatile Presented visibleBulletin;
    private BulletinVersion submittingSignature;
    private DriverShifts shifts;
    private String shiftMonth = "", selectedShiftDate = "";
    private DriverClockEditor clockEditor;
    private boolean gpsStarted, enrollingGps;
    private AttendanceForm attendanceForm;
    private DriverExtraShifts extraPanel;
    private boolean pickerOpen;
    private LinearLayout signatureHost;
    private boolean writingSignedPdf;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile int generation = 0;
    private JSONObject openDay;

    private void retryRegistrations() {
        // An executor that has been shut down would reject execute() with
        // RejectedExecutionException, so no new run is queued once it is closed.
        if (registrationWork.isShutdown() || !DriverRegistrationRetry.pending(this)) {
            return;
        }
        // Requests that arrive while a run is queued or running are folded into a single follow-up
        // run, not stacked.
        if (registrationQueued) {
            registrationAgain = true;
            return;
        }
        DriverBackgroundJobs.registration(this);
        registrationQueued = true;
        registrationWork.execute(() -> {
            try {
                DriverRegistrationRetry.run(getApplicationContext(), api);
            } finally {
                // The flags are only read and written on the main thread. The finally block
                // ensures a failed run still clears registrationQueued, so later retries are not
                // blocked for good.
                main.post(() -> {
                    registrationQueued = false;
                    if (registrationAgain) {
                        registrationAgain = false;
                        retryRegistrations();
                    }
                });
            }
        });
    }

    private static JSONArray array(JSONObject o, String k) {
        JSONArray a = o.optJSONArray(k);
        return a == null ? new JSONArray() : a;
    }

    private void reconnect() {
        if (!offline || driver.isEmpty() || inFlight || syncing) {
            return;
        }
        if (contacts != null && !token.isEmpty() && PhoneState.recentlyVerified(phone.profile())) {
            if (!contacts.busy) {
                readContacts(contacts, false);
            }
            return;
        }
        if (screen.equals("gps") && phone.gpsGrant() == null && !token.isEmpty()
                && DriverGpsService.permissions(this) && DriverGpsService.enabled(this)) {
            offline = false;
            checkTracking();
            return;
        }
        if (!PhoneState.recentlyVerified(phone.profile())) {
            if (sessionRenewal.isEmpty()) {
                lock();
            } else {
                String ticket = sessionRenewal;
                waitForAccess(ticket, "Checking your sign-in…");
                restore(phone.profile(), ticket);
            }
            return;
        }
        if (!token.isEmpty()) {
            sync();
        } else if (sessionRenewal.isEmpty()) {
            lock();
            message("Sign in once online to keep this phone signed in.");
        } else {
            message("Checking your access…");
            restore(phone.profile(), sessionRenewal);
        }
    }

    private void sync() {
        // Because && binds tighter than ||, the GPS and contact gates apply only when a driver is
        // set. With no driver, the method falls through to the token check.
        if (screen.equals("setup") || !driver.isEmpty() && (!ensureGps() || !ensureContacts())) return;
        if (token.isEmpty()) {
            if (offline) reconnect();
            return;
        }
        refreshBadges();
        if (syncing) return;
        syncing = true;
        // Token, driver and device are captured before the background job starts, so the results
        // are tied to the session that asked for them.
        String t = token;
        String expectedDriver = driver, expectedDevice = liveDevice;
        job(() -> {
            JSONObject n = api.call("inbox", t, null);
            JSONObject k = api.call("knowledge", t, null);
            JSONObject snapshot = DriverApi.json("notices", n.getJSONArray("notices"), "documents",
                    k.getJSONArray("documents"));
            Set<String> docs = new HashSet<>();
            Map<String, PhoneState.BulletinListing> downloads = new HashMap<>();
            for (int d = 0; d < k.getJSONArray("documents").length(); d++) {
                JSONObject f = k.getJSONArray("documents").getJSONObject(d);
                // The version is part of the key, so a new document version gets a different cache
                // key from the old one.
                docs.add(PhoneState.fileKey("kb", f.getString("id"), f.getString("version")));
            }
            for (int x = 0; x < n.getJSONArray("notices").length(); x++) {
                JSONObject notice = n.getJSONArray("notices").getJSONObject(x);
                BulletinDocument.allowCached(notice, docs);
                if ("bulletin".equals(notice.optString("kind"))) {
                    downloads.put(notice.getString("id"), PhoneState.BulletinListing.from(notice));
                }
                // An explicit null in JSON would give the string "null" from optString, so the
                // isNull check keeps that out of the cache keys.
                if (!notice.isNull("sha256") && !notice.optString("sha256").isEmpty()) {
                    docs.add(PhoneState.fileKey("notice", notice.getString("id"), notice.getString("sha256")));
                }
            }
            phone.sync(expectedDriver, snapshot, docs);
            return new LoadedInbox(snapshot, new ReadInbox(expectedDriver, expectedDevice,
                    Collections.unmodifiableMap(downloads)));
        }, loaded -> {
            syncing = false;
            // The gates are checked again because the profile or permissions may have changed
            // while the requests were running.
            if (!ensureGps() || !ensureContacts()) {
                return;
            }
            JSONObject n = loaded.index();
            // Coming back online always counts as a change, as does any difference in the lists.
            boolean reconnectedOffline = offline, changed = reconnectedOffline
                    || !notices.toString().equals(array(n, "notices").toString())
                    || !library.toString().equals(array(n, "documents").toString());
            notices = array(n, "notices");
            library = array(n, "documents");
            offline = false;
            if (reconnectedOffline) refreshBadges();
            // Saving state is cleared only when the last clock write was not made in the current
            // generation.
            if (reconnectedOffline && clockEditor != null && clockWriteGeneration != generation) {
                clockEditor.saving(false);
                clockEditor.feedback("");
            }
            liveReadInbox = loaded.reads();
            deliverBulletinReads();
            if (reconnectedOffline) registerPhone();
            if (!openExtraDestination() && !resumeBulletin() && !openPendingNotice(true)) {
                if (extraPanel != null && reconnectedOffline) {
                    home();
                } else if (screen.equals("notice")) {
                    boolean found = false;
                    for (int i = 0; i < notices.length(); i++) {
                        JSONObject no = notices.optJSONObject(i);
                        if (openNotice.equals(no.optString("id"))) {
                            found = true;
                            String key = noticeState(no);
                            String advertised = BulletinDocument.advertised(no, !no.isNull("signedAt"));
                            // The notice is reopened when its stored file key changed, when a
                            // bulletin comes back online with nothing presented, or when the
                            // presented hash differs from the advertised one (case is ignored).
                            if (!key.equals(viewedFile) || reconnectedOffline && "bulletin".equals(no.optString("kind"))
                                    && visibleBulletin == null || visibleBulletin != null
                                    && !advertised.isEmpty() && !advertised.equalsIgnoreCase(visibleBulletin.data().hash)) {
                                notice(no);
                            } else if (reconnectedOffline && activeBulletin(visibleBulletin)) {
                                // With no advertised hash and a signature area on screen, the open
                                // bulletin is checked again rather than trusted as current.
                                if (advertised.isEmpty() && signatureHost != null) {
                                    recheckBulletin(no, visibleBulletin);
                                } else {
                                    setSignatureConnected(true);
                                    message("");
                                }
                            }
                            break;
                        }
                    }
                    if (!found) {
                        home();
                        message("This bulletin is no longer available.");
                    }
                } else if (screen.equals("pdf") && !phone.has(driver, openFileKey)) {
                    home();
                    message("This document has been withdrawn.");
                } else if (!restoreAttendanceId.isEmpty() && screen.equals("home") && extraPanel == null
                        && resumeAttendanceDraft(restoreAttendanceId)) {
                    return;
                } else if (reconnectedOffline && attendanceForm != null) {
                    verifyOpenForm();
                } else if (reconnectedOffline && openDay != null) {
                    openShiftDay(openDay);
                } else if (reconnectedOffline && shifts != null) {
                    home();
                } else if (changed && screen.equals("home") && shifts == null && extraPanel == null || screen.equals("login")) {
                    home();
                }
            }
        }, problem -> {
            syncing = false;
            // A 426 whose message mentions location means the GPS grant was refused. If the
            // refusal cannot be recorded, the session is locked instead of carrying on with a
            // stale grant.
            if (problem instanceof DriverApi.Failure && ((DriverApi.Failure) problem).status == 426
                    && problem.getMessage() != null && problem.getMessage().contains("allow location")) {
                PhoneState.GpsGrant grant = phone.gpsGrant();
                if (grant != null) try { phone.gpsRejected(grant); } catch (Exception e) { lock(); return; }
                stopService(new Intent(this, DriverGpsService.class));
                gpsStarted = false;
                // Tracking is stopped and gpsStarted reset before checkTracking, so it
                // re-evaluates from a stopped state.
                checkTracking();
            } else if (unavailable(problem)) {
                showOffline();
            } else {
                problem(problem);
            }
        });
    }

    private void showOffline() {
        // Live read tracking and live shifts belong only to a connected session, so they are
        // dropped before any offline view.
        liveReadInbox = null;
        clearLiveShifts();
        JSONObject cached = phone.profile();
        // Offline use is only allowed when the cached profile belongs to this driver and was
        // verified recently. Otherwise the session is renewed or locked.
        if (driver.isEmpty() || !driver.equals(cached.optString("driver"))
                || !PhoneState.recentlyVerified(cached)) {
            if (!sessionRenewal.isEmpty()) {
                waitForAccess(sessionRenewal, "Connect to AutoTonk to verify your sign-in.");
            } else {
                lock();
            }
            return;
        }
        // The device is taken from the cached profile because no server response is available
        // while offline.
        liveDevice = cached.optString("device");
        offline = true;
        if (!ensureGps() || !ensureContacts()) {
            return;
        }
        if (contacts != null) {
            contacts.offline();
        } else if (attendanceForm != null) {
            attendanceForm.connected(false);
            message("Offline · Reconnect to submit. Your entries are still here.");
        } else if (clockEditor != null) {
            clockEditor.saving(true);
            clockEditor.feedback("Connect to AutoTonk to save these clock times.");
        } else if (openDay != null) {
            paintDay(openDay, false, "Offline · Saved day");
        } else {
            JSONObject c = phone.cached(driver);
            notices = array(c, "notices");
            library = array(c, "documents");

            if (!openExtraDestination() && !resumeBulletin() && !openPendingNotice(false)) {
                if (screen.equals("pdf") && phone.has(driver, openFileKey)) {
                    message("Offline · Saved document");
                } else if (screen.equals("notice")) {
                    for (int i = 0; i < notices.length(); i++) {
                        JSONObject no = notices.optJSONObject(i);
                        if (no != null && openNotice.equals(no.optString("id"))) {
                            // A bulletin already on screen is kept, with signing disabled, when
                            // its file key still matches the cached notice.
                            if (activeBulletin(visibleBulletin)
                                    && viewedFile.equals(noticeState(no))) {
                                setSignatureConnected(false);
                                message("Offline · Saved document");
                            } else if (bulletinRead == null) {
                                notice(no);
                            }
                            return;
                        }
                    }
                    home();
                } else {
                    home();
                }
            }
        }
    }

    private void lock() {
        extraDestination = "";
        getIntent().removeExtra("offerDevice");
        resetExtraShifts();
        if (!attendancePickerTicket.isEmpty()) {
            clearAttendancePicker();
        }
        restoreAttendanceId = "";
        enrollingGps = false;
        gpsStarted = false;
        restoreBulletin = null;
        requestedSave = null;
        returnedSave = null;
        pickerOpen = false;
        writingSignedPdf = false;
        submittingSignature = null;
        clearLiveShifts();
        liveDevice = "";
        // Incrementing generation marks work started before the lock as belonging to an older
        // session. clockWriteGeneration is compared against it.
        generation++;
        inFlight = false;
        syncing = false;
        liveReadInbox = null;
        readAgain = false;
        sendingReads = false;
        driver = "";
        name = "";
        token = "";
        api.clearAccess();
        offline = false;
        sessionRenewal = "";
        notices = new JSONArray();
        library = new JSONArray();
        query = "";
        shiftMonth = "";
        selectedShiftDate = "";
        attendanceAvailable = true;
        tab = "Bulletins";
        loginScreen();
        loadRoster();
    }

    /**
     * Unlike lock, this also wipes stored phone state and the pending notice before resetting the
     * session.
     */
    private void signOut() {
        api.clearAccess();
        phone.clear();
        pending = "";
        getIntent().removeExtra("notice");
        lock();
        // Registration retries run after sign-out as well, because they depend only on stored
        // pending work.
        retryRegistrations();
    }

    private JSONObject locationProfile() {
        JSONObject profile = phone.profile();
        // Nothing is recorded when permission is still held or no GPS key is stored. Otherwise the
        // loss is recorded and the profile re-read. A failure to record it is ignored, and the
        // re-read profile reflects whatever was stored.
        if (DriverGpsService.permissions(this) || profile.isNull("gpsKey")) return profile;
        gpsStarted = false;
        try { phone.gpsPermissionLost(); } catch (Exception e) {}
        return phone.profile();
    }

    private void checkTracking() {
        if (!driverUiReady() || phone == null) return;
        if (driver.isEmpty()) {
            JSONObject unauthenticatedStored = locationProfile();
            // With nobody signed in, tracking can still restart from a stored grant, but only
            // while the activity is resumed.
            if (resumed && !gpsStarted && !unauthenticatedStored.isNull("gpsKey")
                    && phone.gpsGrant() != null) {
                gpsStarted = DriverGpsService.start(this);
            }
            return;
        }
        if (screen.equals("setup") || screen.equals("restore")) return;
        boolean needGps = screen.equals("gps");
        // This only continues when the GPS screen is showing and the gate now passes, so the
        // driver moves on from that screen.
        if (!ensureGps() || !needGps) return;
        if (offline || token.isEmpty()) {
            showOffline();
        } else {
            afterLogin();
        }
    }

    /**
     * This returns true only when tracking is actually running. Every other path either locks,
     * starts a renewal or shows the GPS gate.
     */
    private boolean ensureGps() {
        if (!driverUiReady() || driver.isEmpty()) return false;
        JSONObject profile = locationProfile();
        String localDevice = profile.optString("device");
        if (!driver.equals(profile.optString("driver")) || localDevice.isEmpty()) {
            lock();
            return false;
        }
        if (!PhoneState.recentlyVerified(profile)) {
            // While a request is in flight, no second renewal is started. False is still returned
            // so callers stop.
            if (!inFlight) {
                if (sessionRenewal.isEmpty()) lock();
                else {
                    begin("restore", true);
                    heading("Verifying your sign-in…");
                    restore(profile, sessionRenewal);
                }
            }
            return false;
        }
        if (profile.optInt("gpsConsent") == 1 && DriverGpsService.permissions(this)
                && DriverGpsService.enabled(this) && phone.gpsGrant() != null) {
            // The service is only started while resumed. If it is not running, the gate below is
            // shown even when consent and permissions are in place.
            if (!gpsStarted && resumed) {
                gpsStarted = DriverGpsService.start(this);
            }
            if (gpsStarted) return true;
        }
        gpsGate(profile, localDevice);
        return false;
    }

    private boolean beginDriverPage(String destination) {
        if (!ensureGps() || !ensureContacts()) return false;
        begin(destination, false);
        return true;
    }

    private boolean ensureContacts() {
        if (phone.profile().optBoolean("profileCompleted")) return true;
        contactScreen(true);
        return false;
    }

    private void contactScreen(boolean mandatory) {
        if (!ensureGps()) return;
        String owner = phone.profile().optString("device");
        // The form is rebuilt when its mode, driver or device no longer matches. Otherwise the
        // existing form and its entries are reused.
        if (contacts == null || contacts.onboarding != mandatory || !contacts.owner.equals(driver)
                || !contacts.device.equals(owner)) {
            begin(mandatory ? "profileSetup" : "settings", false);
            heading(mandatory ? "Your contact details" : "Settings");
            if (!mandatory) {
                TextView title = text("Contact details", 21, 0xff1c2025, true);
                title.setAccessibilityHeading(true);
                page.addView(title);
                space(page, 8);
            }
            contacts = new DriverContactForm(this, driver, owner, mandatory, this::saveContacts,
                    form -> {
                        if (form == contacts && ensureGps()) {
                            if (token.isEmpty()) reconnect();
                            else readContacts(form, form.conflict);
                        }
                    });
            page.addView(contacts, -1, -2);
            if (offline || token.isEmpty()) contacts.offline();
            else readContacts(contacts, true);
            return;
        }
        if (offline) contacts.offline();
        else if (!contacts.busy && !contacts.connected) readContacts(contacts, false);
    }

    private boolean currentContacts(DriverContactForm form) {
        JSONObject profile = phone.profile();
        // A callback for a form that was replaced, or for a driver or device that has since
        // changed, must not touch the screen.
        return contacts == form && !driver.isEmpty() && form.owner.equals(driver)
                && driver.equals(profile.optString("driver"))
                && form.device.equals(profile.optString("device")) && ensureGps();
    }

    private void readContacts(DriverContactForm form, boolean refresh) {
        if (!currentContacts(form) || form.busy || token.isEmpty()) return;
        contactRequest(form, null, refresh);
    }

    private void saveContacts(DriverContactForm form) {
        if (!currentContacts(form) || form.busy || form.conflict || offline || token.isEmpty()) return;
        try {
            contactRequest(form, form.request(), true);
        } catch (Exception e) {
            form.failed("Check your contact details and try again.", false);
        }
    }

    private void contactRequest(DriverContactForm form, JSONObject submitted, boolean refresh) {
        // The token is captured now, so a later sign-in cannot change which session the request
        // uses.
        String expected = token;
        form.start(submitted != null);
        jobOn(interactiveWork, () -> {
            JSONObject response = submitted == null
                    ? api.call("profile", expected, null) : api.putProfile(expected, submitted);
            // A response for another driver or device is treated as lost access rather than
            // stored.
            if ((response.has("driver") && !form.owner.equals(response.optString("driver")))
                    || (response.has("device") && !form.device.equals(response.optString("device")))) {
                throw new DriverApi.AccessChanged();
            }
            DriverContactForm.Details details = DriverContactForm.Details.read(response);
            // A save only counts once the server reports the details as completed.
            if (submitted != null && !details.completed()) {
                throw new IOException("Contact details were not confirmed.");
            }
            // Completion is stored on the worker thread, before the UI checks whether the form is
            // still current.
            phone.contactCompletion(form.owner, form.device, details.completed(), details.revision());
            return details;
        }, details -> {
            if (!currentContacts(form)) return;
            offline = false;
            // Finishing onboarding continues into the app. A settings form whose details turn out
            // incomplete is replaced by the mandatory form.
            if (form.onboarding && details.completed()) {
                tab = "Bulletins";
                afterLogin();
            } else if (!form.onboarding && !details.completed()) {
                contactScreen(true);
            } else {
                form.loaded(details, refresh, submitted != null);
            }
        }, problem -> {
            if (!currentContacts(form)) return;
            if (problem instanceof DriverApi.AccessChanged || problem instanceof DriverApi.Failure
                    && ((DriverApi.Failure) problem).status == 403) {
                form.discard();
                form.failed("Your contact details could not be verified. Try again.", true);
            } else if (submitted != null && problem instanceof DriverApi.Failure
                    && ((DriverApi.Failure) problem).status == 409) {
                form.changed();
            } else if (unavailable(problem)) {
                offline = true;
                form.failed("", false);
                form.offline();
            } else if (submitted != null && problem instanceof DriverApi.Failure
                    && ((DriverApi.Failure) problem).status == 400) {
                form.failed(problem.getMessage(), false);
            } else {
                form.failed(submitted == null ? "Contact details are unavailable. Try again."
                        : "The save was not confirmed. Check your details and try again.", true);
            }
        });
    }
}
