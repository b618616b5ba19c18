/*
 * Keeps this app up to date from a remote update service. It fetches a signed manifest over HTTPS,
 * downloads the APK it names into the cache on one background thread and checks the file's size,
 * SHA-256, package ID, version and signing certificates against the installed app. It then hands
 * the file to a system package installer. All state (stage, message, progress, busy and ready
 * flags, candidate manifest) lives in one process-wide instance, is guarded by its monitor, is
 * saved to SharedPreferences and is published through status() and a listener. The expected order
 * is check, download, prepareInstall (which calls installLaunched), then installationResult or
 * installLaunchFailed; restore() rebuilds this state after a process restart.
 */
package ph.pririvia.grade1pace;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * One instance per process, obtained through get; mutable fields are read and written under its
 * monitor, except the volatile cancelled and transfer, which the worker and cancelDownload touch
 * without it.
 */
final class PaceUpdateManager {
    interface Listener { void changed(); }
    interface InstallReady { void ready(Intent installer); }
    /**
     * The manifest request passes followRedirects false and the APK request passes true; the
     * second constructor accepts any implementation in place of HttpsTransport.
     */
    interface Transport { Reply open(URL url, boolean followRedirects) throws Exception; }
    /**
     * fail shows the message of this type and of SecurityException to the user; every other
     * exception is replaced by a generic network or storage text.
     */
    static final class UpdateException extends IOException { UpdateException(String message) { super(message); } }

    static final String MIME = "application/vnd.android.package-archive";
    /**
     * The package name is appended directly as the query value.
     */
    static final String ENDPOINT = "https://update-service.example/v1/update/android?packageId=";

    /**
     * length comes from getContentLength, so it is -1 when the server sends no length. close
     * swallows a failing body close so cleanup still runs, and closing from another thread is how
     * cancelDownload breaks a blocked read.
     */
    static final class Reply implements Closeable { final int code; final long length; final InputStream body; final Runnable cleanup;
        Reply(int code, long length, InputStream body, Runnable cleanup) { this.code = code; this.length = length; this.body = body; this.cleanup = cleanup; }
        @Override public void close() { try { body.close(); } catch (Exception ignored) {} if (cleanup != null) cleanup.run(); }
    }

    private static PaceUpdateManager instance;
    /**
     * Created lazily under the class lock; the constructor keeps only the application context, so
     * passing an Activity does not retain it.
     */
    static synchronized PaceUpdateManager get(Context context) { if (instance == null) instance = new PaceUpdateManager(context); return instance; }

    private final Context context; private final Transport transport; private final String trustedKey; private final File directory;
    /**
     * part receives bytes while downloading; only after verification is it renamed to apk, the
     * only file ever given to the installer.
     */
    private final SharedPreferences prefs; private final File part; private final File apk;
    /**
     * A single worker thread, so check, download and prepareInstall tasks run one after another,
     * never in parallel.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> new Thread(task, "pace-update"));
    /**
     * Stages used here are idle, checking, available, current, unpublished, downloading,
     * verifying, ready, permission, installing, installed, interrupted, cancelled and error;
     * "installing" blocks every new task in start.
     */
    private Listener listener; private PaceUpdateManifest candidate; private String stage = "idle", message = "Check for an Android update.";
    private int percent = 0; private long received = 0L; private boolean busy = false, ready = false; private volatile boolean cancelled = false;
    /**
     * Set to the live download reply so cancelDownload can close it from the UI thread.
     */
    private volatile Reply transfer;

    /**
     * Production wiring: real HTTPS transport, the manifest class's trusted key, a cache
     * subdirectory and private preferences.
     */
    private PaceUpdateManager(Context application) { this(application, new HttpsTransport(), PaceUpdateManifest.TRUSTED_KEY, new File(application.getCacheDir(), "pace-updates"), application.getSharedPreferences("pace_updates_private_v1", Context.MODE_PRIVATE)); }
    PaceUpdateManager(Context application, Transport transport, String trustedKey, File directory, SharedPreferences preferences) {
        // restore runs last, so status() already reflects saved state on first use.
        this.context = application.getApplicationContext(); this.transport = transport; this.trustedKey = trustedKey; this.directory = directory; this.prefs = preferences; this.part = new File(directory, "download.part"); this.apk = new File(directory, "install/update.apk"); restore();
    }

