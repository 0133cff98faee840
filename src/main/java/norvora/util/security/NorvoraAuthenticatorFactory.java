package norvora.util.security;

import norvora.util.exception.AppRuntimeException;
import norvora.util.message.INFRASTRUCTURE;
import norvora.util.resources.Configuration;
import norvora.util.resources.StringUtil;

/**
 *
 * Factory for <code>NorvoraAuthenticator</code> and
 * <code>CustomAuthenticator</code> implementations.
 *
 */
public final class NorvoraAuthenticatorFactory {

  // ___________________________________________________________________________
  private static final String kDefaultAuthenticatorImpl =
      "norvora.util.internal.security.impl.NorvoraRDBMSAuthenticatorImpl";

  private static final String kIdentityOnlyAuthenticatorImpl =
      "norvora.util.internal.security.impl.IdentityOnlyAuthenticatorImpl";

  private static final String kEASAuthenticatorImpl =
      "norvora.util.internal.security.impl.EASAuthenticatorImpl";

  private static NorvoraAuthenticator stAuthenticator = null;

  private static CustomAuthenticator stCustomAuthenticator = null;

  private NorvoraAuthenticatorFactory() {
  }

  /**
   * Returns an authenticator class implementation. If the user type is
   * null, empty or INTERNAL then either the identity only or the default
   * authenticator is used.
   *
   * If the user type is not internal, i.e. EXTERNAL, then external
   * authentication is used.
   *
   * Only a single instance of an implementation is created per JVM for
   * Internal accesses and a new instance created for each call for
   * External accesses.
   *
   * @param UserType the user type
   * @param identityOnly true if only identity authentication is permitted, i.e.
   * cannot authenticate the user's password
   *
   * @return Instance of the NorvoraAuthenticator
   * @throws AppRuntimeException If the authenticator implementation
   * cannot be found.
   */
  static NorvoraAuthenticator getAuthenticator(String UserType,
      boolean identityOnly) throws AppRuntimeException {

    boolean externalUser = true;

    // Exact, case-sensitive match: only null, "" or "INTERNAL" count as internal. Any other value,
    // including "internal", takes the external path.
    if (UserType == null || UserType.equals("") || UserType.equals("INTERNAL")) {
      externalUser = false;
    }

    // Does an authenticator already exist for non external users ?
    if (!externalUser && (stAuthenticator != null)) {
      // The first internal call decides the implementation. Later calls get that instance whatever
      // identityOnly they pass.
      return stAuthenticator;
    }

    // Each implementation is loaded by class name and needs an accessible no-arg constructor.
    try {
      if (externalUser) {
        // External users get a fresh instance on every call; it is never stored.
        return ((NorvoraAuthenticator) Class.forName(kEASAuthenticatorImpl)
            .newInstance());
      } else if (identityOnly) {
        stAuthenticator =
            ((NorvoraAuthenticator) Class.forName(kIdentityOnlyAuthenticatorImpl)
                .newInstance());
      } else {
        stAuthenticator =
            (NorvoraAuthenticator) Class.forName(kDefaultAuthenticatorImpl)
                .newInstance();
      }
    } catch (ClassNotFoundException e) {
      e.printStackTrace(System.out);
      throw new AppRuntimeException(e);
    } catch (IllegalAccessException e) {
      e.printStackTrace(System.out);
      throw new AppRuntimeException(e);
    } catch (InstantiationException e) {
      e.printStackTrace(System.out);
      throw new AppRuntimeException(e);
    }

    // Reached only on the internal path, holding the instance just stored.
    return stAuthenticator;
  }

  /**
   * Returns an instance of a custom authenticator, if one has been specified,
   * or null otherwise.
   *
   * Only a single instance of an implementation is expected per JVM.
   *
   * @return Instance of the CustomAuthenticator
   *
   * @throws AppRuntimeException If the instance of Custom Authenticator
   * Implementation cannot be found.
   */
  public static CustomAuthenticator getCustomAuthenticator()
      throws AppRuntimeException {
    final String customAuthenticationClass = Configuration
        .getProperty("norvora.custom.authentication.implementation");

    // Checked before the cache, so the property is read on every call. Clearing it makes this
    // return null even after an instance was created.
    if (StringUtil.isNullOrEmpty(customAuthenticationClass)) {
      return null;
    }

    // Does an authenticator already exist ?
    if (stCustomAuthenticator != null) {
      return stCustomAuthenticator;
    }

    try {
      stCustomAuthenticator = (CustomAuthenticator) Class
          .forName(customAuthenticationClass).newInstance();

      return stCustomAuthenticator;
    } catch (final ClassNotFoundException e) {
      throw new AppRuntimeException(
          INFRASTRUCTURE.RUN_ID_CUSTOM_AUTHENTICATION_ERROR, e);
    } catch (final IllegalAccessException e) {
      throw new AppRuntimeException(
          INFRASTRUCTURE.RUN_ID_CUSTOM_AUTHENTICATION_ERROR, e);
    } catch (final InstantiationException e) {
      throw new AppRuntimeException(
          INFRASTRUCTURE.RUN_ID_CUSTOM_AUTHENTICATION_ERROR, e);
    } catch (final ClassCastException e) {
      // Raised when the configured class does not implement CustomAuthenticator.
      throw new AppRuntimeException(
          INFRASTRUCTURE.RUN_ID_CUSTOM_AUTHENTICATION_ERROR, e);
    }
  }

}
