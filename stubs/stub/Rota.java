// Stand-in replacement for the driver service, used for running and testing the app here; this is
// not the real server. This file keeps each driver's rota, attendance days, shift clock and
// extra-shift offers in memory, built from the seed's day offsets around today (Europe/London).
package stub;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import stub.DriverServer.Fail;
import stub.DriverServer.Part;

final class Rota {
  private static final List<String> REASONS = List.of("sickness", "unpaid_leave", "authorised_absence",
      "medical_appointment", "family_emergency", "other");
  private static final Set<String> ROLES = Set.of("control_room", "roadside_technician",
      "transporter_driver", "local_driver");
  private static final DateTimeFormatter HH_MM = DateTimeFormatter.ofPattern("HH:mm");

  private static final class Shift {
    LocalDate date;
    String kind, start, end, site, source, key;
  }

  private static final class Clock {
    int revision;
    Instant on, off;
  }

  private static final class Day {
    int revision;
    String status, reason, notes, reportedAt;
    JSONArray items = new JSONArray();
    JSONArray documents = new JSONArray();
    Integer actual, under, over;
  }

  private static final class Offer {
    String id, role, site, acceptedBy;
    ZonedDateTime start, end;
    final Set<String> ignoredBy = new HashSet<>();
  }

  private static final class Driver {
    String id;
    final List<Shift> shifts = new ArrayList<>();
    final Map<String, Clock> clocks = new HashMap<>();
    final Map<LocalDate, Day> days = new HashMap<>();
    /** requestId → the first successful reply, as JSON text. */
    final Map<String, String> replies = new HashMap<>();
    String lastClock;
  }

  private final Map<String, Driver> drivers = new HashMap<>();
  private final List<Offer> offers = new ArrayList<>();

  /** sites maps each driver id to the site used when a rota entry names none. */
  Rota(JSONObject seed, Map<String, String> sites) throws Exception {
    LocalDate today = today();
    JSONArray rota = seed.optJSONArray("rota");
    for (Map.Entry<String, String> entry : sites.entrySet()) {
      Driver driver = new Driver();
      driver.id = entry.getKey();
      for (int i = 0; rota != null && i < rota.length(); i++) {
        JSONObject item = rota.getJSONObject(i);
        Shift shift = new Shift();
        shift.date = today.plusDays(item.getInt("offset"));
        shift.kind = item.optString("kind", "shift");
        shift.start = item.optString("start");
        shift.end = item.optString("end");
        shift.site = item.optString("site", entry.getValue());
        shift.source = "rota";
        shift.key = "rota-" + shift.date + "-" + i;
        driver.shifts.add(shift);
      }
      drivers.put(driver.id, driver);
    }
    JSONArray seeded = seed.optJSONArray("offers");
    for (int i = 0; seeded != null && i < seeded.length(); i++) {
      JSONObject item = seeded.getJSONObject(i);
      Offer offer = new Offer();
      offer.id = item.getString("id");
      offer.role = item.getString("role");
      if (!UUID.fromString(offer.id).toString().equals(offer.id) || !ROLES.contains(offer.role))
        throw new IllegalArgumentException("Bad offer in seed: " + offer.id);
      offer.site = item.optString("site");
      LocalDate date = today.plusDays(item.getInt("offset"));
      LocalTime start = LocalTime.parse(item.getString("start")), end = LocalTime.parse(item.getString("end"));
      offer.start = ZonedDateTime.of(date, start, DriverServer.UK);
      offer.end = ZonedDateTime.of(end.isAfter(start) ? date : date.plusDays(1), end, DriverServer.UK);
      offers.add(offer);
    }
  }

  static Instant now() { return Instant.now().truncatedTo(ChronoUnit.MILLIS); }

  static LocalDate today() { return LocalDate.now(DriverServer.UK); }

  private static Object nul(Object value) { return value == null ? JSONObject.NULL : value; }

  private Driver driver(String id) {
    Driver driver = drivers.get(id);
    if (driver == null) throw new Fail(403, "No rota for this driver.");
    return driver;
  }

  private static LocalDate date(String text) {
    try {
      return LocalDate.parse(text);
    } catch (Exception e) {
      throw new Fail(400, "Choose a valid date.");
    }
  }

  // ---- shapes ----

