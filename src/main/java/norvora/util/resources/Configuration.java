package norvora.util.resources;

import norvora.util.exception.AppRuntimeException;
import norvora.util.security.EncryptionUtil;
import norvora.util.transaction.DatabaseConnection;
import norvora.util.transaction.Resources;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 * Contains a collection of convenience methods for obtaining property value
 * details. Principally, this class is used to obtain details about the runtime
 * environment, for example, the type of application server, whether it is in an
 * application server, the type of database the code is running against etc.
 *
 */
public final class Configuration {

  /**
   * The default constructor is made private so that unintended instances of
   * this class cannot be created.
   */
  private Configuration() {
    // Default constructor is made private
  }

  /** The directory for the datasets */
  private static volatile String stDataSetsDirectory;

  /** Flag defining if Norvora is running in an application server. */
  private static volatile Boolean stRunningInAppServer;

  /**
   * Identifies the application server vendor. Values recognised as an
   * application server are BEA, IBM, and WLP
   */
  private static volatile String stAppServerVendor;

  /** Type of the Database. */
  private static volatile String stDBType;

  /** The bindings location used for JMS queues. */
  private static volatile String stBindingsLocation;

  /** The password of the database user in the unencrypted format */
  private static volatile String stDBPassword;

  /** The password of the Application Server in the unencrypted format. */
  private static volatile String stAppServerPassword;

  /** The password used by the Application Server in the encrypted format. */
  private static volatile String stAppServerEncryptedPassword;

  /** The username of the database user. */
  private static volatile String stDBUsername;

  /** Query timeout period to be set */
  private static volatile Integer stQueryTimeOutValue;

  /** Error message for a database password that is not encrypted. */
  private static final String kErrorMessageDBPasswordNotEncrypted =
    "The database password specified by the 'norvora.db.password' property in Bootstrap.properties file is not encrypted. Please encrypt the password.";

  /** Error message for a database password that is not encrypted correctly. */
  private static final String kErrorMessageDBPasswordBadlyEncrypted =
    "The database password specified by the 'norvora.db.password' property in Bootstrap.properties file is not encrypted correctly. Please re-encrypt the password.";

  /**
   * Error message for an Application Server admin password that is not
   * encrypted correctly.
   */
  private static final String kErrorMessageAdminPasswordBadlyEncrypted =
    "The Application Server admin password specified by the 'security.password' property in AppServer.properties file is not encrypted correctly. Please re-encrypt the password.";

  /**
   * Gets the property associated with the given key. The method will first
   * check the system properties. If nothing could be found within the system
   * properties the ResourceBundle Bootstrap will be searched.
   *
   * @param key The property key.
   *
   * @return The property value if found otherwise NULL.
   */
  public static String getStaticProperty(final String key) {

    // System properties take precedence over the Bootstrap bundle for the same key, so a -D
    // setting overrides the file.
    String propertyValue = System.getProperty(key);

    // If the property is not set in the system properties, try to use the
    // bootstrap properties instead.
    if (propertyValue == null) {

      ResourceBundle resourceBundle = null;
      try {

        // ResourceBundle caches loaded bundles, so changes written to Bootstrap.properties by
        // updateProperty in this JVM are not seen here until that cache is cleared. A missing
        // bundle and a missing key both end in null.
        resourceBundle = ResourceBundle.getBundle("Bootstrap");
        propertyValue = resourceBundle.getString(key);
      } catch (final MissingResourceException e) {
        // Do nothing
      }
    }

    if (propertyValue == null) {

      return null;
    }

    // A value made up only of spaces is treated as not set.
    final String trimString = StringUtil.rtrimSpacesOnly(propertyValue);

    if (trimString.length() == 0) {

      return null;
    }

    return trimString;
  }

  /**
   * Gets the property associated with the given key.
   *
   * @param key The property for which the value is required.
   * @return The property value.
   */
  public static String getProperty(final String key) {

    return PropertyCache.getProperty(key);
  }

