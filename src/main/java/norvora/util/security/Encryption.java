package norvora.util.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Base of the encryption schemes used for stored passwords. A cipher text is
 * the Base64 form of the encrypted UTF-8 bytes of the plain text; the same
 * plain text always gives the same cipher text, so a stored password is only
 * rewritten when the scheme changes.
 */
abstract class Encryption {

  /** Encryption mode: password based encryption. */
  static final int kPasswordBased = 3;

  /** The password based algorithm. */
  private static final String kAlgorithm = "PBEWithHmacSHA256AndAES_128";

  /** Salt of the password based key. */
  private static final byte[] kSalt = "NorvoraSalt01".getBytes(StandardCharsets.UTF_8);

  /** Iterations of the password based key derivation. */
  private static final int kIterations = 1000;

  /** The AES block size, also the size of the initialisation vector. */
  private static final int kBlockSize = 16;

  /** The mode of this encryption. */
  private int encryptionMode;

  /**
   * Sets the encryption mode.
   *
   * @param mode The encryption mode.
   */
  void setEncryptionMode(final int mode) {
    encryptionMode = mode;
  }

  /**
   * The pass phrase of the password based key.
   *
   * @return The pass phrase.
   */
  abstract String getPassPhrase();

  /**
   * Encrypts a text.
   *
   * @param plainText The text to encrypt.
   * @return The Base64 cipher text.
   * @throws GeneralSecurityException If the text cannot be encrypted.
   */
  String encrypt(final String plainText) throws GeneralSecurityException {
    final byte[] bytes = newCipher(Cipher.ENCRYPT_MODE)
      .doFinal(plainText.getBytes(StandardCharsets.UTF_8));
    return Base64.getEncoder().encodeToString(bytes);
  }

  /**
   * Decrypts a cipher text made by {@link #encrypt(String)}.
   *
   * @param cipherText The Base64 cipher text.
   * @return The plain text.
   * @throws IllegalBlockSizeException If the text is not a cipher text, e.g.
   * a plain text password.
   * @throws GeneralSecurityException If the text cannot be decrypted.
   */
  String decrypt(final String cipherText) throws GeneralSecurityException {
    final byte[] bytes;
    try {
      bytes = Base64.getDecoder().decode(cipherText.trim());
    } catch (final IllegalArgumentException e) {
      throw new IllegalBlockSizeException("Not an encrypted text");
    }
    if (bytes.length == 0) {
      throw new IllegalBlockSizeException("Not an encrypted text");
    }
    return new String(newCipher(Cipher.DECRYPT_MODE).doFinal(bytes),
      StandardCharsets.UTF_8);
  }

  /**
   * Creates the cipher of this encryption's mode.
   *
   * @param cipherMode Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE.
   * @return The initialised cipher.
   * @throws GeneralSecurityException If the mode is not supported.
   */
  private Cipher newCipher(final int cipherMode)
    throws GeneralSecurityException {

    if (encryptionMode != kPasswordBased) {
      throw new GeneralSecurityException(
        "Unsupported encryption mode " + encryptionMode);
    }
    final SecretKey key = SecretKeyFactory.getInstance(kAlgorithm)
      .generateSecret(new PBEKeySpec(getPassPhrase().toCharArray()));
    final Cipher cipher = Cipher.getInstance(kAlgorithm);
    cipher.init(cipherMode, key, new PBEParameterSpec(kSalt, kIterations,
      new IvParameterSpec(new byte[kBlockSize])));
    return cipher;
  }
}
