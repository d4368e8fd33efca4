/*
 * Unit checks of the GPS rules: DriverGpsQueue.valid decides whether a fix is usable at all, and
 * DriverGpsSampling decides which fixes to keep by age, spacing and accuracy. DriverGpsQueue then
 * stores fixes per grant, hands them out through claim and forgets them once delivered is called.
 * Every fix comes from the fix helper, anchored to one wall-clock NOW.
 */
package uk.co.jalsabex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationManager;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.AndroidKeyStoreStub;

/** The rules under GPS tracking: which fixes are valid, kept, sampled and uploaded. */
@RunWith(RobolectricTestRunner.class)
public class GpsRulesTest {
    /**
     * NOW is read once, when the class loads, so every fix and consent time in these tests is
     * measured from the same instant.
     */
    static final long NOW = System.currentTimeMillis();

    /**
     * at sets the wall-clock time, and elapsedMillis is turned into nanoseconds (100,000 ms
     * becomes 100,000,000,000 ns); a negative accuracy leaves accuracy unset.
     */
    static Location fix(long at, long elapsedMillis, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(53.48);
        location.setLongitude(-2.24);
        location.setTime(at);
        location.setElapsedRealtimeNanos(elapsedMillis * 1_000_000);
        if (accuracy >= 0) location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void aFixIsValidOnlyWithAccuracyRangeAndTimeWithinConsent() {
        // Consent lies one minute before NOW, so a fix dated 1 ms before it is refused.
        long consent = NOW - 60_000;
        assertTrue(DriverGpsQueue.valid(fix(NOW, 1, 8), NOW, consent));
        assertFalse("no accuracy", DriverGpsQueue.valid(fix(NOW, 1, -1), NOW, consent));
        Location north = fix(NOW, 1, 8);
        north.setLatitude(91);
        assertFalse("latitude", DriverGpsQueue.valid(north, NOW, consent));
        assertFalse("before consent", DriverGpsQueue.valid(fix(consent - 1, 1, 8), NOW, consent));
        // A fix dated five minutes and 1 ms past NOW is refused.
        assertFalse("too far ahead", DriverGpsQueue.valid(fix(NOW + 5 * 60_000 + 1, 1, 8), NOW, consent));
    }

    @Test
    public void samplingDropsStaleCloseAndJumpingFixesButTakesSharperOnes() {
        DriverGpsSampling sampling = new DriverGpsSampling();
        long since = NOW - 60_000;
        // A fix whose elapsed time is 10,000 ms, checked at elapsed 46,000 ms, is 36 s old, past
        // the 35 s limit.
        assertFalse("older than 35 s", sampling.accepts(fix(NOW, 10_000, 8), 46_000, NOW, since));
        Location first = fix(NOW, 100_000, 40);
        assertTrue(sampling.accepts(first, 100_000, NOW, since));
        sampling.saved(first);
        // Two seconds after the saved fix, the same 40 m accuracy is refused, while a 20 m fix is
        // taken.
        assertFalse("within 4 s", sampling.accepts(fix(NOW + 2_000, 102_000, 40), 102_000, NOW, since));
        assertTrue("more precise within 4 s", sampling.accepts(fix(NOW + 2_000, 102_000, 20), 102_000, NOW, since));
        // These two fixes differ only in accuracy, 121 m against 120 m, so 120 m is the largest
        // accepted here.
        assertFalse("jump past 120 m", sampling.accepts(fix(NOW + 10_000, 110_000, 121), 110_000, NOW, since));
        assertTrue("within 120 m", sampling.accepts(fix(NOW + 10_000, 110_000, 120), 110_000, NOW, since));
        // Against 20 m, 16 m (a ratio of 0.80) counts as more precise, but 17 m (0.85) does not.
        assertTrue(DriverGpsSampling.morePrecise(20, 16, false));
        assertFalse(DriverGpsSampling.morePrecise(20, 17, false));
    }

    @Test
    public void theQueueKeepsNewerOrSharperFixesAndForgetsDeliveredOnes() throws Exception {
        AndroidKeyStoreStub.install();
        // A grant for driver d1001 whose consent lies one minute before NOW.
        PhoneState.GpsGrant grant = new PhoneState.GpsGrant("d1001", "a-device", "key", NOW - 60_000);
        // try-with-resources closes the queue when the test ends.
        try (DriverGpsQueue queue = new DriverGpsQueue(RuntimeEnvironment.getApplication())) {
            assertTrue(queue.add(grant, fix(NOW, 1_000, 30)));
            // A fix with the same time and accuracy as the one kept adds nothing.
            assertFalse("not newer nor sharper", queue.add(grant, fix(NOW, 1_000, 30)));
            assertTrue("sharper at the same time", queue.add(grant, fix(NOW, 1_000, 10)));
            JSONArray claimed = queue.claim(grant);
            assertEquals("the sharper fix replaced the first", 1, claimed.length());
            assertEquals(10.0, claimed.getJSONObject(0).getDouble("accuracy"), 0);
            // Marking the claimed fixes delivered for this device leaves nothing to claim.
            queue.delivered(grant.device(), claimed);
            assertEquals(0, queue.claim(grant).length());
        }
    }
}