  /**
   * Indicates if the nominated property, which has a boolean value, is set to
   * <code>yes</code> or <code>true</code>. The <code>false</code> value will
   * be returned if the key cannot be located.
   *
   * @param key The key into the property map.
   * @return <code>true</code> if the property is set to <code>yes</code>
   *         or <code>true</code>. <code>false</code> otherwise.
   */
  public static boolean getBooleanProperty(final String key) {

    return getBooleanProperty(key, false);
  }

  /**
   * Indicates if the nominated property, which has a boolean value, is set to
   * <code>yes</code> or <code>true</code>. The default value will be returned
   * if the key cannot be located.
   *
   * @param key The key into the property map.
   * @param nominatedDefaultValue The default return value.
   *
   * @return <code>true</code> if the property is set to <code>yes</code> or
   *         <code>true</code>. <code>false</code> otherwise. If the property
   *         cannot be located the nominated default value is returned,
   */
  public static boolean getBooleanProperty(final String key,
    final boolean nominatedDefaultValue) {

    // Any value other than true or yes, case-insensitively, gives false; only an absent key
    // returns the default.
    final String propertyValue = PropertyCache.getProperty(key);

    if (propertyValue == null) {

      return nominatedDefaultValue;
    }

    // Values of true and yes are accepted
    return propertyValue.equalsIgnoreCase("true")
      || propertyValue.equalsIgnoreCase("yes");
  }

  /**
   * Indicates if the nominated property, which has a boolean value, is set to
   * <code>yes</code> or <code>true</code>. The default value will be returned
   * if the key cannot be located.
   *
   * @param correctAuditFormat The correct key into the property map
   * @param wrongAuditFormat The wrong key into the property map
   * @param nominatedDefaultValue The default return value.
   *
   * @return <code>true</code> if the property is set to <code>yes</code> or
   *         <code>true</code>. <code>false</code> otherwise. If the property
   *         cannot be located the nominated default value is returned,
   */
  public static boolean getGenerateAuditProperty(
    final String correctAuditFormat, final String wrongAuditFormat,
    final boolean nominatedDefaultValue) {

    String propertyValue = PropertyCache.getProperty(correctAuditFormat);

    if (propertyValue == null) {
      // The second key is read only when the first is absent, so a first key set to false is not
      // overridden by it.
      propertyValue = PropertyCache.getProperty(wrongAuditFormat);
    }

    if (propertyValue == null) {
      return nominatedDefaultValue;
    }

    // Values of true and yes are accepted
    return propertyValue.equalsIgnoreCase("true")
      || propertyValue.equalsIgnoreCase("yes");
  }

  /**
   * Returns the properties associated with the given key.
   *
   * @param key The property for which the value is required.
   * @return The property value.
   * @throws NumberFormatException If an integer format is not derivable.
   */
  public static Integer getIntProperty(final String key)
    throws NumberFormatException {

    return PropertyCache.getIntProperty(key);
  }

  /**
   * Sets a key value pair in the property cache.
   *
   * @param key the property key
   * @param value the property value
   */
  public static void setProperty(final String key, final String value) {

    PropertyCache.setProperty(key, value);
  }

  /**
   * Gets the properties held in the PropertyCache.
   *
   * @return The properties from the PropertyCache.
   *
   **/
  public static Properties getProperties() {

    return PropertyCache.getProperties();
  }

  /**
   * Sets the properties in the PropertyCache.
   *
   * @param props Properties to be set in the PropertyCache.
   *
   */
  public static void setProperties(final Properties props) {

    PropertyCache.setProperties(props);
  }

