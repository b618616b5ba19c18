/*
 * Tests the update manager against a fetcher lambda. Requests under ENDPOINT get a manifest signed
 * by a fresh Ed25519 publisher key, whose public half the manager receives as its trusted key. Any
 * other URL gets a supplied stream. The manager works on background threads, so each test calls
 * check, download or cancelDownload and then polls status() until the stage settles. Stages
 * covered are unpublished, current, available, downloading, cancelled, error and interrupted. The
 * last test checks that the install intent reaches only a system installer, through a read-only
 * content Uri.
 */
package ph.pririvia.grade1pace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.concurrent.CountDownLatch;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class PaceUpdateManagerTest {
  /**
   * The APK body. Each manifest carries its SHA-256 and byte count, so a different body or length
   * must be caught.
   */
  private static final byte[] APK = "a new build".getBytes(StandardCharsets.UTF_8);
  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * Preferences under a test-only name hold the manager's saved stage and manifest; the restart
   * case writes them by hand.
   */
  private final SharedPreferences prefs = context.getSharedPreferences("pace_updates_test", Context.MODE_PRIVATE);
  /**
   * The manager's working folder. After a failure, download.part and install/update.apk are
   * checked here to be gone.
   */
  private final File directory = new File(context.getCacheDir(), "pace-updates");
  /**
   * A new random key for each test instance; its public half becomes the manager's trusted key
   * through spki.
   */
  private final Ed25519PrivateKeyParameters publisher = new Ed25519PrivateKeyParameters(new SecureRandom());

  /**
   * Builds the key string the manager is given: 12 fixed header bytes followed by the 32-byte raw
   * public key, 44 bytes in all, encoded as Base64 without line breaks.
   */
  private static String spki(Ed25519PrivateKeyParameters key) {
    byte[] header = {48, 42, 48, 5, 6, 3, 43, 101, 112, 3, 33, 0}, spki = new byte[44];
    System.arraycopy(header, 0, spki, 0, 12);
    System.arraycopy(key.generatePublicKey().getEncoded(), 0, spki, 12, 32);
    return Base64.encodeToString(spki, Base64.NO_WRAP);
  }

  /** A manifest for versionCode signed with key, as the publisher signs it. */
  private static JSONObject manifest(Ed25519PrivateKeyParameters key, long versionCode) throws Exception {
    StringBuilder sha = new StringBuilder();
    // b & 255 turns each signed byte into 0 to 255, giving two lower-case hex digits per byte and
    // 64 characters in all.
    for (byte b : MessageDigest.getInstance("SHA-256").digest(APK)) sha.append(String.format("%02x", b & 255));
    // The version name is "1." plus the code, so code 2 shows as 1.2, which the available case
    // checks.
    JSONObject m = new JSONObject().put("packageId", "ph.pririvia.grade1pace").put("version", "1." + versionCode)
        .put("versionCode", versionCode).put("url", "https://update-service.example/grade1pace.apk")
        .put("sha256", sha.toString()).put("bytes", APK.length);
    // The signed message is a fixed tag, then packageId, version, versionCode, url, sha256 and
    // bytes, one per line. Changing any of them after signing, as the url case does, makes the
    // signature fail.
    byte[] message = ("Grade1PACE.android-update.v1\n" + m.getString("packageId") + "\n" + m.getString("version") + "\n"
        + versionCode + "\n" + m.getString("url") + "\n" + sha + "\n" + APK.length).getBytes(StandardCharsets.UTF_8);
    Ed25519Signer signer = new Ed25519Signer();
    signer.init(true, key);
    signer.update(message, 0, message.length);
    // The signature is URL-safe Base64 with no padding and no line breaks.
    return m.put("signature", Base64.encodeToString(signer.generateSignature(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
  }

  /** A manager that answers the manifest request with manifest (404 when null) and the APK request with apk. */
  private PaceUpdateManager manager(JSONObject manifest, int apkLength, InputStream apk) {
    // Any URL starting with ENDPOINT gets the manifest: a 404 with an empty body when manifest is
    // null, else a 200 with length -1. Every other URL gets apkLength and the apk stream. The
    // follow argument is never looked at.
    return new PaceUpdateManager(context, (url, follow) -> url.toString().startsWith(PaceUpdateManager.ENDPOINT)
        ? manifest == null ? new PaceUpdateManager.Reply(404, 0, new ByteArrayInputStream(new byte[0]), null)
          : new PaceUpdateManager.Reply(200, -1, new ByteArrayInputStream(manifest.toString().getBytes(StandardCharsets.UTF_8)), null)
        : new PaceUpdateManager.Reply(200, apkLength, apk, null), spki(publisher), directory, prefs);
  }

  private static JSONObject settled(PaceUpdateManager updates, String stage) throws Exception {
    // Polls up to 500 times at 10 ms, about 5 s, then asserts the stage so that a timeout shows
    // the stage actually reached.
    for (int i = 0; i < 500 && !updates.status().getString("stage").equals(stage); i++) Thread.sleep(10);
    assertEquals(stage, updates.status().getString("stage"));
    return updates.status();
  }

  @Test public void checkTellsWhetherAnUpdateIsPublished() throws Exception {
    PaceUpdateManager none = manager(null, 0, null);
    // A 404 on the manifest request gives the unpublished stage rather than an error.
    none.check();
    settled(none, "unpublished");
    // Code 1 gives current and code 2 gives available, which places the running build's
    // versionCode at 1.
    PaceUpdateManager same = manager(manifest(publisher, 1), 0, null);
    same.check();
    settled(same, "current");
    PaceUpdateManager newer = manager(manifest(publisher, 2), 0, null);
    newer.check();
    JSONObject status = settled(newer, "available");
    assertTrue(status.getBoolean("canDownload"));
    assertEquals("1.2", status.getString("version"));
  }

  @Test public void checkRefusesAManifestNotSignedAsItStands() throws Exception {
    // Signed by a key other than the trusted one.
    PaceUpdateManager forged = manager(manifest(new Ed25519PrivateKeyParameters(new SecureRandom()), 2), 0, null);
    forged.check();
    assertEquals("Update check failed: Invalid Android update manifest signature.", settled(forged, "error").getString("message"));
    // Signed correctly by the trusted key, then the url is changed, so the signed message no
    // longer matches.
    PaceUpdateManager changed = manager(manifest(publisher, 2).put("url", "https://elsewhere.example/x.apk"), 0, null);
    changed.check();
    assertEquals("Update check failed: Invalid Android update manifest signature.", settled(changed, "error").getString("message"));
  }

  @Test public void onlyPlainHttpsUrlsAreFollowed() throws Exception {
    // An explicit default port 443 is accepted. Plain http, another port, user info and a fragment
    // each throw SecurityException.
    assertEquals("update-service.example", PaceUpdateManifest.https("https://update-service.example:443/a.apk").getHost());
    for (String url : new String[]{"http://update-service.example/a.apk", "https://update-service.example:8443/a.apk",
        "https://user@update-service.example/a.apk", "https://update-service.example/a.apk#part"}) {
      try { PaceUpdateManifest.https(url); fail(url); } catch (SecurityException expected) {}
    }
  }

  @Test public void aDownloadThatDoesNotMatchTheManifestIsDiscarded() throws Exception {
    // "a bad build" and "a new build" are both 11 bytes, so the length matches and only the
    // checksum can reject this body.
    byte[] tampered = "a bad build".getBytes(StandardCharsets.UTF_8);
    PaceUpdateManager updates = manager(manifest(publisher, 2), tampered.length, new ByteArrayInputStream(tampered));
    updates.check();
    settled(updates, "available");
    updates.download();
    assertEquals("Update download failed: APK SHA-256 checksum does not match.", settled(updates, "error").getString("message"));
    // Length -1 with a body longer than 11 bytes, so the refusal must come from counting bytes
    // against the signed size while reading.
    PaceUpdateManager longer = manager(manifest(publisher, 2), -1, new ByteArrayInputStream("a new build, longer".getBytes()));
    longer.check();
    settled(longer, "available");
    longer.download();
    assertEquals("Update download failed: APK exceeds the signed byte size.", settled(longer, "error").getString("message"));
    // After the failure nothing is marked ready, and neither the part file nor the install copy is
    // left on disk.
    assertFalse(longer.status().getBoolean("ready"));
    assertFalse(new File(directory, "download.part").exists() || new File(directory, "install/update.apk").exists());
  }

  @Test public void aDownloadCanBeCancelledAndOneCutByARestartIsDropped() throws Exception {
    CountDownLatch closed = new CountDownLatch(1);
    // read blocks until close counts the latch down and then throws, so the download stays in
    // downloading until something closes the stream.
    InputStream stalled = new InputStream() {
      @Override public int read() throws IOException {
        try { closed.await(); } catch (InterruptedException ignored) {}
        throw new IOException("closed");
      }
      @Override public void close() { closed.countDown(); }
    };
    PaceUpdateManager updates = manager(manifest(publisher, 2), APK.length, stalled);
    updates.check();
    settled(updates, "available");
    updates.download();
    settled(updates, "downloading");
    updates.cancelDownload();
    settled(updates, "cancelled");

    // Recreates the state after a process died mid-download: saved stage downloading with its
    // manifest, plus a leftover part file.
    prefs.edit().putString("stage", "downloading").putString("manifest", manifest(publisher, 2).toString()).apply();
    File part = new File(directory, "download.part");
    assertTrue(part.createNewFile());
    // Building a new manager over those preferences and reading its status turns the saved
    // downloading stage into interrupted and removes the part file.
    JSONObject restarted = manager(null, 0, null).status();
    assertEquals("interrupted", restarted.getString("stage"));
    assertFalse(part.exists());
  }

  /** FileProvider keeps each authority's first root for the process, so this is the one test that uses it. */
  @Test public void theApkReachesOnlyTheSystemInstallerAndOnlyForReading() throws Exception {
    // The file sits where the provider serves it from: install/update.apk appears as
    // updates/update.apk in the content Uri checked below.
    File apk = new File(directory, "install/update.apk");
    assertTrue(apk.getParentFile().mkdirs());
    try (FileOutputStream out = new FileOutputStream(apk)) { out.write(APK); }
    ShadowPackageManager packages = shadowOf(context.getPackageManager());
    // The installer component is registered in the package manager as exported, with a filter for
    // ACTION_INSTALL_PACKAGE on the APK MIME type, and with INSTALL_PACKAGES granted.
    ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
    ActivityInfo activity = packages.addActivityIfNotPresent(installer);
    activity.exported = true;
    IntentFilter filter = new IntentFilter(Intent.ACTION_INSTALL_PACKAGE, PaceUpdateManager.MIME);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    packages.addIntentFilterForActivity(installer, filter);
    PackageInfo info = packages.getInternalMutablePackageInfo(installer.getPackageName());
    info.requestedPermissions = new String[]{Manifest.permission.INSTALL_PACKAGES};
    info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
    // Without FLAG_SYSTEM the intent is refused, even though the component matches the filter and
    // holds the permission.
    try { PaceUpdateManager.installerIntent(context, apk); fail("handed to an app that is not the system's"); }
    catch (SecurityException expected) {}
    // Marking the installer as a system app is the only change, and after it the intent is built.
    activity.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
    Intent intent = PaceUpdateManager.installerIntent(context, apk);
    // The intent names the installer component explicitly, so it does not go through general
    // resolution.
    assertEquals(installer, intent.getComponent());
    assertEquals("content://ph.pririvia.grade1pace.updates/updates/update.apk", intent.getDataString());
    // Only a read grant is set. Reading through the Uri works, while opening it in write mode and
    // deleting it both throw SecurityException.
    assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    ContentResolver resolver = context.getContentResolver();
    try (InputStream in = resolver.openInputStream(intent.getData())) { assertEquals(APK.length, in.readAllBytes().length); }
    try { resolver.openFileDescriptor(intent.getData(), "rw"); fail("write mode opened"); } catch (SecurityException expected) {}
    try { resolver.delete(intent.getData(), null, null); fail("deleted"); } catch (SecurityException expected) {}
    // The refused delete left the file in place.
    assertTrue(apk.isFile());
  }
}
