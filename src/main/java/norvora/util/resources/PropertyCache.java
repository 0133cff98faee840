package norvora.util.resources;

import norvora.util.exception.AppRuntimeException;
import norvora.util.message.INFRASTRUCTURE;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Observable;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * This class is responsible for loading and exposing configuration properties
 * to the application.
 */
public final class PropertyCache {

    // ___________________________________________________________________________
    /** Object on which to synchronize */
    private static final Object kCacheLock = new Object();

    // ___________________________________________________________________________
    /** cache of configuration properties */
    private static Map<String, String> stPropertiesCache;

    static {
        // The static load passes true, so only Bootstrap and system properties are read and class
        // loading never reaches the database. Failures are ignored. stCacheInitialized stays false
        // even on success, so the first read still runs initializeCache, which can add the dynamic
        // properties.
        try {
            loadCache(true);
        } catch (Exception e) {
            // don't worry if can't load the cache here since
            // the getProperty method will try again if unloaded

        }
    }

    // ___________________________________________________________________________
    /** This class can never be inherited or instantiated */
    private PropertyCache() {

    }

    // ___________________________________________________________________________
    /** Class used to manage setting the dirty flag ensure notification */
    static class PropertyCacheObservable extends Observable {

        /**
         * Observable.setChanged is protected, and notifyObservers does nothing unless the changed
         * flag is set. Widening it to public lets the static methods here mark the observable
         * changed before each notification.
         */
        @Override
        public void setChanged() {
            super.setChanged();
        }
    }

    // ___________________________________________________________________________
    /** flag indicating if cache is initialized */
    private static boolean stCacheInitialized;

    // ___________________________________________________________________________
    /** class to assist in loading of dynamic properties */
    private static PropertyCacheLoader stPropertyLoader;

    // ___________________________________________________________________________
    /** class used to manage notifying observers */
    private static PropertyCacheObservable stObservable = new PropertyCacheObservable();

    // ___________________________________________________________________________
    /**
     * Returns <code>Observable</code> object used for notifying of changes to
     * the Property Cache.
     * 
     * @return <code>Observable</code> object
     */
    public static Observable getObservable() {
        // Observers get the property name as the argument after setProperty, and null after a
        // reload or setProperties.
        return stObservable;
    }

    // ___________________________________________________________________________
    /**
     * Gets the property from the property cache.
     * 
     * @param name
     *            Property name
     * @return property value
     */
    public static String getProperty(String name) throws AppRuntimeException {
    
        // The cache loads lazily. initializeCache leaves the flag false when it throws, so every
        // later call tries the load again.
        if (!stCacheInitialized) {
            initializeCache();
        }
    
        synchronized (kCacheLock) {
            return stPropertiesCache.get(name);
        }
    }

    // ___________________________________________________________________________
    /**
     * Sets a property within the cache. This <strong>will not</strong> update
     * any property defined within the database.
     * <p>
     * A property set will also override any pre-existing property. A null or
     * empty value removes the property from the cache.
     * </p>
     * <b>This method is thread safe.</b>
     * 
     * @param name
     *            Property name.
     * @param value
     *            The value to set. Trailing spaces will be trimmed.
     * @throws AppRuntimeException
     *             inherits all runtime exceptions
     */
    public static void setProperty(String name, String value)
        throws AppRuntimeException {

        if (!stCacheInitialized) {
            initializeCache();
        }

        // The name is stored as given, without the trailing-space trim that putProperty applies to
        // keys.
        synchronized (kCacheLock) {

            // value should be null when you want to delete that value
            if (value != null && !value.equals("")) {
                stPropertiesCache.put(name,
                    StringUtil.rtrimSpacesOnly(value));
            } else {
                stPropertiesCache.remove(name);
            }

        }

        // Observers are notified after the lock is released, with the property name as the
        // argument. A removal notifies as well.
        stObservable.setChanged();
        stObservable.notifyObservers(name);
    }

    // ___________________________________________________________________________
    /**
     * Converts a property into an integer.
     * 
     * @param name
     *            Property name
     * 
     * @return int
     */
    public static Integer getIntProperty(String name)
        throws NumberFormatException {

        // Null or empty returns null. Integer.decode also accepts hex and octal: "0x1F" gives 31,
        // "#10" gives 16 and "010" gives 8. Non-numeric text throws NumberFormatException.
        String result = getProperty(name);
        if (result == null || result.equals("")) {
            return null;
        } else {
            return Integer.decode(result);
        }
    }

