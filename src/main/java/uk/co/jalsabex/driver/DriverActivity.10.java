package uk.co.jalsabex.driver;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One activity builds every driver screen and drops background results that arrive for an older
 * session or view.
 */
public final class DriverActivity extends FragmentActivity {
    /**
     * An ISO-8601 UTC instant with exactly three fraction digits, so a whole second still prints
     * ".000".
     */
    private static final DateTimeFormatter READ_CLOCK = new DateTimeFormatterBuilder()
            .appendInstant(3)
            .toFormatter();

    /** Writes bulletin opens to the local journal one at a time. */
    private final ExecutorService readJournal = Executors.newSingleThreadExecutor();
    /** Sends pending bulletin reads to the server one at a time. */
    private final ExecutorService readDelivery = Executors.newSingleThreadExecutor();
    private String knowledgeBadgeKey = "";
    private String openFileKey = "";
    /**
     * Only restoredZoom is initialised here. restoredPage starts at 0.
     */
    private int restoredPage, restoredZoom = 1;
    private volatile ReadInbox liveReadInbox;
    private String liveDevice = "";

    private PhoneState phone;
    private LinearLayout page;
    private ScrollView scroll;
    private volatile Presented visibleBulletin;
    private BulletinVersion requestedSave;
    private Uri returnedSave;
    private DriverPdfPages pdf;
    private Runnable pdfBack;
    private int pdfCount, pageNumber, zoom;
    /**
     * -1 means no page has been rendered yet.
     */
    private int renderedPage = -1;
    private Consumer<Integer> pdfReady;
    private Consumer<Exception> pdfError;
    private ImageView paper;
    private ImageButton previousPage, nextPage;
    private TextView pageLabel;

    private Button signatureSubmit;
    private LinearLayout signatureHost, signatureForm;
    private TextView reconnectToSign;
    private DriverApi.DayRead bulletinRead;
    DriverApi api = new DriverApi();
    private String token = "", driver = "", name = "", screen = "login", viewedFile = "", openNotice = "";
    private boolean offline = false, inFlight = false, recordedPage, sendingReads, readAgain;
    private volatile boolean foreground;
    private BulletinVersion submittingSignature;
    private final Handler main = new Handler(Looper.getMainLooper());
    /** Checked by background callbacks to drop results meant for an older session or view. */
    private volatile int generation = 0, viewRevision = 0;
 
    private void onBulletinPdfLoaded(DriverApi.DayRead owner, int revision, String account,
                                     String device, LinearLayout body, int expectedPage,
                                     int expectedZoom, BulletinRef expected, JSONObject notice,
                                     boolean signed, String digest, LoadedPdf loaded) {
        // Drops results from a superseded load or an older view.
        if (bulletinRead != owner || revision != viewRevision || !ensureGps()) return;
        // Clearing the owner makes any later callback for this same read return early.
        bulletinRead = null;
        // The account or device may have changed while the PDF loaded.
        if (!account.equals(driver) || !device.equals(phone.profile().optString("device"))) return;
        BulletinDocument data = loaded.data();
        message(loaded.offlineSaved() ? "" : "This PDF could not be saved for offline viewing.");
        Consumer<Integer> shown = pages -> {
            // Checked again because this runs only after the pages render, which may be after a
            // switch of account or device.
            if (!account.equals(driver) || !device.equals(phone.profile().optString("device"))) return;
            // The saved page and zoom are used once, then reset to page 0 at zoom 1.
            restoredPage = 0;
            restoredZoom = 1;
            Presented presented = new Presented(expected, data, BulletinDocument.filename(notice.optString("title"),
                    notice.optInt("version"), name), pages);
            visibleBulletin = presented;
            paper.invalidate();
            if (!signed) {
                if (notice.optBoolean("closed")) {
                    body.addView(text("Bulletin closed", 16, 0xFF505964, true));
                } else {
                    signatureHost = body;
                    signatureForm = column();
                    signature(signatureForm, notice, presented);
                    reconnectToSign = text("Connect to AutoTonk to sign this bulletin.", 16, 0xFF505964, false);
                    setSignatureConnected(!offline);
                }
            } else {
                space(body, 14);
                body.addView(text("Signed · " + date(notice.optString("signedAt")), 16, 0xFF1C2025, true));
                if (!notice.isNull("signedDeclaration") && !notice.optString("signedDeclaration").isEmpty())
                    body.addView(text(notice.optString("signedDeclaration"), 15, 0xFF505964, false));
                addButton(body, "Save PDF", R.drawable.driver_file, true, () -> chooseSignedDestination(presented));
                addButton(body, "Print", R.drawable.driver_print, false, () -> printBulletin(presented));
                // A save completes here only when both the request and the chosen destination are
                // present.
                if (requestedSave != null && returnedSave != null) completeSignedSave(presented);
            }
        };
        // Forgets the stored copy for this digest before showing the retry.
        Consumer<Exception> failed = problem -> {
            visibleBulletin = null;
            closePdf();
            phone.forgetBulletin(account, device, digest);
            bulletinProblem(notice, body, problem);
        };
        attachPdf(body, data.bytes, expectedPage, expectedZoom, shown, failed);
    }

