/*
 * Activates and refreshes a per-install license certificate through a remote server, and decides
 * from it whether local export is allowed. The constructor derives a device id from a random
 * install seed kept in private preferences. activate and refresh send that id through the
 * LicenseServer hook, check the returned token with parseClaims, and save it with storeToken.
 * verifiedClaims re-checks the stored token on every status or export query. Below API 33 it also
 * needs a successful activate or refresh in this instance, which is tracked by
 * onlineSessionActive.
 */
package ph.pririvia.grade1pace;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

import org.json.JSONObject;

public final class PaceLicenseManager {
  private static final String API = "https://license-server.example";
  private static final String PREFS = "pace_license_private_v1";
  private static final String PUBLIC_KEY_SPKI =
    "MCowBQYDK2VwAyEA8WAaNHGk8tvh3L5Yg9Jf72jGmk95XoMUhtVKLLWSUY0=";
  /**
   * 90 days in seconds (7,776,000); a certificate whose exp minus iat is larger is rejected.
   */
  private static final long MAX_CERT_SECONDS = 90L * 24L * 60L * 60L;
  private final SharedPreferences prefs;
  private final LicenseServer server;
  private final String deviceId;
  private final String verificationKey;
  private final Clock clock;
  /**
   * Only storeToken sets this flag, and refresh clears it before its network call, so on older
   * devices a failed refresh leaves no verified claims until a later success.
   */
  private volatile boolean onlineSessionActive = false;
  /**
   * The package-private constructor takes these hooks; the public one wires in the HTTP post and
   * the wall clock in whole seconds.
   */
  interface LicenseServer { JSONObject post(String path, JSONObject body) throws Exception; }
  interface Clock { long seconds(); }

  PaceLicenseManager(Context context, LicenseServer server, String key, Clock clock) {
    this.server = server; this.verificationKey = key; this.clock = clock;
    prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    String seed = prefs.getString("installSeed", "");
    // A missing or malformed seed (anything other than 64 lowercase hex characters) is replaced by
    // 32 fresh random bytes, which changes the device id and so invalidates any stored
    // certificate.
    if (!seed.matches("[a-f0-9]{64}")) {
      byte[] b = new byte[32]; new SecureRandom().nextBytes(b); seed = hex(b);
      prefs.edit().putString("installSeed", seed).apply();
    }
    // The result is the 64-character hex SHA-256 of a fixed prefix plus the seed; parseClaims
    // requires it to equal the certificate's device claim.
    deviceId = sha256("Grade1PACE-Android-device-v1:" + seed);
  }
  public PaceLicenseManager(Context context) {
    this(context, PaceLicenseManager::post, PUBLIC_KEY_SPKI, () -> System.currentTimeMillis() / 1000L);
  }