  private static boolean isDuty(Shift s) { return s.kind.equals("shift") && !s.start.isEmpty() && !s.end.isEmpty(); }

  private static boolean overnight(Shift s) {
    return isDuty(s) && !LocalTime.parse(s.end).isAfter(LocalTime.parse(s.start));
  }

  private static Instant startAt(Shift s) {
    return ZonedDateTime.of(s.date, LocalTime.parse(s.start), DriverServer.UK).toInstant();
  }

  private static Instant endAt(Shift s) {
    return ZonedDateTime.of(overnight(s) ? s.date.plusDays(1) : s.date, LocalTime.parse(s.end), DriverServer.UK).toInstant();
  }

  private List<Shift> sorted(Driver driver) {
    List<Shift> list = new ArrayList<>(driver.shifts);
    list.sort(Comparator.comparing((Shift s) -> s.date).thenComparing(s -> s.start));
    return list;
  }

  private List<Shift> on(Driver driver, LocalDate date) {
    List<Shift> list = new ArrayList<>();
    for (Shift s : sorted(driver)) if (s.date.equals(date)) list.add(s);
    return list;
  }

  private static String rotaKind(List<Shift> shifts) {
    for (String kind : new String[] {"shift", "holiday", "absent"})
      for (Shift s : shifts) if (s.kind.equals(kind)) return kind;
    return "off";
  }

  private static JSONObject shift(Driver driver, Shift s) throws Exception {
    return new JSONObject().put("date", s.date.toString()).put("dutyDate", s.date.toString())
        .put("shiftKey", s.key).put("kind", s.kind).put("startTime", s.start).put("endTime", s.end)
        .put("site", s.site).put("overnight", overnight(s)).put("source", s.source).put("driverId", driver.id);
  }

  private static JSONObject duty(Driver driver, Shift s) throws Exception {
    Clock clock = driver.clocks.get(s.key);
    return new JSONObject().put("shiftKey", s.key).put("dutyDate", s.date.toString())
        .put("startTime", s.start).put("endTime", s.end)
        .put("startAt", startAt(s).toString()).put("endAt", endAt(s).toString())
        .put("clockedOnAt", clock == null || clock.on == null ? JSONObject.NULL : clock.on.toString())
        .put("clockedOffAt", clock == null || clock.off == null ? JSONObject.NULL : clock.off.toString())
        .put("revision", clock == null ? 0 : clock.revision).put("driverId", driver.id);
  }

  private Day state(Driver driver, LocalDate date) { return driver.days.computeIfAbsent(date, d -> new Day()); }

  private JSONObject day(Driver driver, LocalDate date) throws Exception {
    List<Shift> shifts = on(driver, date);
    String kind = rotaKind(shifts);
    boolean shiftDay = kind.equals("shift"), work = shiftDay && !date.isAfter(today());
    Day state = driver.days.getOrDefault(date, new Day());
    JSONArray rotaShifts = new JSONArray(), duties = new JSONArray(), records = new JSONArray();
    long planned = 0;
    for (Shift s : shifts) {
      rotaShifts.put(shift(driver, s));
      if (!isDuty(s)) continue;
      planned += Duration.between(startAt(s), endAt(s)).toMinutes();
      duties.put(duty(driver, s));
      Clock clock = driver.clocks.get(s.key);
      if (clock != null && clock.revision > 0) records.put(duty(driver, s));
    }
    JSONObject day = new JSONObject().put("date", date.toString()).put("driverId", driver.id)
        .put("revision", state.revision).put("rotaKind", kind).put("rotaVerified", true)
        .put("attendanceAvailable", true).put("plannedMinutes", planned)
        .put("canReport", shiftDay).put("canRecordWork", work)
        .put("previewCanReport", shiftDay).put("previewCanRecordWork", work)
        .put("rotaShifts", rotaShifts).put("status", nul(state.status)).put("reason", nul(state.reason))
        .put("notes", nul(state.notes)).put("items", state.items).put("documents", state.documents)
        .put("clockAvailable", shiftDay).put("clockDuties", duties).put("clockRecords", records);
    if (state.reportedAt != null) day.put("reportedAt", state.reportedAt);
    if (state.actual != null)
      day.put("actualMinutes", state.actual).put("underMinutes", state.under).put("overtimeMinutes", state.over);
    return day;
  }