    private void onBulletinReadFailed(DriverApi.DayRead owner, int revision, boolean signed, String account,
                                      String device, JSONObject notice, LinearLayout body, Exception problem) {
        if (bulletinRead != owner || revision != viewRevision) return;
        bulletinRead = null;
        // An unsigned bulletin with an unreachable server and a stored copy switches to offline
        // mode instead of showing an error.
        if (!signed && unavailable(problem) && phone.has(account, device)) showOffline();
        else bulletinProblem(notice, body, problem);
    }

    private void bulletinProblem(JSONObject notice, LinearLayout body, Exception problem) {
        body.removeAllViews();
        message(problem.getMessage() == null ? "The bulletin PDF is unavailable." : problem.getMessage());
        addButton(body, "Retry PDF", R.drawable.driver_refresh, false, () -> notice(notice));
    }

    /**
     * Records a bulletin as opened once its first page is actually visible on screen, then
     * journals the open locally and starts delivering pending reads.
     */
    private void bulletinPageDrawn(ImageView rendered) {
        Presented shown = visibleBulletin;
        // The open counts only once per presentation, when page 0 is really visible in a focused,
        // foreground window.
        if (shown == null || recordedPage || renderedPage != 0 || !foreground
                || rendered != paper || !rendered.isShown() || !rendered.hasWindowFocus()
                || !rendered.isAttachedToWindow() || rendered.getWindowVisibility() != View.VISIBLE
                || rendered.getDrawable() == null
                || !rendered.getGlobalVisibleRect(new Rect())) return;
        BulletinRef ref = shown.ref();
        JSONObject current = findNotice(ref.id());
        // ref.signed() equal to isNull("signedAt") means the signed state has changed since the
        // bulletin was shown: a signed copy whose notice now has no signedAt, or an unsigned copy
        // whose notice is now signed. Either way the open is not recorded.
        if (!driver.equals(ref.owner()) || current == null
                || !ref.digest().equals(current.optString("digest"))
                || ref.signed() == current.isNull("signedAt")) return;
        PhoneState.BulletinOpen open = new PhoneState.BulletinOpen(ref.id(), ref.digest(), shown.data().hash,
                READ_CLOCK.format(Instant.now()), ref.signed());
        // Set before journalling so repeated draws do not journal the same open twice. It is reset
        // on failure only if the same bulletin is still visible.
        recordedPage = true;
        // If the listing already reflects this open, only the badge is cleared and nothing is
        // journalled or sent.
        if (open.coveredBy(PhoneState.BulletinListing.from(current))) {
            seenBadge("bulletins", List.of(ref.id()));
            return;
        }
        readJournal.execute(() -> {
            try {
                phone.bulletinOpened(ref.owner(), ref.device(), open);
            } catch (Exception failure) {
                main.post(() -> {
                    if (shown == visibleBulletin) recordedPage = false;
                });
                return;
            }
            main.post(() -> {
                // The account or device may have changed while the journal write ran.
                if (!isDestroyed() && driver.equals(ref.owner())
                        && liveDevice.equals(ref.device())) {
                    seenBadge("bulletins", List.of(ref.id()));
                    deliverBulletinReads();
                }
            });
        });
    }