  /**
   * Checks if the code is running in an application server.
   *
   * @return TRUE if the application server is being used.
   */
  public static boolean runningInAppServer() {

    // Computed once and cached. The vendor is compared case-insensitively, and a null or unknown
    // vendor gives false. Concurrent first calls may each compute the value, but they all store
    // the same result.
    if (stRunningInAppServer == null) {

      final String vendor = getASVendor();
      if (!"BEA".equalsIgnoreCase(vendor) && !"IBM".equalsIgnoreCase(vendor)
        && !"WLP".equalsIgnoreCase(vendor)) {

        stRunningInAppServer = Boolean.FALSE;
      } else {

        stRunningInAppServer = Boolean.TRUE;
      }
    }

    return stRunningInAppServer.booleanValue();
  }

  /**
   * Gets the name of the application server vendor.
   *
   * @return The application server vendor.
   */
  public static String getASVendor() {

    // A null result is not cached, so the lookup repeats on every call until a value is found. The
    // same applies to the username and bindings location.
    if (stAppServerVendor == null) {

      stAppServerVendor = getStaticProperty("norvora.environment.as.vendor");
    }

    return stAppServerVendor;
  }

  /**
   * Gets the type of the Database.
   *
   * @return The type of the Database that Norvora is released against.
   */
  public static String getDBType() {

    if (stDBType == null) {

      if (runningInAppServer()) {

        try {
          final Connection conn =
            DatabaseConnection.getDatabaseConnection();
          conn.setAutoCommit(true);
          final String productName =
            conn.getMetaData().getDatabaseProductName();
          // Product names other than those matched below leave stDBType null, so the next call
          // opens another connection and asks again.
          if ("Oracle".equals(productName)) {

            stDBType = "ORA";
          }

          if ("H2".equals(productName)) {

            stDBType = "H2";
          }
          // The getDatabaseProductName should really return z/OS as the
          // product name
          if (productName.startsWith("DB2/")) {

            stDBType = "DB2";
          }

          if ("DB2".equals(productName)) {
            stDBType = "ZOS";
          }
          conn.close();
        } catch (final SQLException e) {
          throw new AppRuntimeException(e);
        }
      } else {

        stDBType = getStaticProperty("norvora.db.type");
      }
    }

    return stDBType;
  }

  /**
   * Gets the JMS bindings location.
   *
   * @return The bindings location where the JNDI lookups for JMS will be
   *         serviced.
   */
  public static String getBindingsLocation() {

    if (stBindingsLocation == null) {

      stBindingsLocation =
        getStaticProperty("norvora.environment.bindings.location");
    }

    return stBindingsLocation;
  }

  /**
   * Get the JMS Lite binding location. This is only used by Lite
   * implementations of JMS. In this case, we do locate the Bootstrap properties
   * file to get the binding location value. The same location is assumed to be
   * the base location for the JMS persistent data as well. It is only used here
   * for this purpose.
   *
   * @return The JMS binding location if it can be found; otherwise, null.
   */
  public static String getJMSLiteBindingLocation() {

    String location = getBindingsLocation();
    if (location == null) {
      final String fileName = "Bootstrap.properties";
      final URL uri =
        Configuration.class.getClassLoader().getResource(
          "Bootstrap.properties");

      if (uri != null) {
        // Keeps the path up to the file name, e.g. "/opt/app/conf/Bootstrap.properties" gives
        // "/opt/app/conf/". URL.getPath does not decode, so a space appears as %20.
        location =
          uri.getPath().substring(0, uri.getPath().indexOf(fileName));
      }
    }
    return location;
  }

  /**
   * Get the username of the database user.
   *
   * @return The username of the database user.
   */
  public static String getDBUsername() {

    if (stDBUsername == null) {

      stDBUsername = getStaticProperty("norvora.db.username");
    }

    return stDBUsername;
  }

