package norvora.util.connectors.webservice;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.axis.MessageContext;

/**
 * Login callback handler of the web service providers: it answers the name
 * and password callbacks of a login with the credentials the caller supplied
 * in the current Axis message context.
 */
public class NorvoraCallbackHandler implements CallbackHandler {

  /**
   * Supplies the user name and password of the current message context.
   *
   * @param callbacks the callbacks of the login
   * @throws IOException never
   * @throws UnsupportedCallbackException for any other callback
   */
  @Override
  public void handle(final Callback[] callbacks) throws IOException,
    UnsupportedCallbackException {

    final MessageContext msgContext = MessageContext.getCurrentContext();

    for (final Callback callback : callbacks) {
      if (callback instanceof NameCallback) {
        ((NameCallback) callback).setName(msgContext.getUsername());
      } else if (callback instanceof PasswordCallback) {
        final String password = msgContext.getPassword();
        ((PasswordCallback) callback).setPassword(
          password == null ? null : password.toCharArray());
      } else {
        throw new UnsupportedCallbackException(callback);
      }
    }
  }

}