    /**
     * Sends the locally journalled bulletin reads to the server, one at a time. A request made
     * while a delivery is running is repeated once it finishes.
     */
    private void deliverBulletinReads() {
        ReadInbox inbox = liveReadInbox;
        if (inbox == null || offline || token.isEmpty() || driver.isEmpty() || liveDevice.isEmpty()
                || !driver.equals(inbox.owner()) || !liveDevice.equals(inbox.device())
                || isDestroyed()) return;
        // Requests made during a delivery collapse into a single rerun, however many arrive.
        if (sendingReads) {
            readAgain = true;
            return;
        }
        sendingReads = true;
        // These are captured on the main thread so the background loop uses the session that
        // started it.
        String account = driver;
        String device = liveDevice;
        String sessionToken = token;
        int reconciledGeneration = generation;
        jobOn(readDelivery, () -> {
            // The check passed in turns false once the session generation or the inbox changes.
            for (PhoneState.BulletinOpen open : phone.pendingBulletinReads(account, device, inbox.bulletins(),
                    () -> reconciledGeneration == generation && liveReadInbox == inbox)) {
                if (reconciledGeneration != generation || liveReadInbox != inbox
                        || Thread.currentThread().isInterrupted()) break;
                try {
                    JSONObject server = api.call("notices/" + open.id() + "/read", sessionToken,
                            open.body());
                    // A missing or unparseable readAt throws here. Only AccessChanged and Failure
                    // are caught, so this ends the loop and leaves the read pending.
                    Instant.parse(server.getString("readAt"));
                } catch (DriverApi.AccessChanged revoked) {
                    throw revoked;
                } catch (DriverApi.Failure permanent) {
                    // Only these server rejections settle the read; any other failure leaves it pending.
                    if (permanent.status != 400 && permanent.status != 403 && permanent.status != 404
                            && permanent.status != 409 && permanent.status != 410) throw permanent;
                }
                phone.settleBulletinRead(account, device, open);
            }
            return true;
        }, ignored -> finishReadDelivery(), ignored -> finishReadDelivery());
    }

    private void finishReadDelivery() {
        sendingReads = false;
        if (readAgain) {
            readAgain = false;
            deliverBulletinReads();
        }
    }