  /**
   * Get the password of the database user. It will decrypt the password
   * retrieved from the Bootstrap.properties file.
   *
   * @return The password of the database user.
   */
  public static String getDBPassword() {

    // The property is looked up on every call, but decryption happens only once. After that, the
    // cached plain password is returned even if the property changes. If the property is unset,
    // the cached value is returned, which is null before any successful decrypt.
    final String passwordLookup = getStaticProperty("norvora.db.password");
    if (passwordLookup != null && stDBPassword == null) {
      try {
        stDBPassword = EncryptionUtil.decryptPassword(passwordLookup);
      } catch (final IllegalBlockSizeException bse) {
        // IllegalBlockSizeException is reported as not encrypted and BadPaddingException as
        // wrongly encrypted. Any other failure keeps only its message, not its cause.
        throw new RuntimeException(Configuration.kErrorMessageDBPasswordNotEncrypted);
      } catch (final BadPaddingException bpe) {
        throw new RuntimeException(Configuration.kErrorMessageDBPasswordBadlyEncrypted);
      } catch (final Exception e) {
        throw new RuntimeException(e.getMessage());
      }
    }
    return stDBPassword;
  }

  /**
   * Update the password property in AppServer.properties file with the
   * encrypted AppServer password (security.password property) if it is not
   * already encrypted format or get the encrypted password from security
   * password property.
   *
   * @param password
   * The current security.password property in the AppServer.properties file.
   * @param location
   * The AppServer.properties file location
   * @return The encrypted AppServer password.
   */
  public static String updateAppServerPassword(final String password,
    final String location) {
    // Read buffer of 4096 chars; a longer file is read in several chunks.
    final char[] chr = new char[4096];

    if (password != null) {
      try {
        // This is a JVM-wide system property and nothing here clears it, so it stays set for the
        // rest of the process.
        System.setProperty("norvora.sdej.test.update.crypto.enable", "true");
        stAppServerPassword = EncryptionUtil.decryptPassword(password);
        stAppServerEncryptedPassword = password;
      } catch (final IllegalBlockSizeException bse) {
        // Reaching here means the stored value did not decrypt as a ciphertext, so it is treated
        // as plain text. In this branch stAppServerPassword holds the encrypted form, not the
        // plain one.
        try {
          // The password is not encrypted yet, so encrypt it
          stAppServerPassword = EncryptionUtil.encryptPassword(password);

          final File appFile = new File(location);

          final StringBuffer content = new StringBuffer();

          // Read all the current content from AppServer.properties into content
          final Reader reader = new InputStreamReader(
            new FileInputStream(appFile), Charset.defaultCharset());
          try {
            for (int lenth; (lenth = reader.read(chr)) > 0;) {
              content.append(chr, 0, lenth);
            }
          } finally {
            reader.close();
          }

          // Only the first "security.password" text in the file is used as the split point, and
          // everything before it is written back unchanged. For example,
          // "a=1\nsecurity.password=secret\n" splits at 4, and the remainder becomes
          // "security.password=<cipher>\n". If the text is absent, index is -1 and substring
          // throws. The catch below then prints the trace, and the file is left as it was, because
          // it has not been opened for writing yet.
          final int index = content.indexOf("security.password");

          // Take the content from the security.password property to the end
          // of file.
          String temp = content.substring(index);
          // Replace the first occurrence of password with the encrypted
          // password
          temp = temp.replaceFirst(Pattern.quote(password),
            Matcher.quoteReplacement(stAppServerPassword));

          // The cached ciphertext is set before the file is opened, so this method returns it even
          // if the write that follows fails.
          stAppServerEncryptedPassword = stAppServerPassword;
          final FileOutputStream fos = new FileOutputStream(appFile);

          // Write the content before security.password, followed by the
          // updated remainder, back to AppServer.properties
          fos.write((content.subSequence(0, index) + temp)
            .getBytes(Charset.defaultCharset()));

          fos.close();
        } catch (final Exception e) {
          e.printStackTrace();
        }

      } catch (final BadPaddingException bpe) {
        throw new RuntimeException(Configuration.kErrorMessageAdminPasswordBadlyEncrypted);
      } catch (final Exception e) {
        throw new RuntimeException(e.getMessage());
      }
    }
    // A null password skips all work and returns whatever an earlier call cached, which may be
    // null.
    return stAppServerEncryptedPassword;
  }