  private JSONObject summary(Driver driver, Shift s) throws Exception {
    if (s == null) return null;
    JSONObject day = day(driver, s.date);
    return new JSONObject().put("date", s.date.toString()).put("status", day.get("status"))
        .put("rotaKind", day.get("rotaKind"));
  }

  // ---- rota reads ----

  JSONObject month(String driverId, String month) throws Exception {
    Driver driver = driver(driverId);
    YearMonth ym;
    try {
      ym = YearMonth.parse(month);
    } catch (Exception e) {
      throw new Fail(400, "Choose a valid month.");
    }
    LocalDate today = today();
    Shift current = null, next = null;
    JSONArray shifts = new JSONArray(), days = new JSONArray();
    for (Shift s : sorted(driver)) {
      if (YearMonth.from(s.date).equals(ym)) shifts.put(shift(driver, s));
      if (current == null && s.date.equals(today)) current = s;
      if (next == null && s.date.isAfter(today)) next = s;
    }
    for (LocalDate d = ym.atDay(1); !d.isAfter(ym.atEndOfMonth()); d = d.plusDays(1)) days.put(day(driver, d));
    return new JSONObject().put("month", month).put("today", today.toString())
        .put("through", today.plusMonths(6).toString()).put("status", "ready")
        .put("monthComplete", true).put("nextComplete", true).put("currentComplete", true)
        .put("attendanceAvailable", true).put("refreshAfterMs", 300000)
        .put("current", current == null ? JSONObject.NULL : shift(driver, current))
        .put("next", next == null ? JSONObject.NULL : shift(driver, next))
        .put("currentAttendance", nul(summary(driver, current)))
        .put("nextAttendance", nul(summary(driver, next)))
        .put("shifts", shifts).put("attendanceDays", days);
  }

  JSONObject dayReply(String driverId, String date) throws Exception {
    return new JSONObject().put("day", day(driver(driverId), date(date)));
  }

  // ---- shift clock ----

  private JSONObject clockState(Driver driver) throws Exception {
    LocalDate today = today();
    Shift current = null, open = null, last = null;
    for (Shift s : sorted(driver)) {
      if (!isDuty(s)) continue;
      Clock clock = driver.clocks.get(s.key);
      if (current == null && s.date.equals(today) && (clock == null || clock.off == null)) current = s;
      if (clock != null && clock.on != null && clock.off == null) open = s;
      if (s.key.equals(driver.lastClock)) last = s;
    }
    return new JSONObject().put("current", current == null ? JSONObject.NULL : duty(driver, current))
        .put("open", open == null ? JSONObject.NULL : duty(driver, open))
        .put("last", last == null ? JSONObject.NULL : duty(driver, last)).put("checking", false);
  }

  JSONObject clock(String driverId) throws Exception {
    return new JSONObject().put("clock", clockState(driver(driverId)));
  }

  /** A reply remembered for this requestId, or null when it is new. */
  private static JSONObject replay(Driver driver, JSONObject body) throws Exception {
    String text = driver.replies.get(body.optString("requestId"));
    return text == null ? null : new JSONObject(text);
  }

  private static JSONObject remember(Driver driver, JSONObject body, JSONObject reply) {
    String id = body.optString("requestId");
    if (!id.isEmpty()) driver.replies.put(id, reply.toString());
    return reply;
  }

  /** The duty named by shiftKey and dutyDate, checked against expectedRevision. */
  private Shift clockDuty(Driver driver, JSONObject body) {
    Shift found = null;
    for (Shift s : driver.shifts)
      if (isDuty(s) && s.key.equals(body.optString("shiftKey")) && s.date.toString().equals(body.optString("dutyDate")))
        found = s;
    if (found == null) throw new Fail(404, "This shift could not be found.");
    Clock clock = driver.clocks.get(found.key);
    if (body.optInt("expectedRevision", -1) != (clock == null ? 0 : clock.revision))
      throw new Fail(409, "Your shift clock changed. Refresh and try again.");
    return found;
  }

  private JSONObject clocked(Driver driver, JSONObject body, Shift s, Clock clock) throws Exception {
    clock.revision++;
    driver.clocks.put(s.key, clock);
    driver.lastClock = s.key;
    return remember(driver, body, new JSONObject().put("record", duty(driver, s)).put("clock", clockState(driver)));
  }