    /**
     * From Android P the long version code is used, which can differ from the int versionCode
     * field.
     */
    static long versionCode(PackageInfo info) { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode; }
    PackageInfo installed() throws Exception { return context.getPackageManager().getPackageInfo(context.getPackageName(), 0); }
    String installedVersion() { try { return installed().versionName; } catch (Exception ignored) { return "Unknown"; } }

    synchronized void setListener(Listener value) { listener = value; }
    synchronized void clearListener(Listener value) { if (listener == value) listener = null; }
    /**
     * The listener is read under the lock but invoked on the calling thread, which is the
     * pace-update worker for progress and background transitions.
     */
    private void signal() { Listener value; synchronized (this) { value = listener; } if (value != null) value.changed(); }
    /**
     * If installed() throws, the catch only logs, so the returned object holds whatever keys were
     * put before the failure. Example: busy false, ready false, stage "available", candidate code
     * 12, installed 11 gives canCheck true, canDownload true, canInstall false.
     */
    synchronized JSONObject status() { JSONObject result = new JSONObject(); try {
        result.put("stage", stage).put("message", message).put("progress", percent).put("received", received).put("busy", busy).put("ready", ready)
            .put("currentVersion", installedVersion()).put("currentVersionCode", versionCode(installed())).put("canCheck", !busy && !"installing".equals(stage))
            .put("canDownload", !busy && !ready && candidate != null && candidate.versionCode > versionCode(installed()) && !"installing".equals(stage)).put("canInstall", !busy && ready && !"installing".equals(stage));
        if (candidate != null) result.put("version", candidate.version).put("versionCode", candidate.versionCode).put("bytes", candidate.bytes);
    } catch (Exception error) { Log.w("PaceUpdate", "Cannot read installed version", error); } return result; }

    /**
     * The raw signed manifest is saved so restore can re-verify it; an empty string means no
     * candidate. apply writes asynchronously.
     */
    private synchronized void persist() { prefs.edit().putString("manifest", candidate == null ? "" : candidate.raw).putString("stage", stage).putString("message", message).apply(); }
    /**
     * Every user-visible change goes through here, so the saved copy and the listener always see
     * the new stage and message together.
     */
    private synchronized void transition(String nextStage, String text) { stage = nextStage; message = text; persist(); signal(); }
    // Rebuilds state after a restart, finishing a pending install or discarding interrupted work.
    private void restore() { try {
        // installTarget is written by installLaunched before the installer opens; 0 means no
        // installation is pending.
        long current = versionCode(installed()); long target = prefs.getLong("installTarget", 0L);
        // The install finished while the process was gone. Example: target 12 and installed 12
        // gives "installed", and both files and the pending keys are removed.
        if (target > 0L && current >= target) { stage = "installed"; message = "Update installed successfully. Version " + installedVersion() + "."; prefs.edit().remove("installTarget").remove("manifest").putString("stage", stage).putString("message", message).apply(); apk.delete(); part.delete(); return; }
        // The cached manifest is verified again with the trusted key; any failure jumps to the
        // catch, which resets to idle.
        String raw = prefs.getString("manifest", ""); if (!raw.isEmpty()) candidate = PaceUpdateManifest.verify(new JSONObject(raw), context.getPackageName(), trustedKey);
        // A candidate no newer than the installed app is dropped along with its APK.
        if (candidate != null && candidate.versionCode <= current) { candidate = null; apk.delete(); }
        // Only the exact signed size is checked here; the full hash and certificate check waits
        // for prepareInstall.
        ready = candidate != null && apk.isFile() && apk.length() == candidate.bytes;
        String persisted = prefs.getString("stage", "idle");
        // A saved transfer stage means the process died mid-download; downloads never resume, so
        // both files are discarded.
        if ("downloading".equals(persisted) || "verifying".equals(persisted)) { part.delete(); apk.delete(); ready = false; stage = "interrupted"; message = "Download interrupted. Please try again."; }
        else if ("checking".equals(persisted)) { stage = "idle"; message = "Update check interrupted. Tap Check for Updates to retry."; }
        else if (target > 0L || "installing".equals(persisted)) { stage = ready ? "ready" : "interrupted"; message = "Installation was not completed. Tap Install to try again."; }
        else { stage = ready ? "ready" : (candidate != null ? "available" : prefs.getString("stage", "idle")); message = ready ? "Verified update is ready to install." : prefs.getString("message", "Check for an Android update."); }
    } catch (Exception error) { candidate = null; ready = false; stage = "idle"; message = "Check for an Android update."; Log.w("PaceUpdate", "Discarding invalid cached update metadata", error); } }