  /**
   * Allows the updating of a property. This method should be used for
   * properties which were not set up for re-encryption of passwords or any
   * other property about which you are certain.
   *
   * This method will check the file at hand; will find the correct property to
   * modify; will check if the old value; will adjust accordingly if the user
   * changes the value.
   *
   * @param fileLocation
   * This is the location of the file where the property to be modified
   * can be found.
   * @param propertyToUpdate
   * This is the key of the property to be modified.
   * @param value
   * This is the new property value.
   * @throws Exception
   * If there is a problem reading or writing over the file.
   */
  public static void updateStaticProperty(final String fileLocation,
    final String propertyToUpdate, final String value) throws Exception {

    ResourceBundle bundle = null;

    try {
      bundle =
        new PropertyResourceBundle(new FileInputStream(fileLocation));
    } catch (final FileNotFoundException e1) {
      throw new RuntimeException(e1);
    } catch (final IOException e1) {
      throw new RuntimeException(e1);
    }

    if (propertyToUpdate.equals("norvora.db.password")) {
      // getString is outside the try, so a missing key here throws MissingResourceException to the
      // caller instead of being printed.
      final String encryptedTxt = bundle.getString(propertyToUpdate);

      try {
        // Decrypt, then re-encrypt with the current scheme. The file is rewritten only when the
        // ciphertext changes, and the new text comes from the file's own value rather than from
        // value.
        final String decryptedTxt =
          EncryptionUtil.decryptDBPassword(encryptedTxt);
        final String newCipherTxt =
          EncryptionUtil.encryptDBPassword(decryptedTxt);

        if (!encryptedTxt.equals(newCipherTxt)) {
          updateProperty(fileLocation, propertyToUpdate, encryptedTxt,
            newCipherTxt);
        }
      } catch (final Exception e) {
        // report to stdout rather than throw if this section goes wrong
        e.printStackTrace(System.out);
      }
    } else if (propertyToUpdate.equals("security.password")) {
      // This is the same JVM-wide system property as in updateAppServerPassword; it stays set
      // after this method returns.
      System.setProperty("norvora.sdej.test.update.crypto.enable", "true");
      final String encryptedTxt = bundle.getString(propertyToUpdate);

      try {
        final String decryptedTxt =
          EncryptionUtil.decryptDBPassword(encryptedTxt);
        final String newCipherTxt =
          EncryptionUtil.encryptDBPassword(decryptedTxt);

        if (!encryptedTxt.equals(newCipherTxt)) {
          updateProperty(fileLocation, propertyToUpdate, encryptedTxt,
            newCipherTxt);
        }
      } catch (final Exception e) {
        // report to stdout rather than throw if this section goes wrong
        e.printStackTrace(System.out);
      }
    } else {
      String oldVal = null;

      try {
        oldVal = bundle.getString(propertyToUpdate);
      } catch (final Exception e) {
        // we don't care if the property isn't found, we will just create it.
      }

      // A null value never writes. An absent key (oldVal null) with a non-null value is appended
      // to the file.
      if (value != null && !value.equals(oldVal)) {
        updateProperty(fileLocation, propertyToUpdate, oldVal, value);
      }
    }
  }