    // ___________________________________________________________________________
    /**
     * Converts a property into a boolean.
     * 
     * @param name
     *            Property name
     * 
     * @return boolean
     */
    public static boolean getBooleanProperty(String name) {

        // Only "true" or "yes", in any case, count as true. Anything else, including "1" or "on",
        // and a missing property are false.
        String value = getProperty(name);
        if (value == null) {
            return false;
        } else
            return value.equalsIgnoreCase("true")
                    || value.equalsIgnoreCase("yes");
    }

    // ___________________________________________________________________________
    /**
     * Resets/reloads the property cache.
     * 
     * @throws AppRuntimeException
     *             inherits all runtime exceptions
     */
    public static void resetCache() throws AppRuntimeException {

        // check the delcarative locations for disabling dynamic properties
        boolean disableDyanmicProps = false;
        // The disable flag is read from the cache as it stands before the reload, so it must
        // already be present from an earlier load or setProperty. With no cache yet, dynamic
        // properties are loaded.
        String disableDynamicProperties = stPropertiesCache == null ? null
            : stPropertiesCache.get("norvora.disable.dynamic.properties");
        if (disableDynamicProperties != null) {

            disableDyanmicProps =
                disableDynamicProperties.equalsIgnoreCase("true")
                        || disableDynamicProperties.equalsIgnoreCase("yes");
        }
        resetCache(disableDyanmicProps);
    }

    // ___________________________________________________________________________
    /**
     * Resets/reloads the property cache.
     * 
     * @param disableDynamicProperties
     *            - true to disable dynamic properties
     * 
     * @throws AppRuntimeException
     *             inherits all runtime exceptions
     */
    public static void resetCache(boolean disableDynamicProperties)
        throws AppRuntimeException {

        // Any load failure, including a database one, is rethrown as AppRuntimeException.
        // loadCache replaces the map only at its end, so a failed reload keeps the previous
        // properties and sends no notification.
        try {
            loadCache(disableDynamicProperties);
            stObservable.setChanged();
            stObservable.notifyObservers();
        } catch (Exception e) {
            throw new AppRuntimeException(INFRASTRUCTURE.RUN_ID_PROPERTY_CACHE_LOAD_FAILURE,
                e);
        }
    }

    // ___________________________________________________________________________
    /**
     * Returns the Properties object stroing all properties and values. This
     * returns a copy of the properties - so any changes to this object wont
     * effect the actual cache
     * 
     * @return Properties
     */
    public static Properties getProperties() throws AppRuntimeException {

        if (!stCacheInitialized) {
            initializeCache();
        }

        // The copy is built under the lock, so changes to the returned Properties never reach the
        // cache and a concurrent setProperty cannot alter the map mid-iteration.
        Properties properties = new Properties();
        synchronized (kCacheLock) {
            Iterator<String> iterator = stPropertiesCache.keySet().iterator();
            String key;
            while (iterator.hasNext()) {
                key = iterator.next();
                properties.put(key, stPropertiesCache.get(key));
            }
        }
        return properties;
    }

    // ___________________________________________________________________________
    /**
     * Allows you to set the entire properties cache to a new set of properties.
     * All existing cached properties will no longer exist
     * 
     * @param properties
     *            Properties
     */
    public static void setProperties(Properties properties) {

        // The new map is built outside the lock and swapped in whole, so readers see either the
        // old set or the new one. Keys are trimmed and null or empty values dropped, as in
        // loadCache. Properties.getProperty returns null for non-String values, so such entries
        // are skipped.
        Map<String, String> tempCache = new HashMap<String, String>();
        Iterator<Object> iterator = properties.keySet().iterator();
        String key;
        while (iterator.hasNext()) {
            key = (String) iterator.next();
            putProperty(key, properties.getProperty(key), tempCache);
        }

        synchronized (kCacheLock) {
            stPropertiesCache = tempCache;
            // Marking the cache initialized stops a later read from calling initializeCache and
            // overwriting this set with a fresh load.
            stCacheInitialized = true;
        }

        stObservable.setChanged();
        stObservable.notifyObservers();
    }