  JSONObject clockAction(String driverId, JSONObject body) throws Exception {
    Driver driver = driver(driverId);
    JSONObject old = replay(driver, body);
    if (old != null) return old;
    Shift s = clockDuty(driver, body);
    Clock clock = driver.clocks.getOrDefault(s.key, new Clock());
    String action = body.optString("action");
    if (action.equals("on")) {
      if (clock.on != null) throw new Fail(409, "You are already clocked on for this shift.");
      clock.on = now();
    } else if (action.equals("off")) {
      if (clock.on == null || clock.off != null) throw new Fail(409, "You are not clocked on for this shift.");
      clock.off = now();
    } else {
      throw new Fail(400, "Choose clock on or clock off.");
    }
    return clocked(driver, body, s, clock);
  }

  JSONObject clockAdjust(String driverId, JSONObject body) throws Exception {
    Driver driver = driver(driverId);
    JSONObject old = replay(driver, body);
    if (old != null) return old;
    Shift s = clockDuty(driver, body);
    Instant on, off, now = Instant.now();
    try {
      on = Instant.parse(body.getString("clockedOnAt"));
      off = body.isNull("clockedOffAt") ? null : Instant.parse(body.getString("clockedOffAt"));
    } catch (Exception e) {
      throw new Fail(400, "Enter valid clock times.");
    }
    if (on.isAfter(now)) throw new Fail(400, "The clock-on time cannot be in the future.");
    if (off != null && off.isBefore(on)) throw new Fail(400, "The clock-off time must be after the clock-on time.");
    if (off != null && off.isAfter(now)) throw new Fail(400, "The clock-off time cannot be in the future.");
    Clock clock = driver.clocks.getOrDefault(s.key, new Clock());
    clock.on = on;
    clock.off = off;
    return clocked(driver, body, s, clock);
  }

  // ---- attendance ----

  private static JSONObject document(Part file) throws Exception {
    if (file == null || file.bytes().length == 0) throw new Fail(400, "Attach a document.");
    return new JSONObject().put("id", UUID.randomUUID().toString()).put("mime", file.type())
        .put("bytes", file.bytes().length).put("name", file.filename());
  }

  JSONObject attendance(String driverId, JSONObject entry, Part file) throws Exception {
    Driver driver = driver(driverId);
    JSONObject old = replay(driver, entry);
    if (old != null) return old;
    LocalDate date = date(entry.optString("date"));
    JSONObject view = day(driver, date);
    Day state = state(driver, date);
    if (entry.optInt("expectedRevision", -1) != state.revision)
      throw new Fail(409, "This date changed. Open the day again.");
    String status = entry.optString("status");
    boolean worked = status.startsWith("worked_");
    boolean allowed = switch (status) {
      case "attending", "absent" -> view.getBoolean("canReport");
      case "worked_full", "worked_partial", "worked_overtime" -> view.getBoolean("canRecordWork");
      default -> throw new Fail(400, "Choose what to report for this date.");
    };
    if (!allowed) throw new Fail(409, "This report is not available for this date.");
    String reason = null, notes = entry.isNull("notes") ? "" : entry.optString("notes").trim();
    if (status.equals("absent")) {
      reason = entry.optString("reason");
      if (!REASONS.contains(reason)) throw new Fail(400, "Choose a reason for the absence.");
      if (notes.isEmpty()) throw new Fail(400, "Add notes about the absence.");
    }
    JSONArray items = new JSONArray();
    int under = 0, over = 0;
    if (worked) {
      JSONArray sent = entry.optJSONArray("items");
      for (int i = 0; sent != null && i < sent.length(); i++) {
        JSONObject item = sent.getJSONObject(i);
        String type = item.optString("type");
        Instant start, end;
        try {
          start = Instant.parse(item.getString("start"));
          end = Instant.parse(item.getString("end"));
        } catch (Exception e) {
          throw new Fail(400, "Enter a start and end time for each time item.");
        }
        if (!type.equals("undertime") && !type.equals("overtime")) throw new Fail(400, "Choose undertime or overtime.");
        if (!end.isAfter(start)) throw new Fail(400, "End time must be after start time.");
        if (item.optString("description").trim().isEmpty()) throw new Fail(400, "Add a description for each time item.");
        int minutes = (int) Duration.between(start, end).toMinutes();
        if (type.equals("undertime")) under += minutes;
        else over += minutes;
        items.put(new JSONObject().put("type", type).put("start", start.toString()).put("end", end.toString())
            .put("description", item.getString("description").trim()));
      }
      if (status.equals("worked_partial") && !has(items, "undertime"))
        throw new Fail(400, "Add the time you did not work.");
      if (status.equals("worked_overtime") && !has(items, "overtime"))
        throw new Fail(400, "Add the overtime you worked.");
      if (status.equals("worked_partial") && has(items, "overtime")) status = "worked_overtime";
    }
    JSONObject document = file == null ? null : document(file);
    state.status = status;
    state.reason = reason;
    state.notes = notes;
    state.items = items;
    state.reportedAt = now().toString();
    state.actual = worked ? view.getInt("plannedMinutes") - under + over : null;
    state.under = worked ? under : null;
    state.over = worked ? over : null;
    if (document != null) state.documents.put(document);
    state.revision++;
    return remember(driver, entry, new JSONObject().put("day", day(driver, date)));
  }

