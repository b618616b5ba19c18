/*
 * Serves update APK files through FileProvider in read-only form: openFile passes only mode "r" to
 * the parent and throws SecurityException for any other mode, and delete always throws.
 */
package ph.pririvia.grade1pace;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.core.content.FileProvider;

import java.io.FileNotFoundException;

/**
 * Read-only FileProvider for update APKs; write access and deletes are refused.
 */
public final class PaceUpdateFileProvider extends FileProvider {
  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    if (!"r".equals(mode)) throw new SecurityException("Update APKs are read-only.");
    return super.openFile(uri, mode);
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new SecurityException("Update APKs are read-only.");
  }
}