    /**
     * Gate for every background task: returns false while busy or installing, so repeated taps
     * start nothing, and resets the cancel flag and progress.
     */
    private synchronized boolean start(String nextStage, String text) { if (busy || "installing".equals(stage)) return false; busy = true; cancelled = false; percent = 0; received = 0L; transition(nextStage, text); return true; }
    /**
     * Example: prefix "Update check failed" with UpdateException "Update server returned HTTP
     * 500." gives "Update check failed: Update server returned HTTP 500."
     */
    private void fail(String prefix, Exception error) { Log.w("PaceUpdate", prefix, error); synchronized (this) { busy = false; transition("error", prefix + ": " + ((error instanceof SecurityException || error instanceof UpdateException) ? error.getMessage() : "Network or storage error. Please try again.")); } }

    void check() { if (!start("checking", "Checking for Android updates…")) return; executor.execute(() -> {
        // The old candidate and any cached APK are cleared before the request, so a failed check
        // leaves nothing installable.
        synchronized (this) { candidate = null; ready = false; apk.delete(); persist(); }
        // No redirects are followed, so any 3xx reply fails the 200 test below.
        try (Reply reply = transport.open(new URL(ENDPOINT + context.getPackageName()), false)) {
            // A 404 means nothing is published and is reported as its own stage, not an error.
            if (reply.code == 404) { synchronized (this) { busy = false; transition("unpublished", "No Android update published yet."); } return; }
            if (reply.code != 200) throw new UpdateException("Update server returned HTTP " + reply.code + ".");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(); byte[] buffer = new byte[2048]; int count;
            // Reads in 2 KB chunks and aborts once the total passes 16 KiB: 16384 bytes are
            // accepted, 16385 are rejected before any parsing.
            while ((count = reply.body.read(buffer)) != -1) { bytes.write(buffer, 0, count); if (bytes.size() > 16 * 1024) throw new UpdateException("Update manifest is too large."); }
            // Decoded as UTF-8 JSON and passed to PaceUpdateManifest.verify with this package name
            // and key; anything it throws ends in fail.
            PaceUpdateManifest loaded = PaceUpdateManifest.verify(new JSONObject(bytes.toString("UTF-8")), context.getPackageName(), trustedKey);
            // Only a strictly higher versionCode becomes the candidate; an equal or lower one
            // reports "current".
            synchronized (this) { busy = false; if (loaded.versionCode <= versionCode(installed())) { candidate = null; transition("current", "Already up to date."); } else { candidate = loaded; transition("available", "Version " + loaded.version + " is available."); } }
        } catch (Exception error) { fail("Update check failed", error); }
    }); }

