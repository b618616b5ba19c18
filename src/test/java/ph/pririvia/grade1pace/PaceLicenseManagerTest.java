package ph.pririvia.grade1pace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PaceLicenseManagerTest {
  private static final String KEY = "PACE1-ABCDE-FGHJK-LMNPQ-RSTUV-W";
  private final Context context = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = context.getSharedPreferences("pace_license_private_v1", Context.MODE_PRIVATE);
  private final List<String> requests = new ArrayList<>();

  /** A manager whose server records each request and answers with the given reply or failure. */
  private PaceLicenseManager manager(Object reply) {
    return new PaceLicenseManager(context, (path, body) -> {
      requests.add(path + " " + body);
      if (reply instanceof Exception) throw (Exception) reply;
      return (JSONObject) reply;
    }, PaceUpdateManifest.TRUSTED_KEY, () -> 1_800_000_000L);
  }

  private static void assertFails(String message, ThrowingRunnable action) {
    try { action.run(); fail("no failure: " + message); } catch (Exception error) { assertEquals(message, error.getMessage()); }
  }
  interface ThrowingRunnable { void run() throws Exception; }

  @Test public void checksTheActivationInputBeforeAskingTheServer() throws Exception {
    PaceLicenseManager licence = manager(new IOException("offline"));
    assertFails("Enter a teacher name (2 to 80 characters).", () -> licence.activate("A", KEY));
    assertFails("Enter a teacher name (2 to 80 characters).", () -> licence.activate("Ana\u0007Cruz", KEY));
    assertFails("Enter the PACE1 activation key, not a P1-00001 license ID.", () -> licence.activate("Ana Cruz", "P1-00001"));
    assertFails("Enter the PACE1 activation key, not a P1-00001 license ID.", () -> licence.activate("Ana Cruz", "PACE1-ABCDE-FGHJK-LMNPQ-RSTU1-W"));
    assertTrue(requests.isEmpty());
    assertFails("offline", () -> licence.activate("  Ana   Cruz ", " " + KEY.toLowerCase() + " "));
    JSONObject sent = new JSONObject(requests.get(0).substring("/v1/activate ".length()));
    assertEquals(KEY, sent.getString("key"));
    assertEquals("Ana Cruz", sent.getString("teacherName"));
    assertTrue(sent.getString("deviceId").matches("[a-f0-9]{64}"));
  }

  @Test public void aRefusalReachesTheCallerAndStoresNothing() {
    PaceLicenseManager licence = manager(new PaceLicenseManager.ServerRejection(403, "This licence is refused."));
    assertFails("This licence is refused.", () -> licence.activate("Ana Cruz", KEY));
    assertFalse(licence.status().optBoolean("hasPreviousActivation"));
    assertFails("No license has been activated.", licence::refresh);
  }

  @Test public void aTokenSignedByAnotherKeyIsRefused() throws Exception {
    Ed25519PrivateKeyParameters other = new Ed25519PrivateKeyParameters(new SecureRandom());
    byte[] claims = new JSONObject().put("issuer", "grade1-pace-license-v1").put("sub", "P1-00001")
        .put("iat", 1_799_990_000L).put("exp", 1_800_100_000L).toString().getBytes(StandardCharsets.UTF_8);
    Ed25519Signer signer = new Ed25519Signer();
    signer.init(true, other);
    signer.update(claims, 0, claims.length);
    int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
    String token = Base64.encodeToString(claims, flags) + "." + Base64.encodeToString(signer.generateSignature(), flags);
    PaceLicenseManager licence = manager(new JSONObject().put("token", token).put("licenseId", "P1-00001"));
    assertFails("Invalid license signature.", () -> licence.activate("Ana Cruz", KEY));
    assertFalse(licence.status().optBoolean("active"));
    assertFalse(licence.canExportLocally());
    assertFalse(licence.status().optBoolean("hasPreviousActivation"));
  }

  @Test public void refreshDropsTheTokenOnlyWhenTheServerRejectsIt() {
    prefs.edit().putString("token", "stored.certificate").apply();
    assertFails("Server busy", manager(new PaceLicenseManager.ServerRejection(503, "Server busy"))::refresh);
    assertFails("offline", manager(new IOException("offline"))::refresh);
    assertEquals("stored.certificate", prefs.getString("token", ""));
    assertTrue(requests.get(0).contains("\"token\":\"stored.certificate\""));
    assertFails("Licence revoked", manager(new PaceLicenseManager.ServerRejection(401, "Licence revoked"))::refresh);
    assertFalse(prefs.contains("token"));
  }
}
