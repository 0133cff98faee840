package norvora.util.jmx;

import norvora.util.configuration.NorvoraConfiguration;
import norvora.util.configuration.NorvoraConfigurationUtil;
import norvora.util.resources.PropertyCache;

import java.lang.management.ManagementFactory;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Pattern;

import javax.management.JMException;
import javax.management.ObjectName;

/**
 * Base of the Norvora MBeans. It registers the MBean with the platform MBean
 * server and passes on the property changes the property cache reports.
 * <p>
 * Statistics are kept under the generic username "-" for all users, and
 * apart for each user whose name matches the regular expression of property
 * <code>norvora.jmx.statistics_username_pattern</code> (none when it is not
 * set).
 */
public abstract class NorvoraMBeanAbstract {

  /** The property holding the pattern of the usernames kept apart. */
  private static final String kUsernamePatternProperty =
    "norvora.jmx.statistics_username_pattern";

  /** The username under which the statistics of all users are kept. */
  private static final String kGenericUsername = "-";

  /** Where the MBean reads its settings. */
  protected final Context context = new Context();

  /** The current username pattern, null when none is set. */
  protected volatile String patternUsername;

  /** {@link #patternUsername} compiled. */
  private volatile Pattern usernamePattern;

  /**
   * Reads the MBean's settings; called on registration and when the whole
   * configuration has been reloaded.
   */
  protected abstract void initialize();

  /**
   * Called when a property has changed.
   *
   * @param propertyId The name of the property.
   */
  protected abstract void handleConfigurationChange(Object propertyId);

  /**
   * Called when the username pattern has changed.
   */
  protected abstract void handleUsernamePatternChange();

  /**
   * Registers the MBean with the platform MBean server and lets it follow
   * the changes of the configuration.
   *
   * @param name The name to register the MBean under.
   * @throws JMException If the MBean server refuses the MBean.
   */
  public void register(final ObjectName name) throws JMException {

    readUsernamePattern();
    initialize();
    ManagementFactory.getPlatformMBeanServer().registerMBean(this, name);
    PropertyCache.getObservable().addObserver(new Observer() {
      @Override
      public void update(final Observable observable, final Object propertyId) {
        configurationChanged(propertyId);
      }
    });
  }

  /**
   * Hands a change of the property cache on to the MBean.
   *
   * @param propertyId The name of the changed property, null when the whole
   *          cache has been reloaded.
   */
  private void configurationChanged(final Object propertyId) {

    if (propertyId == null) {
      if (readUsernamePattern()) {
        handleUsernamePatternChange();
      }
      initialize();
      return;
    }
    if (kUsernamePatternProperty.equals(propertyId) && readUsernamePattern()) {
      handleUsernamePatternChange();
    }
    handleConfigurationChange(propertyId);
  }

  /**
   * Reads the username pattern.
   *
   * @return true if it has changed.
   */
  private boolean readUsernamePattern() {

    final String pattern = context.getConfiguration().getString(
      kUsernamePatternProperty);

    if (Objects.equals(pattern, patternUsername)) {
      return false;
    }
    usernamePattern = pattern == null ? null : Pattern.compile(pattern);
    patternUsername = pattern;
    return true;
  }

  /**
   * Gives the key under which a user's statistics are kept.
   *
   * @param username The username.
   * @return The username if it matches the username pattern, else the
   *         generic username.
   */
  protected String getUsernameKey(final String username) {

    final Pattern pattern = usernamePattern;

    if (pattern != null && username != null
      && pattern.matcher(username).matches()) {
      return username;
    }
    return kGenericUsername;
  }

  /**
   * @param username A username key.
   * @return true if it is the generic username.
   */
  protected boolean isGenericUsername(final String username) {
    return kGenericUsername.equals(username);
  }

  /**
   * What an MBean reads its settings from.
   */
  protected static final class Context {

    /**
     * @return The Norvora configuration.
     */
    public NorvoraConfiguration getConfiguration() {
      return NorvoraConfigurationUtil.getConfiguration();
    }
  }
}
