// Stand-in replacement for the driver service, used for running and testing the app here; this is
// not the real server. It serves the driver app's HTTP routes from a seed file, keeping all state
// in memory while it runs.
package stub;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DriverServer {
  static final ZoneId UK = ZoneId.of("Europe/London");
  private static final String API = "/api/driver/v1/";
  private static final SecureRandom RANDOM = new SecureRandom();
  private static final Pattern KNOWLEDGE_PDF = Pattern.compile("knowledge/([^/]+)/([^/]+)/pdf");
  private static final Pattern NOTICE = Pattern.compile("notices/([^/]+)/(pdf|document|signed|read|sign)");
  private static final Pattern SIGNED_IN = Pattern.compile("inbox|knowledge|profile|gps/enrol|extra-shifts"
      + "|shifts(/day|/clock|/clock/adjust|/attendance|/documents)?|" + KNOWLEDGE_PDF + "|" + NOTICE
      + "|extra-shifts/[^/]+/(accept|ignore)");
  private static final Pattern OFFER = Pattern.compile("extra-shifts/([^/]+)/(accept|ignore)");
  /** Kept so that PDFBox's font-fallback notices stay out of the output. */
  private static final Logger PDFBOX_LOG = Logger.getLogger("org.apache.pdfbox");
  private static final Pattern MOBILE = Pattern.compile("0?7\\d{9}|(?:\\+|00)[1-9]\\d{7,14}");

  /** Ends a request with this status and {"message": ...}. */
  static final class Fail extends RuntimeException {
    final int status;

    Fail(int status, String message) {
      super(message);
      this.status = status;
    }
  }

  /** One part of a multipart/form-data body. */
  record Part(String name, String filename, String type, byte[] bytes) {}

  private record Reply(int status, String type, byte[] body, String hash) {}

  private static final class Driver {
    String id, name, site, password, email, workMobile, ownMobile;
    boolean changeRequired;
    int revision;
  }

  private static final class Device {
    String id, driver, renewal, pushKey, pushToken, gpsKey;
    long renewalExpiresAt;
    boolean retired;
    final Map<String, JSONObject> fixes = new LinkedHashMap<>();
  }

  private static final class Notice {
    String id, kind, title, body, file, digest, pdfHash;
    Instant at;
    int version, revision;
    boolean closed;
    byte[] pdf;
    final Map<String, Copy> byDriver = new HashMap<>();
  }

  /** One driver's read and signature state for a notice. */
  private static final class Copy {
    Instant readAt, signedAt;
    String declaration, signedHash;
    byte[] signed;
  }

  private static final class Doc {
    String id, version, title, description, text, hash;
    int number;
    byte[] pdf;
  }

  private final Object lock = new Object();
  private final int port;
  private HttpServer server;
  private final boolean verbose;
  private final Map<String, Driver> drivers = new LinkedHashMap<>();
  private final Map<String, Device> devices = new HashMap<>();
  private final Map<String, String> tokens = new HashMap<>(); // access token → device id
  private final Map<String, String> tickets = new HashMap<>(); // password ticket → driver id
  private final Map<String, Notice> notices = new LinkedHashMap<>();
  private final List<Doc> knowledge = new ArrayList<>();
  private final Rota rota;
  private JSONObject update;
  private byte[] apk;

  private DriverServer(int port, Path seedFile, boolean verbose) throws IOException {
    this.verbose = verbose;
    PDFBOX_LOG.setLevel(Level.SEVERE);
    try {
      JSONObject seed = new JSONObject(Files.readString(seedFile));
      load(seed, seedFile.toAbsolutePath().getParent());
      rota = new Rota(seed, sites());
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException("Could not load the seed " + seedFile + ": " + e.getMessage(), e);
    }
    this.port = port;
    restart();
  }

  public static DriverServer start(int port) throws IOException {
    return start(port, Path.of(System.getProperty("driver.seed", "stubs/seed.json")));
  }

  public static DriverServer start(int port, Path seed) throws IOException {
    return new DriverServer(port, seed, false);
  }

  public void stop() { server.stop(0); }

  /** Serves again after stop() with the state kept, as a server that was down comes back. */
  public void restart() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0])
        : URI.create(System.getProperty("driver.origin", "http://127.0.0.1:18765")).getPort();
    new DriverServer(port, Path.of(System.getProperty("driver.seed", "stubs/seed.json")), true);
    System.out.println("Driver service replacement on http://127.0.0.1:" + port);
  }

  // ---- seed ----

  private Map<String, String> sites() {
    Map<String, String> sites = new LinkedHashMap<>();
    for (Driver d : drivers.values()) sites.put(d.id, d.site);
    return sites;
  }

  private void load(JSONObject seed, Path folder) throws Exception {
    JSONArray list = seed.getJSONArray("drivers");
    for (int i = 0; i < list.length(); i++) {
      JSONObject item = list.getJSONObject(i);
      JSONObject profile = item.optJSONObject("profile");
      if (profile == null) profile = new JSONObject();
      Driver d = new Driver();
      d.id = item.getString("id");
      d.name = item.getString("name");
      d.site = item.optString("site");
      d.password = item.getString("password");
      d.changeRequired = item.optBoolean("changeRequired");
      d.email = profile.optString("email");
      d.workMobile = profile.optString("workMobile");
      d.ownMobile = profile.optString("ownMobile");
      d.revision = profile.optInt("revision", 0);
      drivers.put(d.id, d);
    }
    LocalTime nine = LocalTime.of(9, 0);
    list = seed.optJSONArray("notices");
    for (int i = 0; list != null && i < list.length(); i++) {
      JSONObject item = list.getJSONObject(i);
      Notice n = new Notice();
      n.id = item.getString("id");
      n.kind = item.getString("kind");
      n.title = item.getString("title");
      n.body = text(item, "body");
      n.at = ZonedDateTime.of(Rota.today().plusDays(item.optInt("at", 0)), nine, UK).toInstant();
      n.version = item.optInt("version", 1);
      n.revision = item.optInt("revision", n.version);
      n.closed = item.optBoolean("closed");
      n.file = item.optString("file");
      n.digest = sha256((n.id + "|" + n.version + "|" + n.title + "|" + n.body).getBytes(StandardCharsets.UTF_8));
      if (n.kind.equals("bulletin")) n.pdf = Pdfs.render(n.title, n.body, true);
      else if (!n.file.isEmpty()) n.pdf = Pdfs.render(n.title, text(item, "fileText"), false);
      if (n.pdf != null) n.pdfHash = sha256(n.pdf);
      notices.put(n.id, n);
    }
    list = seed.optJSONArray("knowledge");
    for (int i = 0; list != null && i < list.length(); i++) {
      JSONObject item = list.getJSONObject(i);
      Doc k = new Doc();
      k.id = item.getString("id");
      k.version = item.getString("version");
      k.title = item.getString("title");
      k.number = item.optInt("number", 1);
      k.description = item.optString("description");
      k.text = text(item, "text");
      k.pdf = Pdfs.render(k.title, k.description + "\n\n" + k.text, false);
      k.hash = sha256(k.pdf);
      knowledge.add(k);
    }
    JSONObject release = seed.optJSONObject("update");
    if (release != null) {
      apk = Files.readAllBytes(folder.resolve(release.getString("apk")));
      int code = release.getInt("versionCode");
      String hash = sha256(apk);
      update = new JSONObject().put("requiredVersionCode", code).put("versionName", release.getString("versionName"))
          .put("sha256", hash).put("bytes", apk.length)
          .put("downloadPath", "/downloads/driver-app/" + code + "/" + hash + ".apk");
    }
  }

  /** A seed text field given either as one string or as an array of paragraphs. */
  private static String text(JSONObject item, String key) throws Exception {
    JSONArray paragraphs = item.optJSONArray(key);
    if (paragraphs == null) return item.optString(key);
    List<String> parts = new ArrayList<>();
    for (int i = 0; i < paragraphs.length(); i++) parts.add(paragraphs.getString(i));
    return String.join("\n\n", parts);
  }

  // ---- transport ----

  private void handle(HttpExchange exchange) throws IOException {
    Reply reply;
    try {
      synchronized (lock) {
        reply = route(exchange);
      }
    } catch (Fail fail) {
      reply = message(fail.status, fail.getMessage());
    } catch (Exception e) {
      reply = message(500, e.getMessage() == null ? e.toString() : e.getMessage());
    }
    try {
      exchange.getResponseHeaders().set("Content-Type", reply.type());
      exchange.getResponseHeaders().set("Cache-Control", "no-store");
      if (reply.hash() != null) exchange.getResponseHeaders().set("X-Document-SHA256", reply.hash());
      exchange.sendResponseHeaders(reply.status(), reply.body().length);
      exchange.getResponseBody().write(reply.body());
    } finally {
      exchange.close();
      if (verbose) System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + reply.status());
    }
  }

  private static Reply json(JSONObject body) {
    return new Reply(200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8), null);
  }

  private static Reply message(int status, String text) {
    String body;
    try {
      body = new JSONObject().put("message", text).toString();
    } catch (Exception e) {
      body = "{}";
    }
    return new Reply(status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8), null);
  }

  private static Reply pdf(byte[] bytes) throws Exception {
    return new Reply(200, "application/pdf", bytes, sha256(bytes));
  }

  private static JSONObject object(byte[] body) {
    try {
      String text = new String(body, StandardCharsets.UTF_8).trim();
      return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    } catch (Exception e) {
      throw new Fail(400, "The request body is not valid JSON.");
    }
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> values = new HashMap<>();
    if (raw == null) return values;
    for (String pair : raw.split("&")) {
      int eq = pair.indexOf('=');
      String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
      values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
    }
    return values;
  }

  private Reply route(HttpExchange exchange) throws Exception {
    String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getRawPath();
    Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
    byte[] body = exchange.getRequestBody().readAllBytes();
    if (method.equals("GET") && path.equals("/api/driver-app/update"))
      return json(update == null ? new JSONObject().put("requiredVersionCode", 0) : update);
    if (method.equals("GET") && update != null && path.equals(update.getString("downloadPath")))
      return new Reply(200, "application/vnd.android.package-archive", apk, null);
    if (!path.startsWith(API)) throw new Fail(404, "Not found.");
    String route = path.substring(API.length()), call = method + " " + route;
    switch (call) {
      case "GET drivers": return json(roster());
      case "POST login": return json(login(object(body)));
      case "POST password": return json(password(object(body)));
      case "POST unlock": return json(unlock(object(body)));
      case "POST registration": return json(registration(object(body)));
      case "POST retire": return json(retire(object(body)));
      case "POST gps/fixes": return json(fixes(exchange.getRequestHeaders().getFirst("Authorization"), object(body)));
      default: break;
    }
    if (!SIGNED_IN.matcher(route).matches()) throw new Fail(404, "Not found.");
    Device device = device(exchange.getRequestHeaders().getFirst("Authorization"));
    String driver = device.driver;
    Matcher m;
    switch (call) {
      case "GET inbox": return json(inbox(driver));
      case "GET knowledge": return json(knowledge(query.getOrDefault("q", "")));
      case "GET profile": return json(profile(device));
      case "PUT profile": return json(putProfile(device, object(body)));
      case "POST gps/enrol": return json(enrol(device, object(body)));
      case "GET shifts": return json(rota.month(driver, query.getOrDefault("month", "")));
      case "GET shifts/day": return json(rota.dayReply(driver, query.getOrDefault("date", "")));
      case "GET shifts/clock": return json(rota.clock(driver));
      case "POST shifts/clock": return json(rota.clockAction(driver, object(body)));
      case "POST shifts/clock/adjust": return json(rota.clockAdjust(driver, object(body)));
      case "GET extra-shifts": return json(rota.offers(driver));
      case "POST shifts/attendance":
      case "POST shifts/documents": {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        JSONObject entry;
        Part file = null;
        if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
          Map<String, Part> parts = multipart(body, type);
          if (parts.get("entry") == null) throw new Fail(400, "The upload has no entry part.");
          entry = object(parts.get("entry").bytes());
          file = parts.get("file");
        } else {
          entry = object(body);
        }
        return json(route.equals("shifts/documents") ? rota.addDocument(driver, entry, file)
            : rota.attendance(driver, entry, file));
      }
      default: break;
    }
    if (method.equals("GET") && (m = KNOWLEDGE_PDF.matcher(route)).matches()) {
      for (Doc k : knowledge) if (k.id.equals(m.group(1)) && k.version.equals(m.group(2))) return pdf(k.pdf);
      throw new Fail(404, "This document is not available.");
    }
    if ((m = NOTICE.matcher(route)).matches()) {
      Notice n = notices.get(m.group(1));
      String action = m.group(2);
      if (n == null) throw new Fail(404, "This notice is not available.");
      boolean bulletin = n.kind.equals("bulletin");
      Copy copy = n.byDriver.computeIfAbsent(driver, d -> new Copy());
      if (method.equals("GET") && action.equals("pdf") && !bulletin && n.pdf != null) return pdf(n.pdf);
      if (method.equals("GET") && action.equals("document") && bulletin) return pdf(n.pdf);
      if (method.equals("GET") && action.equals("signed") && copy.signed != null) return pdf(copy.signed);
      if (method.equals("POST") && action.equals("read")) return json(read(n, copy, object(body)));
      if (method.equals("POST") && action.equals("sign") && bulletin) return json(sign(n, copy, driver, object(body)));
      throw new Fail(404, "This notice has no such document.");
    }
    if (method.equals("POST") && (m = OFFER.matcher(route)).matches())
      return json(rota.answer(driver, m.group(1), m.group(2).equals("accept")));
    throw new Fail(404, "Not found.");
  }

  /** Splits a multipart/form-data body into its named parts. */
  private static Map<String, Part> multipart(byte[] body, String contentType) {
    Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
    if (!b.find()) throw new Fail(400, "The upload has no boundary.");
    byte[] dash = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
    byte[] delimiter = ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
    Map<String, Part> parts = new HashMap<>();
    int at = indexOf(body, dash, 0);
    while (at >= 0) {
      int start = at + dash.length;
      if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing boundary
      start += 2; // the CRLF after the boundary
      int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
      int end = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd + 4);
      if (end < 0) throw new Fail(400, "The upload is incomplete.");
      String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
      Matcher name = Pattern.compile("(?i)[; ]name=\"([^\"]*)\"").matcher(headers);
      Matcher file = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(headers);
      Matcher type = Pattern.compile("(?im)^content-type:\\s*(.+)$").matcher(headers);
      if (name.find()) {
        parts.put(name.group(1), new Part(name.group(1), file.find() ? file.group(1) : "",
            type.find() ? type.group(1).trim() : "", Arrays.copyOfRange(body, headersEnd + 4, end)));
      }
      at = end + 2;
    }
    return parts;
  }

  private static int indexOf(byte[] data, byte[] pattern, int from) {
    outer:
    for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
      for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
      return i;
    }
    return -1;
  }

  // ---- helpers ----

  static String sha256(byte[] bytes) throws Exception {
    StringBuilder hex = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
    return hex.toString();
  }

  private static String secret(int bytes) {
    byte[] random = new byte[bytes];
    RANDOM.nextBytes(random);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(random);
  }

  private static String iso(Instant at) { return at == null ? null : at.toString(); }

  private static Object nul(Object value) { return value == null ? JSONObject.NULL : value; }

  /** The live device behind a Bearer token. */
  private Device device(String authorization) {
    String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7).trim() : "";
    Device device = devices.get(tokens.get(token));
    if (device == null || device.retired) throw new Fail(401, "Sign in again.");
    return device;
  }

  // ---- sign-in and phone registration ----

  private JSONObject roster() throws Exception {
    JSONArray list = new JSONArray();
    for (Driver d : drivers.values()) list.put(new JSONObject().put("id", d.id).put("name", d.name).put("site", d.site));
    return new JSONObject().put("drivers", list);
  }

  private JSONObject login(JSONObject body) throws Exception {
    Driver d = drivers.get(body.optString("driver"));
    if (d == null || !d.password.equals(body.optString("password")))
      throw new Fail(401, "The driver or password is incorrect.");
    if (d.changeRequired) {
      String ticket = UUID.randomUUID().toString();
      tickets.values().remove(d.id);
      tickets.put(ticket, d.id);
      return new JSONObject().put("changeRequired", true).put("ticket", ticket);
    }
    return register(d);
  }

  private JSONObject password(JSONObject body) throws Exception {
    Driver d = drivers.get(tickets.get(body.optString("ticket")));
    if (d == null) throw new Fail(401, "This password change has expired. Sign in again.");
    if (body.optString("password").length() < 8) throw new Fail(400, "Use a password of at least 8 characters.");
    d.password = body.getString("password");
    d.changeRequired = false;
    tickets.values().remove(d.id);
    return register(d);
  }

  /** A new device registration for this driver: fresh device id, token, renewal and push key. */
  private JSONObject register(Driver d) throws Exception {
    Device device = new Device();
    device.id = UUID.randomUUID().toString();
    device.driver = d.id;
    device.renewal = secret(32);
    device.pushKey = secret(32);
    device.renewalExpiresAt = Instant.now().plus(Duration.ofDays(30)).toEpochMilli();
    devices.put(device.id, device);
    return access(device).put("renewal", device.renewal).put("pushKey", device.pushKey);
  }

  /** A new access token for device, in the shape login and unlock share. */
  private JSONObject access(Device device) throws Exception {
    String token = secret(32);
    tokens.put(token, device.id);
    return new JSONObject().put("driver", device.driver).put("device", device.id).put("token", token)
        .put("changeRequired", false).put("renewalExpiresAt", device.renewalExpiresAt)
        .put("profileCompleted", !drivers.get(device.driver).email.isEmpty());
  }

  private JSONObject unlock(JSONObject body) throws Exception {
    Device device = devices.get(body.optString("device"));
    if (device == null || device.retired || !device.renewal.equals(body.optString("renewal"))
        || device.renewalExpiresAt < System.currentTimeMillis())
      throw new Fail(401, "This phone's sign-in has ended. Sign in again.");
    return access(device);
  }

  private JSONObject registration(JSONObject body) throws Exception {
    Device device = devices.get(body.optString("device"));
    if (device == null || device.retired || !device.pushKey.equals(body.optString("key")))
      throw new Fail(403, "This phone is not registered.");
    device.pushToken = body.optString("token");
    return new JSONObject().put("ok", true);
  }

  private JSONObject retire(JSONObject body) throws Exception {
    Device device = devices.get(body.optString("device"));
    if (device == null || !device.pushKey.equals(body.optString("key")))
      throw new Fail(401, "This phone is not registered.");
    device.retired = true;
    return new JSONObject().put("ok", true);
  }

  // ---- contact details ----

  private JSONObject profile(Device device) throws Exception {
    Driver d = drivers.get(device.driver);
    return new JSONObject().put("email", d.email).put("workMobile", d.workMobile).put("ownMobile", d.ownMobile)
        .put("completed", !d.email.isEmpty()).put("revision", d.revision)
        .put("driver", d.id).put("device", device.id);
  }

  private JSONObject putProfile(Device device, JSONObject body) throws Exception {
    Driver d = drivers.get(device.driver);
    if (body.optInt("expectedRevision", -1) != d.revision)
      throw new Fail(409, "Your contact details changed. Review them and save again.");
    String email = body.optString("email").trim();
    if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "Enter a valid email address.");
    String work = body.optString("workMobile").trim(), own = body.optString("ownMobile").trim();
    for (String mobile : new String[] {work, own}) {
      String digits = mobile.replaceAll("[\\s().-]", "");
      if (!digits.isEmpty() && !MOBILE.matcher(digits).matches())
        throw new Fail(400, "Enter a valid mobile number, for example 07700 900123.");
    }
    d.email = email;
    d.workMobile = work;
    d.ownMobile = own;
    d.revision++;
    return profile(device);
  }

  // ---- location ----

  private JSONObject enrol(Device device, JSONObject body) throws Exception {
    if (body.optInt("consentVersion", -1) != 1) throw new Fail(400, "Accept the current location notice first.");
    device.gpsKey = secret(24);
    return new JSONObject().put("device", device.id).put("key", device.gpsKey);
  }

  private JSONObject fixes(String authorization, JSONObject body) throws Exception {
    String credential = authorization != null && authorization.startsWith("DriverGPS ")
        ? authorization.substring(10).trim() : "";
    int dot = credential.indexOf('.');
    Device device = dot < 0 ? null : devices.get(credential.substring(0, dot));
    if (device == null || device.retired || device.gpsKey == null || !device.gpsKey.equals(credential.substring(dot + 1)))
      throw new Fail(401, "Location sharing is not registered for this phone.");
    JSONArray points = body.optJSONArray("points");
    if (points == null) throw new Fail(400, "No location points were sent.");
    if (points.length() > 120) throw new Fail(400, "Send at most 120 location points at a time.");
    for (int i = 0; i < points.length(); i++) {
      JSONObject point = points.getJSONObject(i);
      if (!point.optString("id").isEmpty()) device.fixes.putIfAbsent(point.getString("id"), point);
    }
    return new JSONObject().put("ok", true);
  }

  // ---- notices and knowledge ----

  private JSONObject inbox(String driver) throws Exception {
    JSONArray list = new JSONArray();
    for (Notice n : notices.values()) {
      Copy copy = n.byDriver.getOrDefault(driver, new Copy());
      boolean bulletin = n.kind.equals("bulletin");
      list.put(new JSONObject().put("id", n.id).put("kind", n.kind).put("title", n.title).put("body", n.body)
          .put("at", n.at.toString()).put("version", n.version).put("revision", n.revision).put("digest", n.digest)
          .put("documentSha256", bulletin ? n.pdfHash : JSONObject.NULL)
          .put("signedSha256", nul(copy.signedHash)).put("signedAt", nul(iso(copy.signedAt)))
          .put("signedDeclaration", nul(copy.declaration)).put("readAt", nul(iso(copy.readAt)))
          .put("closed", n.closed).put("file", bulletin ? "" : n.file)
          .put("sha256", !bulletin && n.pdf != null ? n.pdfHash : JSONObject.NULL));
    }
    return new JSONObject().put("notices", list);
  }

  private JSONObject knowledge(String q) throws Exception {
    JSONArray list = new JSONArray();
    for (Doc k : knowledge) {
      String haystack = (k.title + " " + k.description + " " + k.text).toLowerCase(Locale.ROOT);
      boolean match = true;
      for (String word : q.toLowerCase(Locale.ROOT).trim().split("\\s+")) match &= haystack.contains(word);
      if (match) list.put(new JSONObject().put("id", k.id).put("version", k.version).put("title", k.title)
          .put("number", k.number).put("description", k.description).put("sha256", k.hash));
    }
    return new JSONObject().put("documents", list);
  }

  private JSONObject read(Notice n, Copy copy, JSONObject body) throws Exception {
    if (!n.digest.equals(body.optString("digest"))) throw new Fail(409, "This notice has changed.");
    Instant opened;
    try {
      opened = Instant.parse(body.getString("openedAt"));
    } catch (Exception e) {
      throw new Fail(400, "openedAt must be an ISO instant.");
    }
    if (copy.readAt == null || opened.isBefore(copy.readAt)) copy.readAt = opened;
    return new JSONObject().put("readAt", copy.readAt.toString());
  }

  private JSONObject sign(Notice n, Copy copy, String driver, JSONObject body) throws Exception {
    if (n.closed) throw new Fail(409, "This bulletin is closed.");
    if (copy.signedAt != null) throw new Fail(409, "You have already signed this bulletin.");
    if (!n.digest.equals(body.optString("digest")) || !n.pdfHash.equals(body.optString("documentSha256")))
      throw new Fail(409, "This bulletin has changed. Open it again before signing.");
    String declaration = body.isNull("declaration") ? "" : body.optString("declaration");
    JSONArray ink = body.optJSONArray("ink");
    if (declaration.trim().isEmpty()) throw new Fail(400, "Confirm the declaration before signing.");
    if (ink == null || ink.length() == 0) throw new Fail(400, "Draw your signature.");
    for (int s = 0; s < ink.length(); s++) {
      JSONArray stroke = ink.optJSONArray(s);
      if (stroke == null || stroke.length() == 0) throw new Fail(400, "The signature could not be read.");
      for (int p = 0; p < stroke.length(); p++) {
        JSONArray point = stroke.optJSONArray(p);
        if (point == null || point.length() != 2 || !inRange(point.opt(0)) || !inRange(point.opt(1)))
          throw new Fail(400, "The signature could not be read.");
      }
    }
    Instant now = Instant.now().truncatedTo(ChronoUnit.MILLIS);
    String when = now.atZone(UK).format(DateTimeFormatter.ofPattern("d MMMM uuuu, HH:mm z", Locale.UK));
    copy.signed = Pdfs.sign(n.pdf, ink, "Signed by " + drivers.get(driver).name + ", " + when, declaration);
    copy.signedHash = sha256(copy.signed);
    copy.signedAt = now;
    copy.declaration = declaration;
    if (copy.readAt == null) copy.readAt = now;
    return new JSONObject().put("at", now.toString()).put("signedSha256", copy.signedHash)
        .put("signedDeclaration", declaration);
  }

  private static boolean inRange(Object value) {
    return (value instanceof Integer || value instanceof Long)
        && ((Number) value).longValue() >= 0 && ((Number) value).longValue() <= 1000;
  }
}