    /**
     * Has effect only while downloading or verifying. The flag is set under the lock and the reply
     * is closed outside it, so a blocked read fails and the worker's catch reports "cancelled"
     * instead of an error.
     */
    void cancelDownload() { Reply active; synchronized (this) { if (!"downloading".equals(stage) && !"verifying".equals(stage)) return; cancelled = true; active = transfer; } if (active != null) active.close(); }
    /**
     * Checkpoint called between steps so a cancel is honoured even when no read is blocked.
     */
    private void cancellation() throws UpdateException { if (cancelled) throw new UpdateException("Download cancelled."); }
    /**
     * The candidate is copied under the lock, so a later change to the field cannot alter the
     * manifest this download checks against.
     */
    void download() { PaceUpdateManifest wanted; synchronized (this) { wanted = candidate; if (wanted == null || ready || !start("downloading", "Downloading update…")) return; } executor.execute(() -> {
        // Any leftover partial file is deleted; downloads always restart from zero.
        try { if (!directory.isDirectory() && !directory.mkdirs()) throw new UpdateException("Cannot prepare update storage."); part.delete();
            // transfer is published before the first checkpoint, so a cancel arriving earlier is
            // caught by the flag and one arriving later closes this reply.
            try (Reply reply = transport.open(PaceUpdateManifest.https(wanted.url), true)) { transfer = reply; cancellation(); if (reply.code != 200) throw new UpdateException("Download server returned HTTP " + reply.code + ".");
                // An unknown length (-1) skips this test; a known mismatch is rejected before any
                // byte is stored.
                if (reply.length >= 0 && reply.length != wanted.bytes) throw new SecurityException("APK byte size does not match the signed manifest.");
                // Progress is computed in long arithmetic: 5,000,000 of 20,000,000 bytes gives 25
                // percent. Reading stops as soon as the total exceeds the signed size.
                try (FileOutputStream out = new FileOutputStream(part)) { byte[] buffer = new byte[65536]; long total = 0L, lastReport = 0L; int read;
                    // Progress is reported at most every 200 ms, and always on the last chunk.
                    while ((read = reply.body.read(buffer)) != -1) { cancellation(); total += read; if (total > wanted.bytes) throw new SecurityException("APK exceeds the signed byte size."); out.write(buffer, 0, read); long now = System.currentTimeMillis(); if (now - lastReport >= 200 || total == wanted.bytes) { synchronized (PaceUpdateManager.this) { received = total; percent = (int) (total * 100L / wanted.bytes); } signal(); lastReport = now; } }
                    // sync flushes the file to storage before hashing and renaming; a body that
                    // ends early is caught by the final total check.
                    out.getFD().sync(); if (total != wanted.bytes) throw new UpdateException("Download interrupted: incomplete APK."); }
            } finally { transfer = null; }
            // The file is verified while still named part and only then renamed, so apk never
            // holds unverified bytes; an existing apk is deleted first so the rename can succeed.
            cancellation(); transition("verifying", "Verifying APK checksum, package, version and signing certificate…"); verifyApk(context, part, wanted); cancellation(); File parent = apk.getParentFile(); if (!parent.isDirectory() && !parent.mkdirs()) throw new UpdateException("Cannot prepare installation file."); if (apk.exists() && !apk.delete()) throw new UpdateException("Cannot replace cached update."); if (!part.renameTo(apk)) throw new UpdateException("Cannot finalize verified update.");
            // Progress is forced to 100 percent and the full size, whatever the last throttled
            // report showed.
            synchronized (this) { busy = false; ready = true; percent = 100; received = wanted.bytes; transition("ready", "Verified update is ready to install."); }
        } catch (Exception error) { part.delete(); synchronized (this) { ready = false; if (cancelled) { busy = false; transition("cancelled", "Download cancelled. No update was installed."); } else fail("Update download failed", error); } }
    }); }

