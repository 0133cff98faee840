package norvora.util.security;

/**
 * Encryption class to handle password based encryption (PBE).
 */
 public class PBEEncryption extends Encryption {

   /**
    * Package-private, so only classes in this package can create it.
    */
   PBEEncryption() {

    // Password based encryption mode
    setEncryptionMode(3);
   }

  // Pass phrase used for the password based encryption
  String getPassPhrase() {
    return "PASS_PHRASE_PLACEHOLDER";
  }
  
}