    // ___________________________________________________________________________
    /**
     * Initializes the cache of properties for the first time
     * 
     * @throws AppRuntimeException
     *             inherits all runtime exceptions
     */
    private static void initializeCache() throws AppRuntimeException {

        // Before the first successful static load the cache is null, so dynamic properties are
        // loaded unless an earlier load left the disable flag in the cache.
        String disableDynamicProperties = stPropertiesCache == null ? null
            : stPropertiesCache.get("norvora.disable.dynamic.properties");

        boolean disableDyanmicProps = false;
        if (disableDynamicProperties != null) {

            disableDyanmicProps =
                disableDynamicProperties.equalsIgnoreCase("true")
                        || disableDynamicProperties.equalsIgnoreCase("yes");
        }

        try {
            loadCache(disableDyanmicProps);
            // The flag is set only after the new map is in place. On failure it is left false, so
            // the next access retries.
            stCacheInitialized = true;

        } catch (Exception e) {
            e.printStackTrace(System.out);
            stCacheInitialized = false;
            throw new AppRuntimeException(INFRASTRUCTURE.RUN_ID_PROPERTY_CACHE_LOAD_FAILURE,
                e);
        }

        // This runs only after a successful load, because a failed load throws before reaching it.
        Trace.initialiseLogger();
    }

    // ___________________________________________________________________________
    /**
     * Loads the cache
     * 
     * @param disableDynamicProperties
     *            - true to disable loading of dynamic properties
     * @throws Exception
     */
    private static synchronized void loadCache(
        boolean disableDynamicProperties) throws Exception {

        // Use a temporary map in case any database calls
        // need to use the property cache

        Map<String, String> tempCache = new HashMap<String, String>();

        // The loader is created lazily and reused. loadCache is synchronized on the class, which
        // keeps two loads from running at once.
        PropertyCacheLoader loader = getPropertyLoader();

        ResourceBundle resourceBundle = null;

        // Each step below puts into the same map, so a later step overrides an earlier one for the
        // same key. The precedence is system properties, then the database, then Bootstrap.
        try {

            // Step 1 - load static bootstrap configuration
            resourceBundle = ResourceBundle.getBundle("Bootstrap");
            Enumeration<String> enumeration = resourceBundle.getKeys();
            String key, value;
            while (enumeration.hasMoreElements()) {
                key = enumeration.nextElement();
                value = resourceBundle.getString(key);
                putProperty(key, value, tempCache);
            }

        } catch (MissingResourceException e) {
            // the bootstrap bundle is optional
        }

        // Step 2 - load dynamic configuration
        if (!disableDynamicProperties) {
            // Rows whose name is null, or whose value is null or empty, are dropped by
            // putProperty.
            ArrayList<PropertyDetails> properties = loader.getProperties();
            for (PropertyDetails property : properties) 
            {
              putProperty(property.getPropertyName(), property.getPropertyValue(), tempCache);
            }
        }

        // Step 3 - load any system properties passed in at runtime
        // Note, these will override anything else
        Properties systemProperties = System.getProperties();
        // Every JVM system property, such as java.version, is copied into the cache as well.
        Iterator<Object> iterator = systemProperties.keySet().iterator();
        String key, value;
        while (iterator.hasNext()) {
            key = (String) iterator.next();
            // Need to convert the key to a String
            value = systemProperties.getProperty(key);
            putProperty(key, value, tempCache);
        }

        // The cache is replaced only here, so a failure in any step leaves the previous map
        // untouched and readers never see a half-built one.
        synchronized (kCacheLock) {
            stPropertiesCache = tempCache;
        }
    }

    // ___________________________________________________________________________
    /**
     * Puts a property name/value pair into the appropriate internal storage.
     * The property will be trimmed of trailing spaces.
     * 
     * The propertyName will be trimmed of trailing spaces prior to setting.
     * Null or empty values are skipped.
     * 
     * @param key
     *            property name
     * @param value
     *            property value
     */
    private static void putProperty(String key, String value,
        Map<String, String> map) {

        if (key == null) {
            return;
        }

        if (value == null || value.equals("")) {
            return;
        }

        map.put(StringUtil.rtrimSpacesOnly(key),
            StringUtil.rtrimSpacesOnly(value));
    }

    // ___________________________________________________________________________
    /**
     * Returns a property loader
     * 
     * @return PropertyLoader
     */
    private static PropertyCacheLoader getPropertyLoader() {

        // This method is not synchronized itself. It is only called from loadCache, which holds
        // the class lock.
        if (stPropertyLoader == null) {
            stPropertyLoader = new PropertyCacheLoader();
        }

        return stPropertyLoader;
    }

}