    /**
     * Produces lower-case hex, two digits per byte (0x0a becomes "0a"), compared by exact string
     * equality with the manifest's sha256.
     */
    static String sha256(File file) throws Exception { MessageDigest digest = MessageDigest.getInstance("SHA-256"); byte[] buffer = new byte[65536]; int count; try (InputStream in = new FileInputStream(file)) { while ((count = in.read(buffer)) != -1) digest.update(buffer, 0, count); } StringBuilder text = new StringBuilder(); for (byte value : digest.digest()) text.append(String.format(Locale.ROOT, "%02x", value & 255)); return text.toString(); }
    /**
     * Certificates are Base64-encoded into a sorted set, so comparison ignores their order and
     * duplicates; no certificates at all is a SecurityException.
     */
    static Set<String> signers(PackageInfo info) throws Exception { Signature[] values = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? (info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners()) : info.signatures; if (values == null || values.length == 0) throw new SecurityException("APK signing certificates are missing."); Set<String> result = new TreeSet<>(); for (Signature value : values) result.add(Base64.encodeToString(value.toByteArray(), Base64.NO_WRAP)); return result; }
    /**
     * Cheap tests run first: size, then hash, then parsing the archive through PackageManager.
     */
    static void verifyApk(Context context, File file, PaceUpdateManifest expected) throws Exception {
        if (file.length() != expected.bytes) throw new SecurityException("APK byte size does not match the signed manifest.");
        if (!sha256(file).equals(expected.sha256)) throw new SecurityException("APK SHA-256 checksum does not match.");
        // The flag is chosen to match the field signers() reads on each API level.
        PackageManager manager = context.getPackageManager(); int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo archive = manager.getPackageArchiveInfo(file.getAbsolutePath(), flags); PackageInfo installed = manager.getPackageInfo(context.getPackageName(), flags);
        if (archive == null) throw new SecurityException("Downloaded file is not a readable signed APK.");
        // The archive's package must equal both this app's package and the one named in the
        // manifest.
        if (!context.getPackageName().equals(archive.packageName) || !expected.packageId.equals(archive.packageName)) throw new SecurityException("APK package ID does not match this app.");
        // Example: manifest 12, archive 12, installed 11 passes; installed 12 fails because the
        // update must be strictly newer.
        if (versionCode(archive) != expected.versionCode || versionCode(archive) <= versionCode(installed)) throw new SecurityException("APK versionCode does not match the update or is not newer.");
        if (!expected.version.equals(archive.versionName)) throw new SecurityException("APK version name does not match the signed manifest.");
        // The whole set of signers must match exactly, not just overlap.
        if (!signers(installed).equals(signers(archive))) throw new SecurityException("APK signing certificate does not match the installed app.");
    }

    /**
     * Runs only with a ready candidate and moves to "verifying", blocking other tasks while the
     * cached file is rechecked.
     */
    void prepareInstall(InstallReady callback) { PaceUpdateManifest wanted; synchronized (this) { wanted = candidate; if (!ready || wanted == null || !start("verifying", "Rechecking the update before installation…")) return; }
        // The manifest and APK are verified again because the file may have sat in the cache;
        // installLaunched saves the target before the callback, which runs on the worker thread.
        executor.execute(() -> { try { PaceUpdateManifest checked = PaceUpdateManifest.verify(new JSONObject(wanted.raw), context.getPackageName(), trustedKey); verifyApk(context, apk, checked); Intent install = installerIntent(context, apk); synchronized (PaceUpdateManager.this) { busy = false; installLaunched(); } callback.ready(install); }
            catch (Exception error) { synchronized (this) { ready = false; } fail("Cannot install update", error); } });
    }

