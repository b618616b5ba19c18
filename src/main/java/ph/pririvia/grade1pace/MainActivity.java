/*
 * Hosts one WebView that shows a bundled HTML page and gives it a JavaScript bridge named
 * "Android". Through the bridge the page reads license and update status, starts license
 * activation and refresh, saves JSON backups and exports a filled macro-enabled workbook. Bridge
 * calls that do network or file work run on new named threads. Their results go back to the page
 * as guarded window callbacks run on the UI thread by javascript(), or to the user as toasts.
 * onActivityResult uses the request code to route results from the file picker, the
 * unknown-sources settings screen and the update installer. Files go to a Downloads subfolder,
 * through MediaStore on API 29 and later and by direct file writes under the legacy storage
 * permission below that.
 */
package ph.pririvia.grade1pace;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * Opened by buyLicense only when local export is not already allowed.
   */
  private static final String PURCHASE_URL =
      "https://licenses.example/buy";
  /**
   * These four request codes are distinct, so onActivityResult can tell which screen returned.
   */
  private static final int FILE_REQUEST = 701;
  private static final int STORAGE_REQUEST = 702;
  private static final int UPDATE_INSTALL = 703;
  private static final int UPDATE_PERMISSION = 704;

  /**
   * Lets writeDownloads own stream creation and cleanup while callers supply only the bytes. It
   * may throw any Exception, so a failure reaches writeDownloads, which on API 29+ deletes the
   * half-written entry.
   */
  private interface Writer { void write(OutputStream out) throws Exception; }

  private WebView webView;
  /**
   * The WebView's file-chooser callback, held until the picker returns. It is answered with null
   * if a new chooser opens or the activity is destroyed, so the page is not left waiting.
   */
  private ValueCallback<Uri[]> pendingChooser;
  private PaceLicenseManager licenseManager;
  private PaceUpdateManager updateManager;
  /**
   * Kept in a field so the same instance can be passed to clearListener in onDestroy. On each
   * update change it calls the page's paceUpdateChanged if the page defines it.
   */
  private final PaceUpdateManager.Listener updateListener = () ->
      javascript("window.paceUpdateChanged&&window.paceUpdateChanged()");

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    licenseManager = new PaceLicenseManager(this);
    updateManager = PaceUpdateManager.get(this);
    updateManager.setListener(updateListener);
    webView = new WebView(this);
    setContentView(webView);
    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    // File and content access let the bundled asset page load. The next two settings stop file
    // URLs from reading other files or other origins.
    settings.setAllowFileAccess(true);
    settings.setAllowContentAccess(true);
    settings.setAllowFileAccessFromFileURLs(false);
    settings.setAllowUniversalAccessFromFileURLs(false);
    settings.setSupportZoom(false);
    webView.setWebViewClient(new WebViewClient() {
      // Returning true for any URL outside the bundled assets stops the WebView from navigating
      // there. Such links are simply ignored. Both overloads are overridden so that older and
      // newer API levels behave the same.
      @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return !url.startsWith("file:///android_asset/");
      }
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return !request.getUrl().toString().startsWith("file:///android_asset/");
      }
    });
    webView.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
          FileChooserParams params) {
        // The WebView expects each chooser callback to receive a value, so an earlier unanswered
        // one gets null before it is replaced.
        if (pendingChooser != null) pendingChooser.onReceiveValue(null);
        pendingChooser = callback;
        try {
          Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
          intent.setType("*/*");
          intent.addCategory(Intent.CATEGORY_OPENABLE);
          intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
              "application/vnd.ms-excel",
              "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
              "application/vnd.ms-excel.sheet.macroEnabled.12",
              "application/vnd.ms-excel.sheet.binary.macroEnabled.12",
              "application/octet-stream",
              "application/json",
              "text/plain"
          });
          startActivityForResult(intent, FILE_REQUEST);
          return true;
        } catch (Exception error) {
          // The callback is dropped without being called, and returning false tells the WebView
          // that no chooser was shown.
          pendingChooser = null;
          notifyUser("Cannot choose file: " + error.getMessage());
          return false;
        }
      }
    });
    webView.addJavascriptInterface(new AndroidBridge(), "Android");
    // The legacy storage permission is requested only on API 28 and below. This matches the
    // direct-file branch of writeDownloads, which is taken below API 29.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_REQUEST);
    }
    webView.loadUrl("file:///android_asset/index.html");
    // The startup refresh runs only after an earlier activation, on a worker thread. Refresh
    // errors are swallowed, and the page is told to re-read the status either way.
    if (licenseManager.status().optBoolean("hasPreviousActivation")) {
      new Thread(() -> {
        try { licenseManager.refresh(); } catch (Exception ignored) {}
        licenseChanged("License status checked.");
      }, "pace-license-startup").start();
    }
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == UPDATE_INSTALL) {
      // The installer's result code is passed straight to the update manager, and the remaining
      // branches are skipped.
      updateManager.installationResult(resultCode);
      return;
    }
    if (requestCode == UPDATE_PERMISSION) {
      // This runs on return from the unknown-sources settings screen, where the permission is
      // checked again. Below API 26 there is no per-app install permission, so the install goes
      // ahead.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getPackageManager().canRequestPackageInstalls()) {
        beginUpdateInstall();
      } else {
        updateManager.permissionDenied();
      }
      return;
    }
    // Unknown request codes, and results that arrive when no chooser is waiting, are ignored.
    if (requestCode != FILE_REQUEST || pendingChooser == null) return;
    // Only one picked URI is forwarded. A cancel, a missing intent or a missing data URI gives
    // null, which the WebView treats as a cancelled choice.
    Uri[] result = resultCode == RESULT_OK && data != null && data.getData() != null
        ? new Uri[]{data.getData()} : null;
    pendingChooser.onReceiveValue(result);
    pendingChooser = null;
  }

  @Override public void onBackPressed() {
    // Back first steps through the WebView's history and closes the activity only when there is
    // none.
    if (webView != null && webView.canGoBack()) webView.goBack();
    else super.onBackPressed();
  }

  private void beginUpdateInstall() {
    // On API 26+, without install permission, the update is marked as needing permission and the
    // settings screen opens. Its result re-enters here through onActivityResult. Otherwise
    // prepareInstall delivers an install intent, which is launched on the UI thread. A finishing
    // activity, or a launch that throws, is reported through installLaunchFailed.
    if (!updateManager.canInstall()) return;
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
        updateManager.permissionRequired();
        Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + getPackageName()));
        startActivityForResult(settings, UPDATE_PERMISSION);
        return;
      }
      updateManager.prepareInstall(intent -> runOnUiThread(() -> {
        if (isFinishing() || isDestroyed()) {
          updateManager.installLaunchFailed();
          return;
        }
        try { startActivityForResult(intent, UPDATE_INSTALL); }
        catch (Exception start) { updateManager.installLaunchFailed(); }
      }));
    } catch (Exception error) {
      updateManager.installLaunchFailed();
    }
  }

  private void notifyUser(String message) {
    runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
  }

  /**
   * Callers are mostly worker threads, so the script is posted to the UI thread, where
   * evaluateJavascript must run. The null check covers calls that arrive after onDestroy.
   */
  private void javascript(String script) {
    runOnUiThread(() -> {
      if (webView != null) webView.evaluateJavascript(script, null);
    });
  }

  private void sendProgress(int percent, String message) {
    // JSONObject.quote turns the message into a JavaScript string literal. For example, He said
    // "hi" becomes "He said \"hi\"", so a quote cannot end the literal early.
    javascript("window.setNativeProgress&&window.setNativeProgress(" + percent + ","
        + JSONObject.quote(message) + ")");
  }

  private void exportDone(boolean ok, String message) {
    javascript("window.exportPaceDone&&window.exportPaceDone(" + ok + ","
        + JSONObject.quote(message) + ")");
  }

  private void licenseChanged(String message) {
    javascript("window.paceLicenseChanged&&window.paceLicenseChanged(" + JSONObject.quote(message) + ")");
  }

  /**
   * Each character outside letters, digits, dot, parentheses, underscore, space and hyphen becomes
   * an underscore, then the result is trimmed. For example, "a/b:c.json" becomes "a_b_c.json".
   * Null or blank input uses the fallback, and longer names are cut to 160 characters.
   */
  private String filename(String input, String fallback) {
    String name = input == null ? "" : input;
    name = name.replaceAll("[^a-zA-Z0-9.()_ -]", "_").trim();
    if (name.length() == 0) name = fallback;
    if (name.length() > 160) name = name.substring(0, 160);
    return name;
  }

  /**
   * The name must end in ".json" in any case and the MIME must be exactly "application/json". The
   * data must parse as a JSON object holding a "classes" array, and invalid JSON throws from the
   * JSONObject constructor. The original text is returned as UTF-8 bytes without being
   * re-serialized.
   */
  static byte[] backupBytes(String data, String filename, String mime) throws Exception {
    if (filename == null || !filename.toLowerCase(Locale.ROOT).endsWith(".json")
        || !"application/json".equals(mime)) {
      throw new SecurityException("Only JSON backups may use the generic save bridge.");
    }
    JSONObject model = new JSONObject(data);
    if (model.optJSONArray("classes") == null) {
      throw new IOException("Not a Grade 1 PACE JSON backup.");
    }
    return data.getBytes(StandardCharsets.UTF_8);
  }

  private void writeDownloads(String filename, String mime, Writer writer) throws Exception {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      ContentValues values = new ContentValues();
      values.put(MediaStore.Downloads.DISPLAY_NAME, filename);
      values.put(MediaStore.Downloads.MIME_TYPE, mime);
      values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Grade 1 PACE");
      // IS_PENDING 1 hides the entry from other apps while it is written. It is cleared only after
      // the stream closes, and any failure deletes the entry and rethrows.
      values.put(MediaStore.Downloads.IS_PENDING, 1);
      Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
      if (uri == null) throw new IOException("Could not create file in Downloads.");
      try {
        try (OutputStream out = getContentResolver().openOutputStream(uri)) {
          if (out == null) throw new IOException("Cannot open Downloads file output stream.");
          writer.write(out);
        }
        ContentValues ready = new ContentValues();
        ready.put(MediaStore.Downloads.IS_PENDING, 0);
        getContentResolver().update(uri, ready, null, null);
      } catch (Exception error) {
        getContentResolver().delete(uri, null, null);
        throw error;
      }
    } else {
      // This legacy path relies on the permission requested in onCreate. FileOutputStream
      // truncates, so a file with the same name is overwritten.
      if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
          != PackageManager.PERMISSION_GRANTED) {
        throw new IOException("Please grant storage permission.");
      }
      File directory = new File(
          Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Grade 1 PACE");
      if (!directory.isDirectory() && !directory.mkdirs()) {
        throw new IOException("Cannot create Downloads/Grade 1 PACE.");
      }
      try (OutputStream out = new FileOutputStream(new File(directory, filename))) {
        writer.write(out);
      }
    }
  }

  private void requireExportLicense() throws Exception {
    // Below API 33, a previously activated license is refreshed before the check, and any refresh
    // exception aborts the export. The SecurityException message reaches the page through
    // exportDone.
    if (Build.VERSION.SDK_INT < 33 && licenseManager.status().optBoolean("hasPreviousActivation")) {
      licenseManager.refresh();
    }
    if (!licenseManager.canExportLocally()) {
      throw new SecurityException("Demo Mode: activate a valid Grade 1 PACE license to export.");
    }
  }

  @Override protected void onDestroy() {
    // The listener is detached and any waiting chooser is answered before the WebView is torn
    // down. The interface is removed before destroy() is called.
    if (updateManager != null) updateManager.clearListener(updateListener);
    if (pendingChooser != null) pendingChooser.onReceiveValue(null);
    if (webView != null) {
      webView.removeJavascriptInterface("Android");
      webView.destroy();
      webView = null;
    }
    super.onDestroy();
  }

  /**
   * JavascriptInterface methods are called off the UI thread. Work that touches the UI goes
   * through runOnUiThread, and slow work goes to new threads.
   */
  public final class AndroidBridge {
    @JavascriptInterface public String getNativeCapabilities() {
      return "{\"saveFiles\":true,\"exactXlsmExport\":true,\"licenseActivation\":true}";
    }

    @JavascriptInterface public String getAppVersion() {
      return updateManager.installedVersion();
    }

    @JavascriptInterface public String getUpdateStatus() {
      return updateManager.status().toString();
    }

    @JavascriptInterface public void checkForUpdates() {
      updateManager.check();
    }

    @JavascriptInterface public void downloadUpdate() {
      updateManager.download();
    }

    @JavascriptInterface public void cancelUpdateDownload() {
      updateManager.cancelDownload();
    }

    @JavascriptInterface public void installUpdate() {
      // beginUpdateInstall starts activities, so it is moved to the UI thread.
      runOnUiThread(() -> beginUpdateInstall());
    }

    @JavascriptInterface public String getLicenseStatus() {
      return licenseManager.status().toString();
    }

    /**
     * The result is reported only through paceLicenseChanged, as either a success message or the
     * exception message.
     */
    @JavascriptInterface public void activateLicense(String license, String deviceFingerprint) {
      new Thread(() -> {
        try {
          licenseManager.activate(license, deviceFingerprint);
          licenseChanged("License activated successfully.");
        } catch (Exception error) {
          licenseChanged("Activation failed: " + error.getMessage());
        }
      }, "pace-license-activate").start();
    }

    @JavascriptInterface public void buyLicense() {
      // Does nothing when export is already permitted.
      if (licenseManager.canExportLocally()) return;
      runOnUiThread(() -> {
        try {
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(PURCHASE_URL));
          intent.addCategory(Intent.CATEGORY_BROWSABLE);
          startActivity(intent);
        } catch (Exception error) {
          notifyUser("Cannot open the purchase page. Please try again when a browser is available.");
        }
      });
    }

    @JavascriptInterface public void refreshLicense() {
      new Thread(() -> {
        try {
          licenseManager.refresh();
          licenseChanged("License verified successfully.");
        } catch (Exception error) {
          licenseChanged("License check: " + error.getMessage());
        }
      }, "pace-license-refresh").start();
    }

    @JavascriptInterface public void saveText(String data, String filename, String mime) {
      new Thread(() -> {
        try {
          // The name is cleaned, then the text is checked as a JSON backup. The MIME sent to
          // MediaStore is always "application/json", whatever the caller passed.
          String name = filename(filename, "Grade1_PACE_Backup.json");
          byte[] bytes = backupBytes(data, name, mime);
          writeDownloads(name, "application/json", out -> out.write(bytes));
          notifyUser("Saved to Downloads/Grade 1 PACE/" + name);
        } catch (Exception error) {
          notifyUser("Save failed: " + error.getMessage());
        }
      }, "pace-save-text").start();
    }

    @JavascriptInterface public void saveBase64(String base64, String filename, String mime) {
      new Thread(() -> {
        try {
          // The decoded bytes are read as UTF-8 text and pass the same backup checks as saveText.
          // Malformed Base64 throws from decode and lands in the catch.
          byte[] decoded = Base64.decode(base64, Base64.DEFAULT);
          String name = filename(filename, "Grade1_PACE_file.bin");
          byte[] bytes = backupBytes(new String(decoded, StandardCharsets.UTF_8), name, mime);
          writeDownloads(name, "application/json", out -> out.write(bytes));
          notifyUser("Saved to Downloads/Grade 1 PACE/" + name);
        } catch (Exception error) {
          notifyUser("Save failed: " + error.getMessage());
        }
      }, "pace-save-base64").start();
    }

    @JavascriptInterface public void exportFilledPace(String payload, String filename) {
      new Thread(() -> {
        try {
          requireExportLicense();
          // The license check comes first. The name is then forced to end in ".xlsm": "report"
          // becomes "report.xlsm", while "Report.XLSM" is kept. The exporter's progress is
          // forwarded to the page between the fixed 5 and 100 steps. On failure, exportDone gets
          // false with the exception message, or a fallback text when that message is null.
          String name = filename(filename, "Grade_1_PACE_Filled.xlsm");
          if (!name.toLowerCase(Locale.ROOT).endsWith(".xlsm")) name += ".xlsm";
          sendProgress(5, "Opening the Grade 1 PACE template");
          writeDownloads(name, "application/vnd.ms-excel.sheet.macroEnabled.12",
              out -> ExactPaceExporter.export(MainActivity.this, payload, out,
                  (percent, message) -> sendProgress(percent, message)));
          sendProgress(100, "PACE XLSM export complete.");
          exportDone(true, "Saved to Downloads/Grade 1 PACE/" + name);
          notifyUser("PACE XLSM export complete.");
        } catch (Exception error) {
          exportDone(false, error.getMessage() == null ? "Unknown export error" : error.getMessage());
          notifyUser("PACE export failed: " + error.getMessage());
        }
      }, "pace-exact-xlsm-export").start();
    }
  }
}