  private static String hex(byte[] b) {
    StringBuilder s = new StringBuilder(b.length * 2);
    // Masking with 0xff turns the signed byte into 0..255, so -1 prints as "ff".
    for (byte x : b) s.append(String.format(Locale.US, "%02x", x & 0xff));
    return s.toString();
  }
  private static String sha256(String value) {
    try { return hex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))); }
    catch (Exception error) { throw new IllegalStateException(error); }
  }
  private static byte[] fromB64Url(String value) {
    return android.util.Base64.decode(value, android.util.Base64.URL_SAFE | android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP);
  }
  private long now() { return clock.seconds(); }

  /**
   * Every failure is thrown as an Exception, and callers treat each one as "no valid license".
   */
  private JSONObject parseClaims(String token) throws Exception {
    if (token == null || token.length() > 8192) throw new Exception("Missing activation certificate.");
    // The token is payload.signature. The limit -1 keeps empty trailing parts, so "a.b.c" gives
    // three parts and is rejected.
    String[] parts = token.split("\\.", -1);
    if (parts.length != 2) throw new Exception("Invalid activation certificate format.");
    byte[] payload = fromB64Url(parts[0]), signature = fromB64Url(parts[1]);
    if (signature.length != 64) throw new Exception("Invalid certificate signature length.");
    // The signature is checked over the raw payload bytes before any JSON parsing.
    if (!PaceCertificateVerifier.verify(verificationKey, payload, signature)) throw new Exception("Invalid license signature.");
    JSONObject claims = new JSONObject(new String(payload, StandardCharsets.UTF_8));
    long issued = claims.optLong("iat", -1), expires = claims.optLong("exp", -1);
    // The issue time may be at most 5 minutes ahead of the clock. For example, iat 1000 with exp
    // 7,777,000 passes, while exp 7,777,001 exceeds the 90-day span and fails.
    if (!"grade1-pace-license-v1".equals(claims.optString("issuer")) ||
        !deviceId.equals(claims.optString("device")) ||
        !claims.optString("sub").matches("P1-[0-9]{5}") ||
        issued <= 0 || expires <= issued || expires - issued > MAX_CERT_SECONDS ||
        issued > now() + 5 * 60 || expires <= now()) {
      throw new Exception("Certificate expired or belongs to another device.");
    }
    return claims;
  }
  private synchronized JSONObject verifiedClaims() {
    // Below API 33, verification is refused without even reading the token unless this instance
    // has an online session.
    if (Build.VERSION.SDK_INT < 33 && !onlineSessionActive) return null;
    try { return parseClaims(prefs.getString("token", "")); } catch (Exception ignored) { return null; }
  }
  public synchronized boolean canExportLocally() { return verifiedClaims() != null; }
  public synchronized JSONObject status() {
    JSONObject out = new JSONObject(); JSONObject claims = verifiedClaims();
    try {
      out.put("active", claims != null);
      out.put("licenseId", claims == null ? "" : claims.optString("sub"));
      out.put("teacherName", claims == null ? "" : prefs.getString("teacherName", ""));
      // The certificate's exp is in seconds; callers receive milliseconds.
      out.put("expiresAt", claims == null ? 0 : claims.optLong("exp") * 1000L);
      out.put("offlineVerification", Build.VERSION.SDK_INT >= 33);
      out.put("hasPreviousActivation", !prefs.getString("token", "").isEmpty());
      out.put("server", API);
    } catch (Exception ignored) {}
    return out;
  }

  private static String read(InputStream input) throws Exception {
    if (input == null) return "";
    try (InputStream in = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[4096]; int n;
      // The size check runs after each chunk, so the read fails once more than 16384 bytes have
      // been buffered.
      while ((n = in.read(buffer)) >= 0) { out.write(buffer, 0, n); if (out.size() > 16384) throw new Exception("Server response too large."); }
      return out.toString("UTF-8");
    }
  }
  private static JSONObject post(String path, JSONObject body) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(API + path).openConnection();
    connection.setRequestMethod("POST");
    connection.setConnectTimeout(8500);
    connection.setReadTimeout(11000);
    connection.setDoOutput(true);
    // Redirects are not followed, so a 3xx response falls into the non-2xx branch and becomes a
    // ServerRejection.
    connection.setInstanceFollowRedirects(false);
    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
    connection.setRequestProperty("Accept", "application/json");
    try {
      try (OutputStream output = connection.getOutputStream()) {
        output.write(body.toString().getBytes(StandardCharsets.UTF_8));
      }
      int status = connection.getResponseCode();
      // Statuses of 400 and above are read from the error stream; if it is null, read returns "".
      String text = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
      if (status < 200 || status >= 300) {
        String message = "License server refused request (HTTP " + status + ")";
        // A JSON body with an "error" field replaces the default message.
        try { message = new JSONObject(text).optString("error", message); } catch (Exception ignored) {}
        throw new ServerRejection(status, message);
      }
      return new JSONObject(text);
    } finally { connection.disconnect(); }
  }
  static final class ServerRejection extends Exception {
    final int status; ServerRejection(int status, String message) { super(message); this.status = status; }
  }
  private synchronized void storeToken(String token, String teacherName) throws Exception {
    // The token is parsed again here, so a certificate that fails validation is never written to
    // preferences.
    JSONObject claims = parseClaims(token);
    prefs.edit().putString("token", token).putString("licenseId", claims.optString("sub"))
      .putString("teacherName", teacherName == null ? "" : teacherName).apply();
    onlineSessionActive = true;
  }
  public void activate(String teacherName, String key) throws Exception {
    String name = teacherName == null ? "" : teacherName.trim().replaceAll("\\s+", " ");
    String license = key == null ? "" : key.trim().toUpperCase(Locale.US);
    if (name.length() < 2 || name.length() > 80 || name.matches("(?s).*[\\x00-\\x1f\\x7f].*")) {
      throw new Exception("Enter a teacher name (2 to 80 characters).");
    }
    if (!license.matches("PACE1-(?:[A-Z2-9]{5}-){4}[A-Z2-9]")) {
      throw new Exception("Enter the PACE1 activation key, not a P1-00001 license ID.");
    }
    JSONObject request = new JSONObject();
    request.put("key", license); request.put("deviceId", deviceId); request.put("teacherName", name);
    JSONObject response = server.post("/v1/activate", request);
    JSONObject claims = parseClaims(response.getString("token"));
    // The server's licenseId must equal the certificate's sub claim, or nothing is stored.
    if (!response.optString("licenseId").equals(claims.optString("sub"))) throw new Exception("Unexpected license ID in server response.");
    synchronized (this) { storeToken(response.getString("token"), response.optString("teacherName", name)); }
  }
  public void refresh() throws Exception {
    // The flag is cleared before any check, so even the "no license" path ends the online session.
    onlineSessionActive = false;
    String token = prefs.getString("token", "");
    if (token.isEmpty()) throw new Exception("No license has been activated.");
    JSONObject request = new JSONObject(); request.put("deviceId", deviceId); request.put("token", token);
    try {
      JSONObject response = server.post("/v1/refresh", request);
      synchronized (this) { storeToken(response.getString("token"), prefs.getString("teacherName", "")); }
    } catch (Exception error) {
      // On a 401/403 rejection, drop the stored certificate and end the online session.
      if (error instanceof ServerRejection) {
        ServerRejection rejected = (ServerRejection) error;
        if (rejected.status == 401 || rejected.status == 403) {
          // Only 401 and 403 delete the stored token. Other failures, such as timeouts, keep it
          // for a later retry, and every error is rethrown.
          synchronized (this) { onlineSessionActive = false; prefs.edit().remove("token").apply(); }
        }
      }
      throw error;
    }
  }
}