    /**
     * The authority is the package name plus ".updates" and must match the FileProvider declared
     * for the app.
     */
    static Intent installerIntent(Context context, File file) throws Exception { Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".updates", file);
        // EXTRA_RETURN_RESULT asks the installer to return a result code, which the caller passes
        // to installationResult.
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE).setDataAndType(uri, MIME).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).putExtra(Intent.EXTRA_RETURN_RESULT, true);
        // The ClipData carries the same URI so the read grant reaches the installer.
        intent.setClipData(ClipData.newRawUri("Verified Grade 1 PACE update", uri)); PackageManager manager = context.getPackageManager(); ResolveInfo target = manager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // Only a system installer holding INSTALL_PACKAGES may receive the APK.
        if (!systemInstaller(manager, target)) { target = null; for (ResolveInfo candidate : manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) if (systemInstaller(manager, candidate)) { target = candidate; break; } }
        // Thrown when no resolved activity meets systemInstaller's tests.
        if (target == null) throw new SecurityException("Android's system package installer is unavailable.");
        // An explicit component sends the intent only to the installer chosen above.
        intent.setComponent(new ComponentName(target.activityInfo.packageName, target.activityInfo.name)); return intent;
    }

    /**
     * Accepts only exported activities from system or updated-system apps that hold
     * INSTALL_PACKAGES.
     */
    private static boolean systemInstaller(PackageManager manager, ResolveInfo info) { return info != null && info.activityInfo != null && info.activityInfo.exported && (info.activityInfo.applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0 && manager.checkPermission(Manifest.permission.INSTALL_PACKAGES, info.activityInfo.packageName) == PackageManager.PERMISSION_GRANTED; }
    synchronized boolean canInstall() { return ready && !busy && candidate != null && !"installing".equals(stage); }
    /**
     * Stage "permission" does not block start; permissionDenied later returns to "ready".
     */
    synchronized void permissionRequired() { transition("permission", "Allow this app to install updates in Android Settings, then return."); }
    synchronized void permissionDenied() { transition("ready", "Installation permission was not granted. You can try Install again."); }
    /**
     * commit writes synchronously, so the target is on disk before the installer opens and restore
     * can detect a finished install if the process is killed.
     */
    synchronized void installLaunched() throws Exception { if (!ready || candidate == null) throw new SecurityException("No verified APK is ready."); if (!prefs.edit().putLong("installTarget", candidate.versionCode).commit()) throw new UpdateException("Cannot save installation status."); transition("installing", "Waiting for Android installation approval. Your app data will be retained."); }
    /**
     * Success is judged by the installed version, not resultCode. Example: candidate 12, installed
     * 12 gives "installed"; otherwise RESULT_CANCELED selects the cancelled message and the stage
     * falls back to "ready" or "error".
     */
    synchronized void installationResult(int resultCode) { try { if (candidate != null && versionCode(installed()) >= candidate.versionCode) { ready = false; candidate = null; apk.delete(); prefs.edit().remove("installTarget").apply(); transition("installed", "Update installed successfully."); return; } } catch (Exception error) { Log.w("PaceUpdate", "Cannot reconcile installation", error); } prefs.edit().remove("installTarget").apply(); transition(ready ? "ready" : "error", resultCode == Activity.RESULT_CANCELED ? "Installation cancelled. No update was installed." : "Android did not complete the installation. Please try again."); }
    /**
     * Clears the pending target, since the installer never opened.
     */
    synchronized void installLaunchFailed() { prefs.edit().remove("installTarget").apply(); transition("ready", "Could not open Android's installer. Please try again."); }

    static final class HttpsTransport implements Transport {
        /**
         * At most four requests, so three redirects at most; a fourth throws. Redirects are
         * followed by hand so every hop passes through PaceUpdateManifest.https. Identity encoding
         * keeps the content length equal to the file size the manifest signs, error bodies are
         * read for codes of 400 and up, and the connection is dropped on any exception.
         */
        @Override public Reply open(URL url, boolean followRedirects) throws Exception { URL target = PaceUpdateManifest.https(url.toString()); for (int redirect = 0; redirect < 4; redirect++) { HttpsURLConnection connection = (HttpsURLConnection) target.openConnection(); connection.setConnectTimeout(8500); connection.setReadTimeout(20000); connection.setInstanceFollowRedirects(false); connection.setRequestProperty("Accept-Encoding", "identity"); connection.setRequestProperty("Accept", "application/json, application/vnd.android.package-archive, application/octet-stream"); try { int code = connection.getResponseCode(); if (!followRedirects || (code != 301 && code != 302 && code != 303 && code != 307 && code != 308)) { InputStream source = code >= 400 ? connection.getErrorStream() : connection.getInputStream(); return new Reply(code, connection.getContentLength(), source == null ? new ByteArrayInputStream(new byte[0]) : source, connection::disconnect); } String location = connection.getHeaderField("Location"); connection.disconnect(); if (location == null) throw new IOException("Invalid update redirect."); target = PaceUpdateManifest.https(new URL(target, location).toString()); } catch (Exception error) { connection.disconnect(); throw error; } } throw new IOException("Too many update redirects."); }
    }
}
