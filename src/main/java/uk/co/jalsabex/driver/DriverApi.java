/*
 * Client for a driver HTTP API rooted at the configured origin plus "/api/driver/v1/". Each
 * endpoint method builds an optional Payload and passes it through send, which renews the bearer
 * token once after a 401 when managed access is on. The final step is request, which opens the
 * connection, sets timeouts and headers, writes the body and reads a size-capped reply. The
 * volatile session, managedAccess flag and update listener are shared across threads, and a
 * DayRead lets another thread cancel an in-flight call by disconnecting it.
 */
package uk.co.jalsabex.driver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DriverApi {
  /**
   * Replaced by useAccess and nulled by clearAccess; send compares object identity against this
   * field to detect that access changed mid-call.
   */
  private volatile AccessSession session;
  /**
   * Stays false until clearAccess or useAccess runs; while false, send passes every token through
   * unchanged with no renewal.
   */
  private volatile boolean managedAccess;
  private volatile Consumer<JSONObject> updateRequired;
  final String origin;

  void onUpdateRequired(Consumer<JSONObject> listener) { updateRequired = listener; }
  DriverApi() { this(BuildConfig.DRIVER_ORIGIN); }
  DriverApi(String origin) { this.origin = origin; }

  /**
   * With the session gone and the flag set, any later call carrying a non-empty token fails with
   * AccessChanged.
   */
  void clearAccess() { managedAccess = true; session = null; }

  void useAccess(String accessToken, RenewAccess renewal) {
    managedAccess = true;
    session = new AccessSession(accessToken, renewal);
  }

  /**
   * Reads alternating key/value arguments, so json("a", 1, "b", 2) gives {"a":1,"b":2}; an odd
   * count overruns the array and a non-String key fails the cast.
   */
  static JSONObject json(Object... values) throws JSONException {
    JSONObject object = new JSONObject();
    for (int index = 0; index < values.length; index += 2) {
      object.put((String) values[index], values[index + 1]);
    }
    return object;
  }

  JSONObject call(String route, String accessToken, JSONObject body) throws Exception {
    return new JSONObject(new String(bytes(route, accessToken, body), StandardCharsets.UTF_8));
  }

  JSONObject putProfile(String accessToken, JSONObject body) throws Exception {
    Payload payload = new Payload(
        "application/json",
        body.toString().getBytes(StandardCharsets.UTF_8),
        null,
        null,
        "PUT");
    // Uses the five-argument Payload to send PUT; the four-argument form elsewhere defaults to
    // POST.
    return new JSONObject(new String(send("profile", accessToken, payload), StandardCharsets.UTF_8));
  }

  void registerPush(PhoneState.PushWork identity, String firebaseToken, BooleanSupplier current) throws Exception {
    JSONObject body = json("device", identity.device(), "key", identity.key(), "token", firebaseToken);
    // Passes a null bearer token, so send goes straight to request without renewal; the DayRead
    // built from current stops the call before the body is written if it no longer holds.
    Response response = send(
        "registration",
        null,
        new Payload("application/json", body.toString().getBytes(StandardCharsets.UTF_8), null, null),
        new DayRead(current));
    // Only a Boolean true under "ok" counts; a missing key or the string "true" throws.
    if (!Boolean.TRUE.equals(new JSONObject(new String(response.bytes(), StandardCharsets.UTF_8)).opt("ok"))) {
      throw new IOException("The phone notification registration was not confirmed.");
    }
  }

  void gpsFixes(PhoneState.GpsGrant identity, JSONArray points, DayRead read) throws Exception {
    // Calls request directly with its own DriverGPS Authorization header, which request prefers
    // over any bearer token, so session renewal never applies here.
    byte[] bytes = request(
        "gps/fixes",
        null,
        new Payload("application/json", json("points", points).toString().getBytes(StandardCharsets.UTF_8), null, null),
        read,
        "DriverGPS " + identity.device() + "." + identity.key()).bytes();
    if (!Boolean.TRUE.equals(new JSONObject(new String(bytes, StandardCharsets.UTF_8)).opt("ok"))) {
      throw new IOException("Location delivery was not confirmed.");
    }
  }

  JSONObject day(String selectedDate, String accessToken, boolean preview, DayRead read) throws Exception {
    // The "shifts/day?" prefix is also what request uses to give this call the long read timeout.
    String route = "shifts/day?date=" + selectedDate + (preview ? "&preview=1" : "");
    return new JSONObject(new String(send(route, accessToken, null, read).bytes(), StandardCharsets.UTF_8))
        .getJSONObject("day");
  }

  JSONObject month(String selectedMonth, String accessToken, DayRead read) throws Exception {
    return new JSONObject(new String(send("shifts?month=" + selectedMonth, accessToken, null, read).bytes(), StandardCharsets.UTF_8));
  }

  JSONObject extraShifts(String accessToken, DayRead read) throws Exception {
    return new JSONObject(new String(send("extra-shifts", accessToken, null, read).bytes(), StandardCharsets.UTF_8));
  }

  void respondToExtraShift(String id, boolean accept, String accessToken, BooleanSupplier current) throws Exception {
    // Parsing and printing the UUID again accepts only the lowercase canonical form: an uppercase
    // id parses but prints lowercase and is rejected, and malformed text throws from fromString.
    if (!UUID.fromString(id).toString().equals(id)) throw new IOException("Invalid extra shift.");
    String route = "extra-shifts/" + id + (accept ? "/accept" : "/ignore");
    // A "{}" body makes the request a POST; without a payload it would be sent as a plain GET.
    Payload empty = new Payload("application/json", "{}".getBytes(StandardCharsets.UTF_8), null, null);
    JSONObject result = new JSONObject(new String(send(route, accessToken, empty, new DayRead(current)).bytes(), StandardCharsets.UTF_8));
    if (!Boolean.TRUE.equals(result.opt("ok"))) throw new IOException("The shift response could not be confirmed.");
  }

  BulletinDocument bulletin(String id, boolean signed, String name, String token, DayRead read) throws Exception {
    // Accepts any 36 characters of lowercase hex digits and hyphens, without checking where the
    // hyphens fall.
    if (!id.matches("[a-f0-9-]{36}")) throw new IOException("Invalid bulletin.");
    // Both suffixes match request's bulletin test, which sets a PDF Accept header, the long
    // timeout and the document size limit.
    Response response = send("notices/" + id + (signed ? "/signed" : "/document"), token, null, read);
    // Parameters after the first semicolon are dropped, so "application/pdf; charset=binary" still
    // passes.
    if (response.type() == null || !"application/pdf".equalsIgnoreCase(response.type().split(";", 2)[0].trim())) {
      throw new IOException("DispatchHub did not return a bulletin PDF.");
    }
    // The hash comes from the X-Document-SHA256 header and is null when the server omits it.
    return BulletinDocument.checked(response.bytes(), response.hash(), name);
  }

  byte[] bytes(String route, String accessToken, JSONObject body) throws Exception {
    // A null body means no payload, so request never sets a method and the connection keeps its
    // default GET.
    return send(route, accessToken, body == null ? null
        : new Payload("application/json", body.toString().getBytes(StandardCharsets.UTF_8), null, null));
  }

  JSONObject upload(String route, String accessToken, JSONObject entry, AttendanceFile file) throws Exception {
    String boundary = "FleetDriver" + UUID.randomUUID().toString().replace("-", "");
    // The prefix holds the whole entry part plus the file part's headers; the file bytes travel in
    // a separate Payload slot and the closing delimiter in the last slot, so the file is never
    // copied into a combined array.
    String prefix = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"entry\"\r\n"
        + "Content-Type: text/plain; charset=UTF-8\r\n\r\n" + entry + "\r\n" + "--" + boundary
        + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + file.name + "\"\r\n"
        + "Content-Type: " + file.mime + "\r\n\r\n";
    Payload payload = new Payload("multipart/form-data; boundary=" + boundary,
        prefix.getBytes(StandardCharsets.UTF_8), file.bytes,
        ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
    return new JSONObject(new String(send(route, accessToken, payload), StandardCharsets.UTF_8));
  }

  private byte[] send(String route, String accessToken, Payload payload) throws Exception {
    return send(route, accessToken, payload, null).bytes();
  }

  private Response send(String route, String accessToken, Payload payload, DayRead read) throws Exception {
    // Unmanaged mode, or a call with no token, goes to the server as is.
    if (!managedAccess || accessToken == null || accessToken.isEmpty()) {
      return request(route, accessToken, payload, read);
    }
    AccessSession current = session;
    // The caller's token must be the one the current session began with; otherwise the signed-in
    // driver changed after the caller read it.
    if (current == null || !current.initial.equals(accessToken)) throw new AccessChanged();
    // Remembers the exact token sent so the renewal step can tell whether another thread has
    // already replaced it.
    String used = current.current;
    try {
      return request(route, used, payload, read);
    } catch (Failure failure) {
      // Only 401 triggers renewal; every other failure propagates unchanged.
      if (failure.status != 401) throw failure;
      // Renew once per rejected token; a concurrent caller may already have renewed it.
      String replacement;
      synchronized (current) {
        if (read != null && read.cancelled()) throw new InterruptedIOException("Day selection changed.");
        if (current != session) throw new AccessChanged();
        // Renews only if nobody else has: if threads A and B both send T1 and get 401, A renews to
        // T2, and B then sees T2 and reuses it without a second renew call.
        if (current.current.equals(used)) current.current = current.renewal.renew();
        // Checked again because renew() can run long enough for the session to be swapped or
        // cleared.
        if (current != session) throw new AccessChanged();
        replacement = current.current;
      }
      // A second 401 here is thrown as a Failure; there is no further renewal.
      return request(route, replacement, payload, read);
    }
  }

  private Response request(String route, String accessToken, Payload payload, DayRead read) throws Exception { return request(route, accessToken, payload, read, null); }

  private Response request(String route, String accessToken, Payload payload, DayRead read, String authorization) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(origin + "/api/driver/v1/" + route).openConnection();
    try {
      // attach throws before any network activity when the read is already cancelled; the finally
      // block still detaches and disconnects.
      if (read != null) read.attach(connection);
      boolean bulletin = route.startsWith("notices/") && (route.endsWith("/document") || route.endsWith("/signed"));
      // Redirects are not followed, so any 3xx reply falls into the non-2xx branch and becomes a
      // Failure.
      connection.setInstanceFollowRedirects(false);
      connection.setRequestProperty("X-Driver-App-Version", Integer.toString(BuildConfig.VERSION_CODE));
      connection.setUseCaches(false);
      connection.setConnectTimeout(9000);
      boolean longRead = route.startsWith("shifts/day?") || route.equals("shifts/attendance") || route.equals("shifts/documents") || bulletin
          || payload != null && route.startsWith("notices/") && route.endsWith("/sign");
      // Day, attendance, document, bulletin and signing calls get 150 seconds to read; all others
      // get 25 seconds.
      connection.setReadTimeout(longRead ? 150000 : 25000);
      connection.setRequestProperty("Accept", route.endsWith("/pdf") || bulletin ? "application/pdf" : "application/json");
      if (authorization != null) connection.setRequestProperty("Authorization", authorization);
      else if (accessToken != null && !accessToken.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + accessToken);
      if (payload != null) {
        connection.setRequestMethod(payload.method());
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", payload.type());
        // The declared length covers the last slot only when a file is present, matching what is
        // written below.
        connection.setFixedLengthStreamingMode(
            payload.first().length + (payload.file() == null ? 0 : payload.file().length + payload.last().length));
        try (OutputStream out = connection.getOutputStream()) {
          // Checked after the output stream opens but before any body bytes go out, so a
          // cancellation that arrives during connect stops the upload.
          if (read != null) read.requireActive();
          out.write(payload.first());
          if (payload.file() != null) {
            out.write(payload.file());
            out.write(payload.last());
          }
        }
      }
      int code = connection.getResponseCode();
      if (code < 200 || code >= 300) {
        String message = "DispatchHub request failed (" + code + ").";
        // The error body is read up to 8192 bytes; any read or parse failure is swallowed and the
        // generic status message is kept.
        try (InputStream error = connection.getErrorStream()) {
          if (error != null) {
            JSONObject body = new JSONObject(new String(read(error, 8192), StandardCharsets.UTF_8));
            Consumer<JSONObject> updater = updateRequired;
            // Only a 426 reply carrying an "update" object reaches the listener, and only if one
            // is registered.
            if (code == 426 && updater != null && body.optJSONObject("update") != null) updater.accept(body.getJSONObject("update"));
            // Prefers "message", then "error", then the generic text.
            message = body.optString("message", body.optString("error", message));
          }
        } catch (Exception ignored) {}
        throw new Failure(code, message);
      }
      // The general cap of 27,262,976 bytes is 26 × 1,048,576, i.e. 26 MiB.
      int limit = bulletin ? BulletinDocument.MAX_BYTES : 27_262_976;
      try (InputStream input = connection.getInputStream()) {
        long length = connection.getContentLengthLong();
        // An unknown length is -1 and passes this check, leaving the streaming limit below to
        // enforce the cap.
        if (length > limit) throw new IOException("The file exceeds the size limit.");
        byte[] bytes;
        // With a known, unencoded length the bulletin is read into an exact-size array; readFully
        // throws if the body is short, and a trailing byte means it was longer than declared.
        if (bulletin && length >= 0 && (connection.getContentEncoding() == null || "identity".equalsIgnoreCase(connection.getContentEncoding()))) {
          bytes = new byte[(int) length];
          new DataInputStream(input).readFully(bytes);
          if (input.read() != -1) throw new IOException("The bulletin PDF length did not match the response.");
        } else {
          bytes = read(input, limit);
        }
        return new Response(bytes, connection.getHeaderField("X-Document-SHA256"),
            connection.getContentType());
      }
    } finally {
      // Detaching first keeps a concurrent cancel from disconnecting a connection that has already
      // finished.
      if (read != null) read.detach(connection);
      connection.disconnect();
    }
  }

  /**
   * Checks the limit before each append, so with a limit of 8192 a single 16384-byte read of 9000
   * bytes fails at once rather than after buffering.
   */
  static byte[] read(InputStream input, int limit) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[16384];
    int count;
    while ((count = input.read(buffer)) != -1) {
      if (output.size() + count > limit) throw new IOException("The file exceeds the size limit.");
      output.write(buffer, 0, count);
    }
    return output.toByteArray();
  }

  /**
   * Two lowercase digits per byte, high nibble first: 0x0a gives "0a" and -1 masks to 255 and
   * gives "ff".
   */
  static String hex(byte[] bytes) {
    char[] digits = "0123456789abcdef".toCharArray();
    char[] result = new char[bytes.length * 2];
    for (int index = 0; index < bytes.length; index++) {
      int value = bytes[index] & 255;
      result[index * 2] = digits[value >>> 4];
      result[index * 2 + 1] = digits[value & 15];
    }
    return new String(result);
  }

  /**
   * Carries the HTTP status so send can tell a 401 from other failures.
   */
  static class Failure extends IOException {
    final int status;
    Failure(int status, String message) { super(message); this.status = status; }
  }

  static final class RegistrationRejected extends Failure {
    final String driver;
    final String device;

    RegistrationRejected(String driver, String device) {
      super(401, "This phone\u2019s sign-in has ended. Sign in again.");
      this.driver = driver;
      this.device = device;
    }
  }

  /**
   * Given status 409, so it is never mistaken for a renewable 401.
   */
  static final class AccessChanged extends Failure { AccessChanged() { super(409, "Driver changed."); } }
  interface RenewAccess { String renew() throws Exception; }
  /**
   * Ties one request to a liveness check and a cancel flag; attach, detach and cancel share the
   * object's lock.
   */
  static final class DayRead {
    private final BooleanSupplier current;
    private volatile boolean cancelled;
    private HttpURLConnection active;
    DayRead() { this(null); }
    DayRead(BooleanSupplier current) { this.current = current; }
    /**
     * Fails if cancelled or if the optional supplier reports the request is no longer current.
     */
    void requireActive() throws InterruptedIOException { if (cancelled || (current != null && !current.getAsBoolean())) throw new InterruptedIOException("The request is no longer active."); }
    synchronized void attach(HttpURLConnection connection) throws InterruptedIOException { requireActive(); active = connection; }
    synchronized void detach(HttpURLConnection connection) { if (active == connection) active = null; }
    /**
     * Because the flag is set under the same lock attach uses, either the active connection is
     * disconnected here or a later attach throws; the disconnect runs on the given executor
     * instead of the calling thread.
     */
    synchronized void cancel(Executor background) {
      cancelled = true;
      HttpURLConnection connection = active;
      if (connection != null) background.execute(connection::disconnect);
    }
    boolean cancelled() { return cancelled; }
  }
  /**
   * The first slot is always written; the file and last slots are written only together and only
   * when a file is present.
   */
  private record Payload(String type, byte[] first, byte[] file, byte[] last, String method) {
    Payload(String type, byte[] first, byte[] file, byte[] last) { this(type, first, file, last, "POST"); }
  }
  private record Response(byte[] bytes, String hash, String type) {}
  /**
   * initial never changes and identifies the sign-in; current is only reassigned inside send's
   * lock on this object.
   */
  private static final class AccessSession {
    final String initial; final RenewAccess renewal; volatile String current;
    AccessSession(String accessToken, RenewAccess renewal) { initial = accessToken; current = accessToken; this.renewal = renewal; }
  }
}