  private static boolean has(JSONArray items, String type) {
    for (int i = 0; i < items.length(); i++) if (type.equals(items.optJSONObject(i).optString("type"))) return true;
    return false;
  }

  JSONObject addDocument(String driverId, JSONObject entry, Part file) throws Exception {
    Driver driver = driver(driverId);
    JSONObject old = replay(driver, entry);
    if (old != null) return old;
    LocalDate date = date(entry.optString("date"));
    JSONObject view = day(driver, date);
    String kind = view.getString("rotaKind");
    if (kind.equals("holiday") || !kind.equals("absent") && !"absent".equals(view.opt("status")))
      throw new Fail(409, "Documents can only be added to an absence.");
    JSONObject document = document(file);
    Day state = state(driver, date);
    state.documents.put(document);
    state.revision++;
    return remember(driver, entry, new JSONObject().put("day", day(driver, date)));
  }

  // ---- extra shifts ----

  private static JSONObject offer(Offer o) throws Exception {
    return new JSONObject().put("id", o.id).put("role", o.role)
        .put("startAt", o.start.toInstant().toString()).put("endAt", o.end.toInstant().toString())
        .put("date", o.start.toLocalDate().toString()).put("startTime", HH_MM.format(o.start))
        .put("endTime", HH_MM.format(o.end));
  }

  JSONObject offers(String driverId) throws Exception {
    driver(driverId);
    ZonedDateTime now = ZonedDateTime.now(DriverServer.UK);
    JSONArray available = new JSONArray(), accepted = new JSONArray();
    List<Offer> list = new ArrayList<>(offers);
    list.sort(Comparator.comparing((Offer o) -> o.start).thenComparing(o -> o.id));
    for (Offer o : list) {
      if (driverId.equals(o.acceptedBy)) accepted.put(offer(o));
      else if (o.acceptedBy == null && o.start.isAfter(now) && !o.ignoredBy.contains(driverId)) available.put(offer(o));
    }
    return new JSONObject().put("available", available).put("accepted", accepted).put("checking", false);
  }

  JSONObject answer(String driverId, String id, boolean accept) throws Exception {
    Driver driver = driver(driverId);
    Offer o = null;
    for (Offer candidate : offers) if (candidate.id.equals(id)) o = candidate;
    if (o == null) throw new Fail(404, "This extra shift is no longer offered.");
    if (driverId.equals(o.acceptedBy) || o.ignoredBy.contains(driverId))
      throw new Fail(409, "You have already answered this extra shift.");
    if (o.acceptedBy != null) throw new Fail(409, "Another driver has taken this extra shift.");
    if (!o.start.isAfter(ZonedDateTime.now(DriverServer.UK))) throw new Fail(409, "This extra shift has already started.");
    if (accept) {
      o.acceptedBy = driverId;
      Shift s = new Shift();
      s.date = o.start.toLocalDate();
      s.kind = "shift";
      s.start = HH_MM.format(o.start);
      s.end = HH_MM.format(o.end);
      s.site = o.site;
      s.source = "extra_shift";
      s.key = "extra-" + o.id;
      driver.shifts.add(s);
    } else {
      o.ignoredBy.add(driverId);
    }
    return new JSONObject().put("ok", true);
  }
}