    private void signature(LinearLayout body, JSONObject notice, Presented mayBeSigned) {
        // This text is sent with the signature and compared against the receipt's
        // signedDeclaration, so any change to it must match what the server returns.
        final String declaration = "I confirm I have read and understood the requirements of this document and agree to abide by it’s content.";
        space(body, 14);
        LinearLayout panel = column();
        panel.setPadding(dp(12), dp(10), dp(12), dp(12));
        panel.setBackground(DriverControls.shape(this, 0xFFFFFFFF, 0xFFD7DBE1, 12, 1));
        body.addView(panel, -1, -2);
        CheckBox agree = new CheckBox(this);
        agree.setText(declaration);
        agree.setTextColor(0xFF1C2025);
        agree.setTextSize(16);
        agree.setMinHeight(dp(48));
        agree.setPaddingRelative(dp(6), dp(4), dp(2), dp(6));
        panel.addView(agree, -1, -2);
        space(panel, 6);
        panel.addView(text("Your signature", 14, 0xFF1C2025, true));
        space(panel, 5);
        InkPad pad = new InkPad(this);
        panel.addView(pad, -1, dp(160));
        addButton(panel, "Clear signature", R.drawable.driver_refresh, false, pad::clear);
        signatureSubmit = addButton(body, "Submit signature", R.drawable.driver_pen, true, () -> {
            // Blocks a second submission while one is in flight.
            if (submittingSignature != null || inFlight || !ensureGps()) return;
            JSONObject latest = findNotice(mayBeSigned.ref().id());
            if (!activeBulletin(mayBeSigned) || offline || token.isEmpty()
                    || latest == null || latest.optBoolean("closed")) {
                message("Reopen the current bulletin online before signing.");
                return;
            }
            if (!agree.isChecked() || !pad.hasInk()) {
                message("Confirm you have read the bulletin and draw your signature.");
                return;
            }
            BulletinVersion submitting = new BulletinVersion(mayBeSigned);
            submittingSignature = submitting;
            inFlight = true;
            updateSignatureButton();
            // Token and ink are read on the main thread before the background job starts.
            String sessionToken = token, ink = pad.snapshot();
            job(() -> {
                JSONObject body1 = DriverApi.json("digest", mayBeSigned.ref().digest(),
                        "documentSha256", mayBeSigned.data().hash, "declaration", declaration,
                        "ink", new JSONArray(ink));
                JSONObject receipt = api.call("notices/" + mayBeSigned.ref().id() + "/sign",
                        sessionToken, body1);
                // The receipt counts only if "at" is non-empty, signedSha256 is exactly 64 hex
                // digits, and the server echoes the exact declaration text. getString throws if
                // "at" is absent.
                if (receipt.getString("at").isEmpty()
                        || !receipt.optString("signedSha256").matches("[a-fA-F0-9]{64}")
                        || !declaration.equals(receipt.optString("signedDeclaration")))
                    throw new IOException("The signature receipt could not be confirmed. Check its status.");
                // A failed local cache does not fail the confirmed signature.
                try {
                    phone.cacheSignedReceipt(mayBeSigned.ref().owner(), mayBeSigned.ref()
                            .device(), mayBeSigned.ref().id(), mayBeSigned.ref().digest(),
                            receipt);
                } catch (Exception keepServerReceipt) {
                    // A failed local cache does not fail the confirmed signature.
                }
                return receipt;
            }, receipt -> {
                finishSignatureSubmission();
                // The delivery loop stops once liveReadInbox no longer matches its captured inbox,
                // so clearing it ends any delivery in progress.
                liveReadInbox = null;
                JSONObject current = findNotice(mayBeSigned.ref().id());
                if (current != null && mayBeSigned.ref().digest().equals(current.optString("digest"))) {
                    try {
                        // The local notice is marked signed so the view changes before the sync
                        // returns.
                        current.put("signedAt", receipt.get("at"));
                        current.put("signedSha256", receipt.get("signedSha256"));
                        current.put("signedDeclaration", receipt.get("signedDeclaration"));
                    } catch (JSONException ignored) { }
                    // Redraws only if this notice is still open and its displayed state differs.
                    if (screen.equals("notice") && openNotice.equals(mayBeSigned.ref().id())
                            && !viewedFile.equals(noticeState(current))) notice(current);
                }
                sync();
            }, problem -> {
                finishSignatureSubmission();
                if (submitting.matches(visibleBulletin) && signatureHost != null) {
                    // On a 400 or 422 the form stays up so the driver can try again. Any other
                    // failure tears the form down and offers a status check, because the signature
                    // may already have been recorded.
                    if (problem instanceof DriverApi.Failure
                            && ((DriverApi.Failure) problem).status == 400
                            || problem instanceof DriverApi.Failure
                            && ((DriverApi.Failure) problem).status == 422) {
                        message(problem.getMessage());
                        return;
                    }
                    LinearLayout failedTarget = signatureHost;
                    // Cleared before closing so later draws no longer record an open for this
                    // bulletin.
                    visibleBulletin = null;
                    closePdf();
                    failedTarget.removeAllViews();
                    message(problem.getMessage() == null
                            ? "The signature result could not be confirmed." : problem.getMessage());
                    addButton(failedTarget, "Check signature status", R.drawable.driver_refresh,
                            false, () -> {
                                home();
                                sync();
                            });
                }
            });
        });
        updateSignatureButton();
    }

    private void updateSignatureButton() {
        if (signatureSubmit == null) return;
        boolean mine = submittingSignature != null && submittingSignature.matches(visibleBulletin);
        // Disabled while any signature is submitting. The "Submitting" label shows only for the
        // bulletin being signed.
        signatureSubmit.setEnabled(submittingSignature == null);
        signatureSubmit.setText(mine ? "Submitting signature…" : "Submit signature");
    }


    private void finishSignatureSubmission() {
        submittingSignature = null;
        inFlight = false;
        updateSignatureButton();
    }

    private void openPdf(String path, String fileKey, String expectedHash, String title, Runnable back) {
        if (!ensureGps()) return;
        String sessionToken = token, sessionDriver = driver;
        boolean currentlyOffline = offline;
        // Compared with viewRevision when the bytes arrive, so the result is dropped if the view
        // has moved on.
        int reconciledGeneration = viewRevision;
        message("Opening document…");
        job(() -> {
            byte[] data;
            if (currentlyOffline) {
                if (!phone.has(sessionDriver, fileKey)) throw new IOException("Open this PDF online first.");
                data = phone.get(sessionDriver, fileKey);
            } else {
                try { data = api.bytes(path, sessionToken, null); }
                catch (DriverApi.Failure failure) {
                    // Drop the cached copy when the server refuses or no longer has this file.
                    if (failure.status == 404 || failure.status == 409 || failure.status == 410
                            || failure.status == 403) phone.forget(sessionDriver, fileKey);
                    throw failure;
                }
            }
            byte[] shown = data;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            String actual = hex(digest.digest(shown));
            // hex() yields lowercase digits, so expectedHash must be lowercase to match. Offline
            // copies are checked too.
            if (!actual.equals(expectedHash)) {
                phone.forget(sessionDriver, fileKey);
                throw new IOException("Document integrity check failed.");
            }
            // Only data fetched online and passing the hash check is stored.
            if (!currentlyOffline) phone.put(sessionDriver, fileKey, shown);
            return shown;
        }, data -> {
            if (reconciledGeneration != viewRevision || !beginDriverPage("pdf")) return;
            openFileKey = fileKey;
            // For example, "knowledge/abc/pdf" gives the key "abc".
            if (path.startsWith("knowledge/") && path.endsWith("/pdf"))
                knowledgeBadgeKey = path.substring("knowledge/".length(),
                        path.length() - "/pdf".length());
            pdfBack = back;
            heading(title);
            attachPdf(page, data, 0, 1, pages -> { }, problem -> {
                phone.forget(sessionDriver, fileKey);
                closePdf();
                problem(problem);
            });
            addButton(page, "Back", R.drawable.driver_back, false, back);
        }, this::problem);
    }