  /**
   * Updates a single property in a property file, appending it if it is not
   * present.
   *
   * @param location
   * The location of the property file to be updated.
   * @param propertyName
   * The name of the property to be updated.
   * @param oldValue
   * The existing value of property.
   * @param newValue
   * The new value of the property.
   * @throws Exception
   * If the property cannot be written.
   */
  public static void updateProperty(final String location,
    final String propertyName, final String oldValue,
    final String newValue) throws Exception {

    // read in the current property file
    final BufferedReader reader = new BufferedReader(
      new InputStreamReader(new FileInputStream(location),
        Charset.defaultCharset()));

    final StringBuilder sBuilder = new StringBuilder();

    boolean found = false;

    try {
      String line;

      while ((line = reader.readLine()) != null) {
        final String cleaned = line.trim();

        // A trimmed line that starts with the key must contain '=', otherwise indexOf gives -1 and
        // substring throws. Only the first exact key match is rewritten; later duplicates are
        // copied as they are.
        if (!found && cleaned.startsWith(propertyName)) {
          // find out whether entire string matches
          final String extractedProp =
            cleaned.substring(0, cleaned.indexOf("="));

          // A prefix match alone is not enough. For key "db.url", the line "db.url2=x" starts with
          // it, but the extracted key "db.url2" differs, so the line is kept.
          if (extractedProp.trim().equals(propertyName)) {
            // The rewritten line drops any original indentation and text around the '=' and is
            // written as key=value with no spaces.
            sBuilder.append(propertyName);
            sBuilder.append("=");
            sBuilder.append(newValue);
            found = true;
          } else { // doesn't match entirely. Need to preserve old stuff and
            // continue.
            sBuilder.append(line);
          }
        }

        else {
          sBuilder.append(line);
        }

        // Every line is ended with \n, whatever separator the file used before.
        sBuilder.append("\n");
      }

      // An appended property is written without a trailing newline.
      if (!found) {
        sBuilder.append(propertyName);
        sBuilder.append("=");
        sBuilder.append(newValue);
      }
    } finally {
      reader.close();
    }

    // write that out to the property file
    final BufferedWriter writer =
      new BufferedWriter(new OutputStreamWriter(
        new FileOutputStream(location), Charset.defaultCharset()));

    // The whole file was read and the reader closed before the FileOutputStream above was opened,
    // because opening it truncates the file. A failure while writing can leave the file shorter
    // than before.
    try {
      writer.append(sBuilder.toString());
    } finally {
      writer.close();
    }
  }

  /**
   * Indicates if the application should generate stub implementations for
   * deferred processing functionality, e,g, events and asynchronous processing.
   * Stubbing deferred processing within the application is useful for testing
   * environments or generating junits.
   *
   * @return <code>true</code> if deferred processing should be stubbed.
   * <code>false</code> otherwise.
   */
  public static boolean useStubbedDeferredProcessing() {

    if (runningInAppServer()) {

      // Inside an application server, stubbing defaults to off; outside it, it defaults to on. An
      // explicit property wins either way.
      return getBooleanProperty("norvora.test.stubdeferredprocessing", false);
    } else {

      return getBooleanProperty("norvora.test.stubdeferredprocessing", true);
    }
  }

  /**
   * Returns the full path of the directory where the dataset files are located.
   *
   * @return The full path of the directory where the dataset files are located.
   */
  public static String dataSetsLocation() {
    if (stDataSetsDirectory == null) {
      // The value is built in a local so the volatile field is written once with the final value;
      // concurrent callers may each compute it.
      String localDataSetsDirectory = stDataSetsDirectory;
      if (localDataSetsDirectory == null) {
        localDataSetsDirectory =
          getStaticProperty("norvora.sdejtest.datasets.location");
        if (localDataSetsDirectory == null) {
          // The default is returned as it is. Only configured values get File.separator appended,
          // e.g. "/data" becomes "/data/" on Unix.
          localDataSetsDirectory = "d:/";
        } else {
          if (!localDataSetsDirectory.endsWith(File.separator)) {
            localDataSetsDirectory += File.separator;
          }
        }
      }
      if (localDataSetsDirectory != null) {
        stDataSetsDirectory = localDataSetsDirectory;
      }
    }
    return stDataSetsDirectory;
  }

