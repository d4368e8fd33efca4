/*
 * Drives the app's shift screens through their visible labels and checks the text each step shows.
 * Every test starts on the rota reached through shifts(), and the expected strings fix what the
 * rota served to the signed-in driver must contain: an 08:00 – 16:00 shift today, a 07:00 – 15:00
 * duty yesterday, and an extra shift at Control Room on offer. openDay steps back a month first
 * when the date falls outside the current month. The absence test fakes the document picker and
 * the file's content, then destroys the activity and launches again to check that the draft comes
 * back.
 */
package uk.co.jalsabex.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Spinner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** The month rota, a day, clock on and off, clock edits, attendance reports, extra shifts. */
public class ShiftsTest extends AppTest {
    /**
     * Taken from AttendanceDay.UK rather than the machine's default, so the date the tests work
     * out matches the one the app shows on days when the two zones differ.
     */
    static final LocalDate TODAY = LocalDate.now(AttendanceDay.UK);

    void shifts() {
        signInToHome();
        tap("My shifts");
        see("Daily rota");
    }

    void openDay(LocalDate date) {
        // Yesterday is in last month's rota on the 1st.
        if (!YearMonth.from(date).equals(YearMonth.from(TODAY))) tap("Previous month");
        tap("View day · " + date);
        // The expected heading is built with the app's own AttendanceDay.date, so this helper does
        // not fix the date format itself.
        see(AttendanceDay.date(date.toString(), true));
    }

    @Test
    public void theMonthRotaMovesBetweenMonths() {
        shifts();
        // A full month name and year in British English, the form the rota title is expected to
        // use.
        DateTimeFormatter title = DateTimeFormatter.ofPattern("MMMM uuuu", Locale.UK);
        see(YearMonth.from(TODAY).format(title));
        // Going forward one month and then back must bring the title to the current month again.
        tap("Next month");
        see(YearMonth.from(TODAY).plusMonths(1).format(title));
        tap("Previous month");
        see(YearMonth.from(TODAY).format(title));
    }

    @Test
    public void aDayShowsItsShiftAndTheReportsItAllows() {
        shifts();
        openDay(TODAY);
        see("Scheduled shift");
        see("08:00 – 16:00");
        // 08:00 to 16:00 is 8 hours, which gives "8h 00m".
        see("Scheduled time · 8h 00m");
        see("Confirm attendance");
        see("Report absence");
        tap("Back to My shifts");
        see("Daily rota");
    }

    @Test
    public void clocksOnAndOff() {
        shifts();
        tap("Clock on");
        // Only the fixed start of the message is given, because the clock time after it depends on
        // when the test runs.
        see("Clocked on ");
        tap("Clock off");
        see("Clocked off ");
    }

    @Test
    public void clockTimesAreEdited() {
        shifts();
        // Yesterday, so openDay goes to the previous month when today is the 1st.
        openDay(TODAY.minusDays(1));
        tap("Add clock times");
        see("Save clock times");
        // Saved with the values the form starts with, which the next line expects to be the 07:00
        // – 15:00 duty.
        tap("Save clock times");
        see("Duty 07:00 – 15:00 · Clocked on ");
        see("Adjust clock times");
    }

    @Test
    public void anAbsenceWithADocumentIsKeptAsADraftAcrossARestartAndSent() {
        shifts();
        openDay(TODAY.minusDays(1));
        tap("Report absence");
        // Every spinner on screen is set to its second entry; the summary checked at the end
        // expects this to be the Sickness reason.
        for (View view : shown()) if (view instanceof Spinner) ((Spinner) view).setSelection(1);
        type("Notes", "Flu, doctor's note attached.");
        tap("Choose document");
        // The picker intent is only recorded, not run, so the test plays the picker's part.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        Uri document = Uri.parse("content://documents/note.pdf");
        // Registers bytes for the URI, so reading it through the content resolver gives this small
        // PDF-like text.
        shadowOf(app.getContentResolver()).registerInputStream(document,
                new ByteArrayInputStream("%PDF-1.4 doctor's note".getBytes(StandardCharsets.US_ASCII)));
        // Delivers the chosen URI to the activity as if the picker had returned it.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document));
        see("Remove document");

        // The app is closed and opened again; the draft comes back with its document.
        controller.pause().stop().destroy();
        launch();
        tap("My shifts");
        // The draft is resumed without filling the form again, so the reason, notes and document
        // all have to come from what was kept before the restart.
        tap("Resume attendance draft");
        see("Report absence");
        see("Remove document");
        tap("Submit absence");
        see("Attendance saved.");
        see("Absence reported · Sickness");
        see("1 document received");
    }

    @Test
    public void anExtraShiftIsAccepted() {
        shifts();
        tap("Available extra shifts");
        see("Control Room");
        // The label includes the site, which selects this one offer among any others listed.
        tap("Accept shift · Control Room");
        see("Shift accepted.");
        see("Accepted shifts");
    }
}
