/*
 * Checks four groups of account rules through the app's own classes. It tests update-policy
 * parsing and how the remembered minimum changes, the time limits PhoneState.recentlyVerified
 * applies, and which contact details DriverContactForm.Details.read accepts. It also tests
 * DriverBadges counts against the stub server from AppTest, signed in as driver d1001. The badge
 * test builds several DriverBadges on the same PhoneState to show that seen marks outlive one
 * instance.
 */
package uk.co.jalsabex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** The rules under the update policy, the sign-in's lifetime, contact details and the tab badges. */
public class AccountRulesTest extends AppTest {
    /**
     * The SHA-256 of the single byte 7 serves as a well-formed hash; the digest of byte 8 later
     * plays a different file for the same version.
     */
    static final String HASH = AttendanceFile.digest(new byte[] {7});

    /**
     * The download path names the code and the hash, for example
     * "/downloads/driver-app/18/<hash>.apk"; parse rejects a path that does not fit.
     */
    static JSONObject policy(int code, String hash) throws Exception {
        return DriverApi.json("requiredVersionCode", code, "versionName", "1.16", "sha256", hash, "bytes", 10,
                "downloadPath", "/downloads/driver-app/" + code + "/" + hash + ".apk");
    }

    @Test
    public void theUpdatePolicyIsStrictAndItsMinimumNeverFalls() throws Exception {
        // A required code of 0 parses to null, and 18.0 is rejected because it is a double, even
        // though its value is whole.
        assertNull(DriverUpdates.Release.parse(DriverApi.json("requiredVersionCode", 0)));
        assertThrows("not an integer", IOException.class,
                () -> DriverUpdates.Release.parse(DriverApi.json("requiredVersionCode", 18.0)));
        assertThrows("a path that is not its own", IOException.class,
                () -> DriverUpdates.Release.parse(policy(18, HASH).put("downloadPath", "/elsewhere.apk")));
        // Nothing is required until a policy is remembered; remembering code 18 makes an update
        // required.
        assertFalse(DriverUpdates.required(app));
        DriverUpdates.remember(app, policy(18, HASH));
        assertTrue(DriverUpdates.required(app));
        // Remembering the lower code 17 leaves 18 saved.
        DriverUpdates.remember(app, policy(17, HASH));
        assertEquals(18, DriverUpdates.saved(app).code());
        // Reusing code 18 with a different file hash is rejected.
        assertThrows("the same version with another file", IOException.class,
                () -> DriverUpdates.remember(app, policy(18, AttendanceFile.digest(new byte[] {8}))));
    }

    @Test
    public void aSignInLastsNinetyDaysOfflineAndNoLongerThanItsRenewal() throws Exception {
        // One day is 86,400,000 milliseconds.
        long now = System.currentTimeMillis(), day = 86_400_000L;
        // A sign-in verified 10 days ago passes and one verified 91 days ago fails.
        assertTrue(PhoneState.recentlyVerified(DriverApi.json("verified", now - 10 * day, "issued", now - 10 * day)));
        assertFalse(PhoneState.recentlyVerified(DriverApi.json("verified", now - 91 * day, "issued", now - 91 * day)));
        // A renewal that ended 1 ms ago fails the check even though the sign-in was verified only
        // a day earlier.
        assertFalse("renewal expired", PhoneState.recentlyVerified(
                DriverApi.json("verified", now - day, "issued", now - day, "renewalExpiresAt", now - 1)));
        assertFalse("verified in the future", PhoneState.recentlyVerified(DriverApi.json("verified", now + day)));
    }

    @Test
    public void contactDetailsAreTakenOnlyInTheirFullForm() throws Exception {
        // This is the accepted baseline: completed, with an email, empty mobiles and revision 4.
        JSONObject details = DriverApi.json("email", "a@b.co", "workMobile", "", "ownMobile", "",
                "completed", true, "revision", 4);
        assertEquals(4, DriverContactForm.Details.read(details).revision());
        // Each variant is a fresh copy parsed from the baseline's text, so the baseline stays
        // unchanged for the next case.
        assertThrows("completed without an email", IOException.class, () -> DriverContactForm.Details.read(
                new JSONObject(details.toString()).put("email", "")));
        assertThrows("a negative revision", IOException.class, () -> DriverContactForm.Details.read(
                new JSONObject(details.toString()).put("revision", -1)));
        // The revision must be a JSON number; the string "4" fails.
        assertThrows("a revision that is not a number", IOException.class, () -> DriverContactForm.Details.read(
                new JSONObject(details.toString()).put("revision", "4")));
    }

    @Test
    public void badgeCountsFallOnceSeenAndStayFallenForThatDriverAndDevice() throws Exception {
        DriverApi api = new DriverApi();
        // The stub server's login returns the device id and token used below.
        JSONObject registration = api.call("login", null,
                DriverApi.json("driver", "d1001", "password", SAM_PASSWORD, "label", "test"));
        PhoneState phone = new PhoneState(app, api);
        phone.login(registration, SAM, SAM_PASSWORD);
        String device = registration.getString("device"), token = registration.getString("token");
        DriverBadges badges = new DriverBadges(phone, "d1001", device);
        badges.sync(api, token, () -> true);
        // These numbers come from the stub server's seed: 2 unread bulletins, 3 knowledge versions
        // and 3 offers that start in the future.
        assertEquals(2, badges.count("bulletins"));
        assertEquals(3, badges.count("knowledge"));
        assertEquals(3, badges.available());
        assertEquals(3, badges.count("shifts"));
        String welcome = "e5f7a9b1-2c3d-4e5f-8a6b-7c8d9e0f1a2b";
        assertTrue(badges.unreadMessage(welcome));
        // The first mark adds the id and returns true; repeating it adds nothing and returns
        // false.
        assertTrue(badges.seen("messages", List.of(welcome)));
        assertFalse("nothing new", badges.seen("messages", List.of(welcome)));
        // One message is still unseen after "welcome" is marked, so the seed lists two unseen
        // messages.
        assertEquals(1, badges.count("messages"));
        assertFalse(badges.unreadMessage(welcome));
        // At least one offer starts in the future, so the delay is finite and positive.
        assertTrue(badges.nextExpiryDelay() > 0 && badges.nextExpiryDelay() < Long.MAX_VALUE);

        // A new instance reads the saved "badges" from the phone, so "welcome" stays seen after
        // syncing again.
        DriverBadges again = new DriverBadges(phone, "d1001", device);
        again.sync(api, token, () -> true);
        assertEquals(1, again.count("messages"));
        // An offer listing read before the one held is older and is ignored.
        long older = DriverBadges.observation();
        // The empty listing carries the newer observation, so the real listing under "older" is
        // dropped.
        again.observeOffers(List.of(), DriverBadges.observation());
        again.observeOffers(DriverExtraShifts.Listing.read(api.extraShifts(token, new DriverApi.DayRead())).available(), older);
        assertEquals(0, again.available());
        // With no offers held, the delay falls back to Long.MAX_VALUE.
        assertEquals(Long.MAX_VALUE, again.nextExpiryDelay());
        // A sync that is told to stop keeps what it had.
        DriverBadges stopped = new DriverBadges(phone, "d1001", device);
        // keepGoing is false from the first check, so sync returns after the inbox call without
        // storing any listing.
        stopped.sync(api, token, () -> false);
        assertEquals(0, stopped.count("bulletins"));
    }
}