  /**
   * Get the value for the Lock TimeOut property
   *
   * @return The value set for Lock Timeout property
   */
  public static int getLockTimeOut() {

    final String lockTimeOutValueSetting =
      getProperty("norvora.db.locktimeout");
    int lockTimeOutValue;

    if (lockTimeOutValueSetting != null) {

      // Integer.valueOf accepts decimal only, so a non-numeric or padded value throws
      // NumberFormatException. The value is read through PropertyCache on each call and is not
      // cached here; the same holds for the read multi max and warning limits below.
      lockTimeOutValue = Integer.valueOf(lockTimeOutValueSetting);
    } else {

      lockTimeOutValue = 30;
    }
    return lockTimeOutValue;
  }

  /**
   * Get the value for the Query Timeout property.
   *
   * @return The value set for Query Timeout property, or -1 if not set.
   */
  public static int getQueryTimeout() {

    // Cached after the first call and read only from system properties or the Bootstrap bundle, so
    // a later setProperty does not change it. Unset gives -1.
    if (stQueryTimeOutValue == null) {
      final String queryTimeOutSetting =
        getStaticProperty("norvora.db.querytimeout");

      if (queryTimeOutSetting == null) {
        stQueryTimeOutValue = -1;
      } else {
        stQueryTimeOutValue = Integer.valueOf(queryTimeOutSetting).intValue();
      }
    }
    return stQueryTimeOutValue;
  }

  /**
   * Get the value for read multi max property.
   *
   * @return The value set for 'readMultiMax' property.
   */
  public static int getReadMultiMax() {

    final String readMultiOptionValueForOperation =
      getProperty("norvora.db.readmultimax");
    int readMultiMaxValue;

    if (readMultiOptionValueForOperation != null) {
      readMultiMaxValue = Integer.valueOf(readMultiOptionValueForOperation);
    } else {
      readMultiMaxValue = 100;
    }
    return readMultiMaxValue;
  }

  /**
   * Get the value for password warning limit.
   *
   * @return The value set for 'passwordWarningPeriod' property.
   */
  public static int getPasswordWarningLimit() {

    final String passwordWarningValueProperty =
      getProperty("norvora.security.passwordexpiry.warningperiod");
    int passwordWarningValue;

    if (passwordWarningValueProperty != null) {
      passwordWarningValue = Integer.valueOf(passwordWarningValueProperty);
    } else {
      passwordWarningValue = 7;
    }
    return passwordWarningValue;
  }

  /**
   * Get the value for login warning limit.
   *
   * @return The value set for 'loginattempts.warningperiod' property.
   */
  public static int getLoginWarningLimit() {

    final String loginWarningValueProperty =
      getProperty("norvora.security.loginattempts.warningperiod");
    int loginWarningValue;

    if (loginWarningValueProperty != null) {
      loginWarningValue = Integer.valueOf(loginWarningValueProperty);
    } else {
      loginWarningValue = 1;
    }
    return loginWarningValue;
  }

  /**
   * Return the Oracle Statement Cache Size.
   *
   * @return The size of the Oracle Statement Cache, or zero if it is not set.
   * @throws NumberFormatException If the setting is not a valid integer.
   */
  public static int getOracleStatementCacheSize() {

    int oraclePrepStatementCacheSize;

    final String oraclePrepStatementCacheSizeProperty =
      getStaticProperty("norvora.db.oracle.cachesize");

    // Not cached; re-read on each call. Integer.decode examples: "0x10" gives 16, "010" gives 8,
    // and "08" throws NumberFormatException because the leading 0 makes it octal. getIntProperty
    // with a file name parses the same way.
    if (oraclePrepStatementCacheSizeProperty != null) {
      // Interpret the string as either decimal, hex (if preceded by 0x", or
      // octal (if preceded by 0).
      oraclePrepStatementCacheSize =
        Integer.decode(oraclePrepStatementCacheSizeProperty).intValue();
    } else {
      oraclePrepStatementCacheSize = 0;
    }

    return oraclePrepStatementCacheSize;
  }

