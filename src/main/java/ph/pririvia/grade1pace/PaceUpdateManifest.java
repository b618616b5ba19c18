/*
 * Turns an update manifest JSON object into an immutable record, and verify is the only way to
 * build one. It reads typed fields with string and integer, joins them into a newline-separated
 * message, and checks that message's signature against the given key with PaceCertificateVerifier.
 * It then checks the package ID, value ranges, hash format and URL shape. Every failed check
 * throws SecurityException.
 */
package ph.pririvia.grade1pace;

import android.util.Base64;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class PaceUpdateManifest {
    /**
     * 256 MiB cap, so a declared size must be in 1..268435456.
     */
    static final long MAX_APK_BYTES = 256L * 1024L * 1024L;
    static final String TRUSTED_KEY = "MCowBQYDK2VwAyEA8WAaNHGk8tvh3L5Yg9Jf72jGmk95XoMUhtVKLLWSUY0=";

    final String packageId;
    final String version;
    final long versionCode;
    final String url;
    final String sha256;
    final long bytes;
    /**
     * Filled from a reparsed copy that verify builds, so later edits to the caller's JSONObject do
     * not change it.
     */
    final String raw;

    private PaceUpdateManifest(
        JSONObject source,
        String packageId,
        String version,
        long versionCode,
        String url,
        String sha256,
        long bytes
    ) {
        this.packageId = packageId;
        this.version = version;
        this.versionCode = versionCode;
        this.url = url;
        this.sha256 = sha256;
        this.bytes = bytes;
        this.raw = source.toString();
    }

    private static String string(JSONObject source, String key) throws Exception {
        Object value = source.get(key);
        // Rejects non-strings (numbers are not coerced), empty or over-2048-character values, and
        // any control character. Banning newline matters because verify joins fields with
        // newlines, so a field holding one could move field boundaries inside the signed message.
        if (!(value instanceof String) || ((String) value).isEmpty() || ((String) value).length() > 2048 || ((String) value).matches("(?s).*[\\x00-\\x1f\\x7f].*")) {
            throw new SecurityException("Invalid update manifest field: " + key);
        }
        return (String) value;
    }

    private static long integer(JSONObject source, String key) throws Exception {
        Object value = source.get(key);
        // Only whole JSON numbers pass; a value such as 3.0 parses as a Double and is rejected.
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new SecurityException("Invalid update manifest number: " + key);
        }
        return ((Number) value).longValue();
    }

    static PaceUpdateManifest verify(JSONObject source, String installedPackage, String trustedKey) throws Exception {
        String packageId = string(source, "packageId");
        String version = string(source, "version");
        String url = string(source, "url");
        String sha256 = string(source, "sha256");
        long versionCode = integer(source, "versionCode");
        long bytes = integer(source, "bytes");
        // Newline-joined payload covered by the manifest signature
        String message = "Grade1PACE.android-update.v1\n"
            + packageId + '\n' + version + '\n' + versionCode + '\n'
            + url + '\n' + sha256 + '\n' + bytes;
        byte[] signature;
        try {
            // Expects base64url without padding or line breaks, and turns a decode failure into
            // the same SecurityException as a bad signature.
            signature = Base64.decode(string(source, "signature"), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (IllegalArgumentException exception) {
            throw new SecurityException("Invalid Android update manifest signature.");
        }
        if (!PaceCertificateVerifier.verify(trustedKey, message.getBytes(StandardCharsets.UTF_8), signature)) {
            throw new SecurityException("Invalid Android update manifest signature.");
        }
        if (!installedPackage.equals(packageId)) {
            throw new SecurityException("Update package ID does not match this app.");
        }
        // versionCode must fit a positive int, so 2147483648 fails. The hash must be lowercase
        // hex, and version must have no surrounding whitespace.
        if (versionCode <= 0L || versionCode > Integer.MAX_VALUE || bytes <= 0L || bytes > MAX_APK_BYTES
            || !sha256.matches("[a-f0-9]{64}") || version.length() > 100 || !version.trim().equals(version)) {
            throw new SecurityException("Invalid signed Android update metadata.");
        }
        // The returned URL is discarded; only the throw matters here.
        https(url);
        return new PaceUpdateManifest(
            new JSONObject(source.toString()), packageId, version, versionCode, url, sha256, bytes
        );
    }

    static URL https(String value) throws Exception {
        URL url = new URL(value);
        if (!"https".equals(url.getProtocol()) || url.getHost().isEmpty() || url.getUserInfo() != null
            || url.getRef() != null || (url.getPort() != -1 && url.getPort() != 443)) {
            throw new SecurityException("Updates require a valid HTTPS URL.");
        }
        return url;
    }
}
