package norvora.util.security;

import norvora.util.exception.AppRuntimeException;
import norvora.util.message.INFRASTRUCTURE;

import java.io.Serializable;
import java.security.Principal;

/**
 *
 * Representation of a user. The user's name is set when the instance
 * is initalized and cannot be changed.
 * <p>
 * Because the only state is immutable, instances can be easily shared
 * between threads without the need for synchronization.
 *
 *
 */
public class NorvoraPrincipal implements Principal, Serializable {

  /**
   * The default serial version UID for serializable classes.
   */
  private static final long serialVersionUID = 1L;

  /** The case sensitive name */
  private final String norvoraUserName;

  /**
   * Constructs a <code>NorvoraPrincipal</code> object with the specifed name.
   * Note that this constructor does not check that the User has not been
   * created previously.
   *
   * @param username case sensitive string representing the user's name
   *
   * @throws AppRuntimeException when the username is <code>null</code>
   *
   */
  public NorvoraPrincipal(String username) throws AppRuntimeException {

    // Rejecting null here lets getName, hashCode, equals and toString use the name without checks.
    // An empty name is accepted.
    if (username == null)
      throw new AppRuntimeException(INFRASTRUCTURE.RUN_ID_EMPTY_USER);

    norvoraUserName = username;
  }

  /**
   * Returns the name of this principal.
   *
   * @return the name of this principal.
   */
  public String getName() {

    return norvoraUserName;
  }

  /**
   * Produce a hash code based on the username.
   *
   * @return this object's hash code
   */
  public int hashCode() {

    // Uses the same field as equals, so equal principals share a hash code.
    return norvoraUserName.hashCode();
  }

  /**
   * Returns true if the specified Object is also a NorvoraPrincipal with the same
   * username.
   *
   * @return true if obj == this or obj's class is the same and it has the same
   *  username.
   */
  public boolean equals(Object obj) {

    if (this == obj) return true;

    // Exact class match: a subclass instance never equals a NorvoraPrincipal with the same name,
    // which keeps equals symmetric.
    if (obj == null
        || (obj != null && !obj.getClass().equals(this.getClass()))) {
      return false;
    }

    NorvoraPrincipal that = (NorvoraPrincipal) obj;

    // Case-sensitive comparison, so "ABC" and "abc" are different principals.
    return (this.norvoraUserName.equals(that.norvoraUserName));
  }

  /**
   * Return the user's name when converted to string
   *
   * @return the user's name.
   */
  public String toString() {

    return norvoraUserName;
  }
}
