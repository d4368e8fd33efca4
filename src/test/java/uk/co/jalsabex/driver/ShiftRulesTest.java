/*
 * Unit checks of the rules under the shift clock, attendance reports, the attendance form and
 * extra-shift offers, with each rule class fed hand-built JSON. duty and offer build well-formed
 * records that single tests then change one field at a time. submit drives an AttendanceForm by
 * its child views: the submit button last and the feedback line just before it.
 */
package uk.co.jalsabex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the shift clock and attendance reports. */
@RunWith(RobolectricTestRunner.class)
public class ShiftRulesTest {
    /**
     * Null times become JSONObject.NULL, so the clockedOnAt and clockedOffAt keys are always
     * present.
     */
    static JSONObject duty(String key, String on, String off, int revision) throws JSONException {
        return DriverApi.json("shiftKey", key, "dutyDate", "2026-03-02", "startTime", "08:00", "endTime", "16:00",
                "startAt", "2026-03-02T08:00:00Z", "endAt", "2026-03-02T16:00:00Z",
                "clockedOnAt", on == null ? JSONObject.NULL : on, "clockedOffAt", off == null ? JSONObject.NULL : off,
                "revision", revision);
    }

    @Test
    public void theClockOffersOffWhileOpenAndNothingOnceTheDutyIsDone() throws Exception {
        // One shift in three states: planned at revision 0, clocked on at revision 1, clocked off
        // at revision 2.
        DriverShiftClock.Duty planned = DriverShiftClock.Duty.read(duty("a", null, null, 0));
        DriverShiftClock.Duty open = DriverShiftClock.Duty.read(duty("a", "2026-03-02T08:01:00Z", null, 1));
        DriverShiftClock.Duty done = DriverShiftClock.Duty.read(duty("a", "2026-03-02T08:01:00Z", "2026-03-02T16:02:00Z", 2));
        // With nothing open the action is "on"; with an open duty it is "off"; with a finished
        // duty there is none.
        assertEquals("on", new DriverShiftClock.State(planned, null, null, false).action().kind());
        assertEquals("off", new DriverShiftClock.State(planned, open, null, false).action().kind());
        assertNull(new DriverShiftClock.State(planned, null, done, false).action());
        // A clock-on time at revision 0 and a clock-off before the clock-on are both refused when
        // read.
        assertThrows("clocked on at revision 0", JSONException.class,
                () -> DriverShiftClock.Duty.read(duty("a", "2026-03-02T08:01:00Z", null, 0)));
        assertThrows("off before on", JSONException.class,
                () -> DriverShiftClock.Duty.read(duty("a", "2026-03-02T08:01:00Z", "2026-03-02T07:00:00Z", 1)));
        // A clock time 60 s past now is refused by the editor's validation.
        assertThrows("a future clock time", IllegalArgumentException.class, () -> DriverClockEditor.validate(
                java.time.Instant.now().plusSeconds(60), null, java.time.Instant.now()));
    }

    @Test
    public void reportsFollowTheDayAndItsRota() throws Exception {
        // Tomorrow in the AttendanceDay.UK zone, with a verified shift that may be reported but
        // not worked.
        JSONObject shift = DriverApi.json("date", LocalDate.now(AttendanceDay.UK).plusDays(1).toString(),
                "revision", 0, "rotaKind", "shift", "rotaVerified", true, "canReport", true, "canRecordWork", false);
        assertFalse("attending a future date", AttendanceDay.can(shift, "attending"));
        assertTrue(AttendanceDay.can(shift, "absent"));
        assertFalse("work needs canRecordWork", AttendanceDay.can(shift, "worked_full"));
        assertFalse("documents need an absence", AttendanceDay.can(shift, "document"));
        // Each change goes onto a copy made through toString, so the base shift stays as built; a
        // day marked absent may take a document.
        assertTrue(AttendanceDay.can(new JSONObject(shift.toString()).put("status", "absent"), "document"));
        // A revision of -1 blocks even the absence report that the base day allows.
        assertFalse("no revision", AttendanceDay.can(new JSONObject(shift.toString()).put("revision", -1), "absent"));
        JSONObject newerUnconfirmed = DriverApi.json("date", shift.getString("date"), "revision", 1,
                "status", "absent", "rotaKind", "off", "rotaVerified", false);
        // The receipt's higher revision does not undo the verified rota, so rotaVerified stays
        // true.
        assertTrue("a newer receipt keeps the confirmed rota",
                AttendanceDay.mergeReceipt(shift, newerUnconfirmed).getBoolean("rotaVerified"));
        JSONObject partial = DriverApi.json("status", "worked_partial",
                "items", new JSONArray().put(DriverApi.json("type", "overtime")));
        // A partial-work report with an overtime item is expected back as worked_overtime.
        assertEquals("worked_overtime", AttendanceDay.expectedStatus(partial));
        // A day whose driverId differs from the driver asked for throws DriverApi.Failure.
        assertThrows("another driver's day", DriverApi.Failure.class,
                () -> AttendanceDay.requireOwner(DriverApi.json("driverId", "d2"), "d1"));
    }

