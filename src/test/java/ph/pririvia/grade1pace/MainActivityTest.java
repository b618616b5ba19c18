/*
 * Tests the activity as the page sees it. Each test launches it under Robolectric, finds the
 * WebView and its "Android" interface, and calls bridge methods. It then waits on the main looper
 * for whatever answers: a toast, a started intent or a script evaluated into the page. The tests
 * cover navigation, back handling, saving to Downloads through MediaStore, the licence lock on
 * export, activation input errors, the file chooser and the purchase link.
 */
package ph.pririvia.grade1pace;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private MainActivity activity;
  private WebView web;
  private MainActivity.AndroidBridge bridge;

  /** The bridge works on its own threads and posts back to the main looper, which this runs. */
  private static void await(BooleanSupplier done) throws InterruptedException {
    // Up to 1000 rounds of a 10 ms sleep plus a looper drain, about 10 s in all. The final assert
    // fails with "timed out" if the condition is still false.
    for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue("timed out", done.getAsBoolean());
  }

  @Before public void launch() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The first child of the content view is cast to WebView, so the activity must set the WebView
    // as its whole content.
    web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    bridge = (MainActivity.AndroidBridge) shadowOf(web).getJavascriptInterface("Android");
  }

  /**
   * Null until the activity has evaluated any script.
   */
  private String lastScript() { return shadowOf(web).getLastEvaluatedJavascript(); }

  @Test public void startsOnThePageWithTheBridge() {
    assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
    assertTrue(bridge.getNativeCapabilities().contains("\"exactXlsmExport\":true"));
    assertEquals("Grade 1 PACE", activity.getString(R.string.app_name));
    assertEquals("1.0", bridge.getAppVersion());
  }

  @Test public void staysInTheAssetsAndGoesBackInThePage() {
    // false lets the WebView itself load a URL inside the app's assets. true means the WebView
    // does not load the outside address.
    assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/index.html#x"));
    assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://elsewhere.example/"));
    shadowOf(web).setCanGoBack(true);
    // With history present, back steps back within the page instead of finishing the activity.
    activity.onBackPressed();
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertFalse(activity.isFinishing());
  }

  @Test public void savesABackupToDownloads() throws Exception {
    String json = "{\"school\":{\"school\":\"Pag-asa ES\"},\"classes\":[]}";
    bridge.saveText(json, "Grade1_PACE_Backup.json", "application/json");
    await(() -> ShadowToast.getTextOfLatestToast() != null);
    assertEquals("Saved to Downloads/Grade 1 PACE/Grade1_PACE_Backup.json", ShadowToast.getTextOfLatestToast());
    try (Cursor row = activity.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null, null)) {
      assertTrue(row.moveToFirst());
      // The relative path shows the app's subfolder under Downloads. IS_PENDING 0 shows the entry
      // was released once the write finished.
      assertEquals("Download/Grade 1 PACE", row.getString(row.getColumnIndexOrThrow(MediaStore.Downloads.RELATIVE_PATH)));
      assertEquals(0, row.getInt(row.getColumnIndexOrThrow(MediaStore.Downloads.IS_PENDING)));
      // Column 0 is taken as the row ID and used to build the saved item's content Uri, which is
      // then read back and compared with the JSON.
      Uri saved = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, row.getLong(0));
      try (InputStream in = activity.getContentResolver().openInputStream(saved)) {
        assertEquals(json, new String(in.readAllBytes(), StandardCharsets.UTF_8));
      }
    }
  }

  @Test public void refusesABackupThatIsNotJson() throws Exception {
    // The file name does not end in .json, so the save is refused even though the type and content
    // are JSON.
    bridge.saveText("{\"classes\":[]}", "notes.txt", "application/json");
    await(() -> ShadowToast.getTextOfLatestToast() != null);
    assertEquals("Save failed: Only JSON backups may use the generic save bridge.", ShadowToast.getTextOfLatestToast());
  }

  @Test public void exportIsLockedWithoutALicence() throws Exception {
    // No licence is activated in a fresh launch, so export answers the page with false and the
    // demo message.
    bridge.exportFilledPace("{\"classes\":[{\"id\":\"a\",\"learners\":[]}]}", "Grade 1");
    await(() -> lastScript() != null && lastScript().contains("exportPaceDone"));
    assertEquals("window.exportPaceDone&&window.exportPaceDone(false,"
        + "\"Demo Mode: activate a valid Grade 1 PACE license to export.\")", lastScript());
  }

  @Test public void activationAnswersThePageWithTheTeacherNameFirst() throws Exception {
    // A one-character name fails validation before any server request. The failure still reaches
    // the page as a paceLicenseChanged call, and the status stays inactive.
    bridge.activateLicense("A", "PACE1-ABCDE-FGHJK-LMNPQ-RSTUV-W");
    await(() -> lastScript() != null && lastScript().contains("paceLicenseChanged"));
    assertEquals("window.paceLicenseChanged&&window.paceLicenseChanged("
        + "\"Activation failed: Enter a teacher name (2 to 80 characters).\")", lastScript());
    assertTrue(bridge.getLicenseStatus().contains("\"active\":false"));
  }

  @Test public void handsThePickedBackupToThePage() {
    Uri[][] picked = new Uri[1][];
    // true tells the WebView the activity has taken the request and will invoke the callback
    // later.
    assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, value -> picked[0] = value, null));
    Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, chooser.getAction());
    Uri document = Uri.parse("content://documents/backup.json");
    // The data Uri from the picker result reaches the callback as a one-element array.
    shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(document));
    assertArrayEquals(new Uri[]{document}, picked[0]);
  }

  @Test public void buyOpensThePurchasePageWhileUnlicensed() throws Exception {
    // The purchase page opens outside the app through ACTION_VIEW. It is started from another
    // thread, hence the wait for the started activity.
    bridge.buyLicense();
    await(() -> shadowOf(activity).peekNextStartedActivity() != null);
    Intent browser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals("https://licenses.example/buy", browser.getDataString());
  }

}