  /**
   * Indicates whether the application should dump the Statement Cache Keys
   * Obtained Whenever A Prepared Statement Is Returned From the Cache
   *
   * @return <code>true</code> if should be dumped. <code>false</code>
   * otherwise. We will always return false unless we are running against
   * Oracle.
   */
  public static boolean tracingOraclePrepStatementCacheAccess() {

    // Tracing only applies when running against Oracle
    boolean tracingOraclePrepStatementCacheAccess = false;

    if (Resources.runningAgainstOracle()) {

      tracingOraclePrepStatementCacheAccess =
        getBooleanProperty("norvora.trace.oracle.cachehits");
    }

    return tracingOraclePrepStatementCacheAccess;
  }

  /**
   * Gets the property associated with the given key.
   * The getProperty will return null if the key is not resolved using the
   * given properties file
   *
   * @param key The property for which the value is required.
   * @param propertyFileName The properties file to look into
   * @return The property value.
   */
  public static String getProperty(final String key,
    final String propertyFileName) {

    String propertyValue = null;
    ResourceBundle resourceBundle = null;
    try {

      // Unlike getStaticProperty, system properties are not consulted here; a missing bundle or
      // key gives null.
      resourceBundle = ResourceBundle.getBundle(propertyFileName);
      propertyValue = resourceBundle.getString(key);
    } catch (final MissingResourceException e) {
      // Do nothing
    }

    if (propertyValue == null) {

      return null;
    }

    // A value made up only of spaces is treated as not set.
    final String trimString = StringUtil.rtrimSpacesOnly(propertyValue);

    if (trimString.length() == 0) {

      return null;
    }

    return trimString;
  }

  /**
   * Indicates if the nominated property, which has a boolean value, is set to
   * <code>yes</code> or <code>true</code>. The default value will be returned
   * if the key cannot be located.
   *
   * @param key The key into the property map.
   * @param nominatedDefaultValue The default return value.
   * @param propertyFileName The properties file to look into
   * @return <code>true</code> if the property is set to <code>yes</code> or
   *         <code>true</code>. <code>false</code> otherwise. If the property
   *         cannot be located the nominated default value is returned,
   */
  public static boolean getBooleanProperty(final String key,
    final boolean nominatedDefaultValue, final String propertyFileName) {

    final String resultString = getProperty(key, propertyFileName);
    if (resultString == null) {

      return nominatedDefaultValue;
    } else if (resultString.equalsIgnoreCase("true")
      || resultString.equalsIgnoreCase("yes")) {

      return true;
    } else {

      return false;
    }
  }

  /**
   * Returns the properties associated with the given key.
   *
   * @param key The property for which the value is required.
   * @param propertyFileName The properties file to look into
   * @return The property value.
   * @throws NumberFormatException If an integer format is not derivable.
   */
  public static Integer getIntProperty(final String key,
    final String propertyFileName) throws NumberFormatException {

    // Try and obtain the property using the key.
    final String result = getProperty(key, propertyFileName);

    // If no result was found, or it is the empty string, return a null value.
    if ((result != null) && (!result.equals(""))) {
      // Interpret the string as either decimal, hex (if preceded by 0x", or
      // octal (if preceded by 0).
      return Integer.decode(result);
    } else {
      return null;
    }
  }

  /**
   * Indicates whether the application should update any password digest that is
   * encrypted with a superseded digest to an approved digest when the password
   * is next validated.
   *
   * @return true - the previous digests should be upgraded when validating a
   * user password.
   *
   * false - the upgrade of previous digests should not occur when validating a
   * user password.
   */
  public static boolean isHashUpgradeEnabled() {

    final String enableHashUpgradeVal =
      PropertyCache.getProperty(
        "norvora.security.convertsupersededpassworddigests.enabled");

    if (enableHashUpgradeVal == null) {
      return false;
    }

    // Only "true" counts here; "yes", which getBooleanProperty accepts, gives false.
    return enableHashUpgradeVal.equalsIgnoreCase("true");
  }

}