    /** Taps the form's submit button, its last view, and reads the feedback line just above it. */
    static String submit(AttendanceForm form) {
        // This depends on the form keeping its button as the last child and the feedback line
        // right above it.
        form.getChildAt(form.getChildCount() - 1).performClick();
        return ((TextView) form.getChildAt(form.getChildCount() - 2)).getText().toString();
    }

    @Test
    public void theFormRefusesIncompleteReports() throws Exception {
        JSONObject day = DriverApi.json("date", "2026-03-02", "revision", 3, "rotaKind", "shift",
                "rotaVerified", true, "plannedMinutes", 480, "canReport", true, "canRecordWork", true);
        // A one-element array lets the Send lambda hand back the last body it was given.
        JSONObject[] sent = new JSONObject[1];
        AttendanceForm.Send send = (body, file) -> sent[0] = body;
        AttendanceForm absent = new AttendanceForm(RuntimeEnvironment.getApplication(), day, "absent", null, () -> {}, send);
        assertEquals("Select a reason for your absence.", submit(absent));
        AttendanceForm partial = new AttendanceForm(RuntimeEnvironment.getApplication(), day, "worked_partial", null, () -> {}, send);
        assertEquals("Enter start time in HH:mm format.", submit(partial));
        AttendanceForm document = new AttendanceForm(RuntimeEnvironment.getApplication(), day, "document", null, () -> {}, send);
        assertEquals("Choose a document to upload.", submit(document));
        AttendanceForm attending = new AttendanceForm(RuntimeEnvironment.getApplication(), day, "attending", null, () -> {}, send);
        submit(attending);
        // The body's expectedRevision is taken from the day's revision of 3.
        assertEquals(3, sent[0].getInt("expectedRevision"));
        assertEquals("attending", sent[0].getString("status"));
    }

    /**
     * Everything but id, startAt, date and startTime is fixed, so each test varies only those.
     */
    static JSONObject offer(String id, String startAt, String date, String startTime) throws JSONException {
        return DriverApi.json("id", id, "role", "local_driver", "startAt", startAt, "endAt", "2026-07-01T04:00:00Z",
                "date", date, "startTime", startTime, "endTime", "05:00");
    }

    @Test
    public void offersMustBeCanonicalUniqueAndInLondonTime() throws Exception {
        String id = "6c7d8e9f-a0b1-4c2d-9e3f-4a5b6c7d8e9f";
        // 23:30Z in summer time is 00:30 the next day in London.
        JSONObject good = offer(id, "2026-06-30T23:30:00Z", "2026-07-01", "00:30");
        // A single well-formed offer gives one available entry.
        assertEquals(1, DriverExtraShifts.Listing.read(DriverApi.json("available", new JSONArray().put(good),
                "accepted", new JSONArray(), "checking", false)).available().size());
        // An upper-cased id is refused, as is a date and time copied from the UTC instant rather
        // than given in London time.
        for (JSONObject bad : new JSONObject[] {offer(id.toUpperCase(), "2026-06-30T23:30:00Z", "2026-07-01", "00:30"),
                offer(id, "2026-06-30T23:30:00Z", "2026-06-30", "23:30")})
            assertThrows(IllegalArgumentException.class, () -> DriverExtraShifts.Listing.read(DriverApi.json(
                    "available", new JSONArray().put(bad), "accepted", new JSONArray(), "checking", false)));
        // The same offer listed as both available and accepted is refused.
        assertThrows("offered and accepted at once", IllegalArgumentException.class, () -> DriverExtraShifts.Listing.read(
                DriverApi.json("available", new JSONArray().put(good), "accepted", new JSONArray().put(good),
                        "checking", false)));
    }
}
