/*
 * Checks password encryption both ways: a password encrypted with encryptPassword differs from its
 * plain form and decrypts back to it, while decryptDBPassword refuses text that was never
 * encrypted.
 */
package norvora.util.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.crypto.IllegalBlockSizeException;

import org.junit.jupiter.api.Test;

/**
 * EncryptionUtil round-trips a password and refuses plain text.
 */
class EncryptionUtilTest {

  @Test
  void roundTripsAPassword() throws Exception {
    final String encrypted = EncryptionUtil.encryptPassword("s3cret pass");
    // The ciphertext must differ from the input, which rules out a pass-through.
    assertNotEquals("s3cret pass", encrypted);
    assertEquals("s3cret pass", EncryptionUtil.decryptPassword(encrypted));
  }

  @Test
  void refusesPlainText() {
    // Plain text is not a whole number of cipher blocks, so decryption fails with
    // IllegalBlockSizeException.
    assertThrows(IllegalBlockSizeException.class,
      () -> EncryptionUtil.decryptDBPassword("norvora"));
  }
}
