package norvora.util.security;

import java.security.GeneralSecurityException;

/**
 * Encrypts and decrypts the passwords held in the configuration files, e.g.
 * norvora.db.password in Bootstrap.properties.
 * <p>
 * Usage: <code>java norvora.util.security.EncryptionUtil &lt;password&gt;</code>
 * prints the encrypted form of the password.
 * </p>
 */
public final class EncryptionUtil {

  /** The encryption of stored passwords. */
  private static final Encryption kEncryption = new PBEEncryption();

  private EncryptionUtil() {
    // Prevent instantiation
  }

  /**
   * Encrypts a password.
   *
   * @param password The plain text password.
   * @return The encrypted password.
   * @throws GeneralSecurityException If the password cannot be encrypted.
   */
  public static String encryptPassword(final String password)
    throws GeneralSecurityException {
    return kEncryption.encrypt(password);
  }

  /**
   * Decrypts a password.
   *
   * @param encryptedPassword The encrypted password.
   * @return The plain text password.
   * @throws javax.crypto.IllegalBlockSizeException If the text is not
   * encrypted.
   * @throws javax.crypto.BadPaddingException If the text is not encrypted
   * correctly.
   * @throws GeneralSecurityException If the password cannot be decrypted.
   */
  public static String decryptPassword(final String encryptedPassword)
    throws GeneralSecurityException {
    return kEncryption.decrypt(encryptedPassword);
  }

  /**
   * Encrypts a database password.
   *
   * @param password The plain text password.
   * @return The encrypted password.
   * @throws GeneralSecurityException If the password cannot be encrypted.
   */
  public static String encryptDBPassword(final String password)
    throws GeneralSecurityException {
    return encryptPassword(password);
  }

  /**
   * Decrypts a database password.
   *
   * @param encryptedPassword The encrypted password.
   * @return The plain text password.
   * @throws GeneralSecurityException If the password cannot be decrypted.
   */
  public static String decryptDBPassword(final String encryptedPassword)
    throws GeneralSecurityException {
    return decryptPassword(encryptedPassword);
  }

  /**
   * Prints the encrypted form of the password given as the only argument.
   *
   * @param args The password.
   * @throws GeneralSecurityException If the password cannot be encrypted.
   */
  public static void main(final String[] args)
    throws GeneralSecurityException {
    System.out.println(encryptPassword(args[0]));
  }
}
