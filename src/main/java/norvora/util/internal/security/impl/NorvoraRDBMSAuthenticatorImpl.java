package norvora.util.internal.security.impl;

import norvora.util.exception.AppRuntimeException;
import norvora.util.security.NorvoraAuthenticator;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * The default authenticator: checks the password against the salted one-way
 * hash of the password stored for the user on the USERS table.
 * <p>
 * Usage: <code>java norvora.util.internal.security.impl.NorvoraRDBMSAuthenticatorImpl
 * &lt;password&gt;</code> prints the form of the password to store.
 * </p>
 */
public class NorvoraRDBMSAuthenticatorImpl implements NorvoraAuthenticator {

  /** The one-way hash of stored passwords. */
  private static final String kAlgorithm = "PBKDF2WithHmacSHA256";

  /** Iterations of the hash. */
  private static final int kIterations = 600000;

  /** Size in bytes of the random salt of a stored password. */
  private static final int kSaltSize = 16;

  /** Size in bits of the hash. */
  private static final int kHashSize = 256;

  /** Separates the Base64 salt from the Base64 hash in a stored password. */
  private static final String kSeparator = ":";

  /**
   * Authenticates the user against the stored password.
   *
   * @param UserName User name
   * @param Password User Password
   * @param UserType User type (internal)
   * @return true if the user exists and the password is the stored one
   */
  public boolean authenticateUser(final String UserName,
      final String Password, final String UserType) {

    final String storedPassword =
        new SecurityCacheLoaderImpl().readPassword(UserName);

    if (storedPassword == null || Password == null) {
      return false;
    }
    final String salt = storedPassword.split(kSeparator)[0];
    return MessageDigest.isEqual(
        storedPassword.getBytes(StandardCharsets.UTF_8),
        hashPassword(Password, salt).getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Hashes a password with a new random salt, in the form to store on the
   * USERS table.
   *
   * @param password The plain text password.
   * @return The Base64 salt and hash.
   */
  public static String hashPassword(final String password) {
    final byte[] salt = new byte[kSaltSize];
    new SecureRandom().nextBytes(salt);
    return hashPassword(password, Base64.getEncoder().encodeToString(salt));
  }

  /**
   * Hashes a password with a salt.
   *
   * @param password The plain text password.
   * @param salt The Base64 salt.
   * @return The Base64 salt and hash.
   */
  private static String hashPassword(final String password,
      final String salt) {
    try {
      final byte[] hash = SecretKeyFactory.getInstance(kAlgorithm)
          .generateSecret(new PBEKeySpec(password.toCharArray(),
              Base64.getDecoder().decode(salt), kIterations, kHashSize))
          .getEncoded();
      return salt + kSeparator + Base64.getEncoder().encodeToString(hash);
    } catch (final GeneralSecurityException e) {
      throw new AppRuntimeException(e);
    }
  }

  /**
   * Prints the form to store of the password given as the only argument.
   *
   * @param args The password.
   */
  public static void main(final String[] args) {
    System.out.println(hashPassword(args[0]));
  }
}