    private void attachPdf(LinearLayout body, byte[] data, int requestedPage, int requestedZoom,
                           Consumer<Integer> rendered, Consumer<Exception> failed) {
        pdf = new DriverPdfPages(this, main, data);
        pdfReady = rendered;
        pdfError = failed;
        // The page count is 0 until the document reports its pages, so Next does nothing before
        // then.
        pdfCount = 0;
        // A negative page becomes 0, and any zoom other than 2 becomes 1.
        pageNumber = Math.max(0, requestedPage);
        zoom = requestedZoom == 2 ? 2 : 1;
        LinearLayout controls = new LinearLayout(this);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        body.addView(controls, -1, -2);
        previousPage = DriverControls.iconButton(this, "Previous", R.drawable.driver_back, () -> {
            if (pageNumber > 0) {
                pageNumber--;
                drawPdf();
            }
        });
        nextPage = DriverControls.iconButton(this, "Next", R.drawable.driver_next, () -> {
            if (pageNumber + 1 < pdfCount) {
                pageNumber++;
                drawPdf();
            }
        });
        controls.addView(previousPage, dp(48), dp(48));
        LinearLayout.LayoutParams nextParams = new LinearLayout.LayoutParams(dp(48), dp(48));
        nextParams.setMarginStart(dp(6));
        controls.addView(nextPage, nextParams);
        pageLabel = text("", 14, 0xFF505964, false);
        pageLabel.setGravity(Gravity.CENTER);
        controls.addView(pageLabel, new LinearLayout.LayoutParams(0, -2, 1));
        controls.addView(DriverControls.iconButton(this, "Zoom", R.drawable.driver_zoom, () -> {
                    zoom = zoom == 1 ? 2 : 1;
                    drawPdf();
                }), dp(48), dp(48));
        space(body, 10);
        HorizontalScrollView scrollX = new HorizontalScrollView(this);
        body.addView(scrollX);
        paper = new ImageView(this) {
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                // A knowledge PDF counts as seen only once its first page is actually on screen.
                if (!knowledgeBadgeKey.isEmpty() && !recordedPage && renderedPage == 0
                        && foreground && this == paper && isShown() && hasWindowFocus()
                        && isAttachedToWindow() && getWindowVisibility() == View.VISIBLE
                        && getDrawable() != null && getGlobalVisibleRect(new Rect())) {
                    recordedPage = true;
                    seenBadge("knowledge", List.of(knowledgeBadgeKey));
                }
                bulletinPageDrawn(this);
            }
        };
        // Scrolling redraws page 0 so the visibility check in onDraw runs again once the page
        // comes into view.
        if (screen.equals("notice") || !knowledgeBadgeKey.isEmpty())
            scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
                if (recordedPage || renderedPage != 0 || paper == null) return;
                paper.invalidate();
            });
        scrollX.addView(paper);
        // Both start disabled, since no page count is known yet.
        previousPage.setEnabled(false);
        nextPage.setEnabled(false);
        drawPdf();
    }

    private static String hex(byte[] source) {
        StringBuilder result = new StringBuilder();
        // With a byte argument, %02x prints negative values unsigned, so -1 becomes "ff". Every
        // byte gives exactly two digits, and a SHA-256 digest gives 64.
        for (byte value : source) result.append(String.format(Locale.ROOT, "%02x", value));
        return result.toString();
    }

}
