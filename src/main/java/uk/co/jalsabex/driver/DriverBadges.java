package uk.co.jalsabex.driver;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Counts of what one driver on one device has not seen yet: bulletins awaiting a first read,
 * messages, knowledge documents by version and extra-shift offers. What has been seen is kept with
 * the phone's saved frames for this driver and device; the listings come from the server through
 * sync and observeOffers.
 */
final class DriverBadges {
    private static final String[] KINDS = {"bulletins", "messages", "knowledge", "shifts"};
    private static final AtomicLong observations = new AtomicLong();

    final String owner;
    final String device;
    private final PhoneState phone;
    /** The seen identifiers of each kind, as saved under "badges". */
    private final JSONObject seen;
    /** The current identifiers of each kind, in KINDS order. */
    private final List<Set<String>> listed = new ArrayList<>();
    private List<DriverExtraShifts.Offer> offers = new ArrayList<>();
    private long offersObserved = -1;

    DriverBadges(PhoneState phone, String owner, String device) {
        this.phone = phone;
        this.owner = owner;
        this.device = device;
        JSONObject saved = phone.savedRota(owner, "badges");
        seen = saved == null ? new JSONObject() : saved;
        for (String ignored : KINDS) listed.add(new HashSet<>());
    }

    /** Increases with every call, so a later observation always wins over an earlier one. */
    static long observation() { return observations.incrementAndGet(); }

    private Set<String> seen(String kind) {
        Set<String> ids = new HashSet<>();
        JSONArray values = seen.optJSONArray(kind);
        for (int index = 0; values != null && index < values.length(); index++) ids.add(values.optString(index));
        return ids;
    }

    private static int index(String kind) {
        for (int index = 0; index < KINDS.length; index++) if (KINDS[index].equals(kind)) return index;
        throw new IllegalArgumentException("Unknown badge.");
    }

    synchronized int count(String kind) {
        Set<String> unseen = new HashSet<>(kind.equals("shifts") ? offerIds() : listed.get(index(kind)));
        unseen.removeAll(seen(kind));
        return unseen.size();
    }

    synchronized boolean unreadMessage(String id) {
        return listed.get(index("messages")).contains(id) && !seen("messages").contains(id);
    }

    synchronized int available() { return offerIds().size(); }

    /** Milliseconds until the next offer starts and stops counting, or Long.MAX_VALUE. */
    synchronized long nextExpiryDelay() {
        long now = System.currentTimeMillis(), next = Long.MAX_VALUE;
        for (DriverExtraShifts.Offer offer : offers) {
            long start = offer.start().toInstant().toEpochMilli();
            if (start > now) next = Math.min(next, start - now);
        }
        return next;
    }

    private Set<String> offerIds() {
        Set<String> ids = new HashSet<>();
        Instant now = Instant.now();
        for (DriverExtraShifts.Offer offer : offers)
            if (offer.start().toInstant().isAfter(now)) ids.add(offer.id());
        return ids;
    }

    synchronized void observeOffers(List<DriverExtraShifts.Offer> available, long observation) {
        // A listing read before the one already held is older and is ignored.
        if (observation < offersObserved) return;
        offersObserved = observation;
        offers = new ArrayList<>(available);
    }

    /** Reads the inbox, the knowledgebase and the offers; stops early once keepGoing is false. */
    void sync(DriverApi api, String token, BooleanSupplier keepGoing) throws Exception {
        JSONArray notices = api.call("inbox", token, null).getJSONArray("notices");
        if (!keepGoing.getAsBoolean()) return;
        JSONArray documents = api.call("knowledge", token, null).getJSONArray("documents");
        if (!keepGoing.getAsBoolean()) return;
        long observation = observation();
        DriverExtraShifts.Listing listing = DriverExtraShifts.Listing.read(
                api.extraShifts(token, new DriverApi.DayRead(keepGoing)));
        if (!keepGoing.getAsBoolean()) return;
        Set<String> bulletins = new HashSet<>(), messages = new HashSet<>(), knowledge = new HashSet<>();
        for (int index = 0; index < notices.length(); index++) {
            JSONObject notice = notices.getJSONObject(index);
            if (!"bulletin".equals(notice.optString("kind"))) messages.add(notice.getString("id"));
            // A bulletin stops counting once it is signed, closed or its read is on record.
            else if (notice.isNull("readAt") && notice.isNull("signedAt") && !notice.optBoolean("closed"))
                bulletins.add(notice.getString("id"));
        }
        for (int index = 0; index < documents.length(); index++) {
            JSONObject document = documents.getJSONObject(index);
            knowledge.add(document.getString("id") + "/" + document.getString("version"));
        }
        synchronized (this) {
            listed.set(index("bulletins"), bulletins);
            listed.set(index("messages"), messages);
            listed.set(index("knowledge"), knowledge);
        }
        observeOffers(listing.available(), observation);
    }

    /** Returns whether anything new was marked seen. */
    synchronized boolean seen(String kind, Collection<String> ids) {
        Set<String> marked = seen(kind);
        if (!marked.addAll(ids)) return false;
        try {
            seen.put(kind, new JSONArray(marked));
            // saveRota keeps it only while this driver and device are the phone's registration.
            phone.saveRota(owner, device, "badges", seen);
        } catch (Exception ignored) {}
        return true;
    }
}
