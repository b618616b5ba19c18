/*
 * Checks an Ed25519 signature over a message, using a Base64 public key in SubjectPublicKeyInfo
 * form and Bouncy Castle's signer.
 */
package ph.pririvia.grade1pace;

import android.util.Base64;

import java.security.GeneralSecurityException;

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

final class PaceCertificateVerifier {
  private PaceCertificateVerifier() {}

  /**
   * A malformed key throws GeneralSecurityException, while a null or non-64-byte signature returns
   * false. The key must be the header plus 32 bytes with the header matching exactly. The raw key
   * is read from the offset just past the header.
   */
  static boolean verify(String publicKeyB64, byte[] message, byte[] signature)
      throws GeneralSecurityException {
    byte[] key = Base64.decode(publicKeyB64, Base64.DEFAULT);
    // DER header of an Ed25519 SubjectPublicKeyInfo; the raw 32-byte key follows it
    byte[] spki = {48,42,48,5,6,3,43,101,112,3,33,0};
    if (key.length != spki.length + 32) throw new GeneralSecurityException("Invalid Ed25519 public key.");
    for (int i = 0; i < spki.length; i++) if (key[i] != spki[i]) throw new GeneralSecurityException("Invalid Ed25519 SPKI.");
    if (signature == null || signature.length != 64) return false;
    Ed25519Signer verifier = new Ed25519Signer();
    verifier.init(false, new Ed25519PublicKeyParameters(key, spki.length));
    verifier.update(message, 0, message.length);
    return verifier.verifySignature(signature);
  }
}
