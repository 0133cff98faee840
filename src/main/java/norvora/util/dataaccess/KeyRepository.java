package norvora.util.dataaccess;

import norvora.util.resources.DatabaseShortname;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Hashtable;

/**
 * Repository for tracking last known IDs (i.e.
 * primary keys) inserted into the database.
 *
 */
public final class KeyRepository {

  // instance of the item that was used to
  // add the last EntityKeyInfo in the internal repository
  private static EntityKeyInfo stLastKeyInfo;

  /**
   * The repository for the last inserted associated entity keyed by
   * the entity name. This is stored in a {@link EntityKeyMapper} which is a
   * private class of the repository. No <code>EntityKeyMapper</code> instance
   * will be exposed to external classes i.e. only {@link EntityKeyInfo}
   * instances are provided to these clients.
   */
  private static Hashtable<String, EntityKeyMapper> stEntityKeys =
    new Hashtable<>(200);

  /**
   * Struct class for holding entity key information
   */
  public static class EntityKeyInfo {

    /**
     * The shortened entity name.
     */
    private String entityName;

    /**
     * The entity key struct.
     */
    private Object entityKey;

    /**
     * The unique ID value of the entity.
     */
    private long uniqueId;

    /**
     * This flag is set when the Unique ID is set. The default value is false.
     * TRUE means the Entity got a Unique ID.<br/>
     * FALSE means the Entity does not have a Unique ID, hence uniqueID is not used.
     */
    private boolean hasUniqueId;

    /**
     * Gets the entity name.
     *
     * @return String
     * the Entity name.
     */
    public String getEntityName() {

      return this.entityName;
    }

    /**
     * Gets the entity key.
     *
     * @return Object
     * the Entity key.
     */
    public Object getEntityKey() {

      return this.entityKey;
    }

    /**
     * Gets the Unique ID.
     *
     * @return long the uniqueId
     */
    public long getUniqueID() {

      return this.uniqueId;
    }

    /**
     * This boolean flag indicate whether current Entity has Unique Id or not
     * <b>true</b> if Entity has Unique Id, otherwise <b>false</b>.
     *
     * @return the hasUniqueId
     */
    public boolean hasUniqueID() {

      return this.hasUniqueId;
    }

  }

  /**
   * Repository mapper for storing the entity keys.
   */
  private static final class EntityKeyMapper {

    /**
     * The key information for the entities is kept in a
     * {@link EntityKeyInfo} instance.
     */
    private final EntityKeyInfo info;

    /**
     * The mapping information for the associated key structs is
     * kept in a {@link EntityKeyMapInfo} instance.
     */
    private final Hashtable<String, EntityKeyMapInfo> mappings;

    /**
     * Construct an EntityKeyMapper.
     *
     * @param entityName
     * the name of the entity (un-shortened name)
     * @param dtls
     * the dtls
     */
    EntityKeyMapper(final String entityName, final Object dtls) {
      // A mapper holds one EntityKeyInfo per entity and one field mapping per dtls class name.
      this.mappings = new Hashtable<>();
      this.info = new EntityKeyInfo();

      // The info is keyed by the shortened name, and the same shortening is applied on insert and
      // lookup.
      this.info.entityName = DatabaseShortname.shorten(entityName);
      this.info.uniqueId = 0;
      this.info.hasUniqueId = false;

      // Determine the full name of the entity key class using reflection
      final String keyClassName =
        dtls.getClass().getPackage().getName() + "." + entityName + "Key";

      // The key class is resolved as the dtls package plus the entity name plus "Key". For
      // example, a dtls in package a.b for entity "Person" gives "a.b.PersonKey". If it cannot be
      // loaded or instantiated, entityKey stays null and the entity is never tracked.
      try {
        // Assign this to the KeyRepository
        this.info.entityKey = Class.forName(keyClassName).newInstance();
      } catch (final InstantiationException e) {
        this.info.entityKey = null;
      } catch (final IllegalAccessException e) {
        this.info.entityKey = null;
      } catch (final ClassNotFoundException e) {
        this.info.entityKey = null;
      }

      // Track the information
      set(dtls);
    }

    private static final class EntityKeyMapInfo {

      private Field[] mapOfKey;
      private Field[] mapOfDtls;

      // UniqueId mapping, set to true if this Entity has Unique identifier
      private boolean mapUid;

      // Hold the position of UniqueId in the Field array.
      private int uniqueIDPosition;
    }

    void set(final Object dtls) throws RuntimeException {

      Object o;
      EntityKeyMapInfo mapInfo;

      try {
        // Without a key instance nothing is mapped and stLastKeyInfo is left unchanged.
        if (this.info.getEntityKey() != null) {
          // Generate an entry for this key structure, if none available
          o = mappings.get(dtls.getClass().getName());
          // The field mapping is built once per dtls class and reused on later inserts.
          mapInfo = (o == null) ? setupMetaData(dtls)
            : (EntityKeyMapInfo) o;

          // Set the values in the key structure using reflection
          for (int i = 0; i < mapInfo.mapOfDtls.length; i++) {
            // Key fields with no matching dtls field are skipped, so they keep whatever value an
            // earlier insert left in them.
            if (mapInfo.mapOfDtls[i] != null) {
              // The same key object is overwritten on every insert, so an EntityKeyInfo handed out
              // earlier reflects the latest insert. Fields must be accessible, since setAccessible
              // is never called here.
              mapInfo.mapOfKey[i].set(this.info.getEntityKey(),
                mapInfo.mapOfDtls[i].get(dtls));
            }
          }
          // The unique id flag is recomputed on each insert, from the mapping of the dtls class
          // that was just inserted.
          this.info.hasUniqueId = mapInfo.mapUid;
          if (this.info.hasUniqueID()) {
            // The mapped field has primitive long type, so Field.get returns a boxed Long and this
            // cast holds.
            this.info.uniqueId =
              (Long) mapInfo.mapOfDtls[mapInfo.uniqueIDPosition].get(dtls);
          }

          // Finally, keep track of the last key added
          stLastKeyInfo = this.info;
        }
      } catch (final IllegalAccessException e) {
        throw new RuntimeException(e.getMessage());
      }
    }

    private EntityKeyMapInfo setupMetaData(final Object dtls) {

      // If there is no key for this entity, return null
      if (info.getEntityKey() == null) {
        // Only reached with a key instance from set, so this null is not returned in practice.
        return null;
      }

      // Get the list of declared fields in the two
      // structures (i.e. key and entity) involved
      final Field[] keyFields = info.getEntityKey().getClass()
        .getDeclaredFields();
      final Field[] dtlsFields = dtls.getClass().getDeclaredFields();

      // Construct a calculated mapping between these
      // two structures to avoid having to look up
      // the specific field every time we need it
      final EntityKeyMapInfo mapInfo = new EntityKeyMapInfo();
      int i, j; // indexes
      int numKeyFields = 0;

      // First of all establish how many entity key
      // fields we actually have (i.e. quick scan of
      // key structure)
      for (i = 0; i < keyFields.length; i++) {
        // Static fields are skipped so that class constants do not count as key fields.
        if (!Modifier.isStatic(keyFields[i].getModifiers())) {
          numKeyFields++;
        }
      }

      // Instantiate the map with the exact number of
      // fields required
      mapInfo.mapOfKey = new Field[numKeyFields];
      mapInfo.mapOfDtls = new Field[numKeyFields];

      // Go through the key structure fields and for
      // each, find and track the matching entity field
      numKeyFields = 0;
      for (i = 0; i < keyFields.length; i++) {
        if (!Modifier.isStatic(keyFields[i].getModifiers())) {
          mapInfo.mapOfKey[numKeyFields] = keyFields[i];
          // A match needs the same name, ignoring case, and exactly the same field type. The first
          // matching dtls field wins.
          for (j = 0; j < dtlsFields.length; j++) {
            // Match found
            if (keyFields[i].getName()
              .equalsIgnoreCase(dtlsFields[j].getName())
              && keyFields[i].getType().equals(dtlsFields[j].getType())) {
              mapInfo.mapOfDtls[numKeyFields] = dtlsFields[j];
              break;
            }
          }
          numKeyFields++;
        }
      }

      // Local variable to determine if this Entity has Unique Id or not
      // at the default value set to false.
      mapInfo.mapUid = false;

      // Determine if this Entity has Unique Id, and set the boolean flag
      // to true, along with recording its position.
      // The first mapped key field of type long is taken as the Unique Id.
      final int mapOfKeyLength = mapInfo.mapOfKey.length;
      // The first key field mapped to a primitive long is taken as the unique id. For example, key
      // fields (name String, caseID long) give position 1. A Long wrapper field does not qualify.
      if (mapOfKeyLength > 0) {
        for (i = 0; i < mapOfKeyLength; i++) {
          if ((mapInfo.mapOfDtls[i] != null) && mapInfo.mapOfDtls[i]
            .getType().equals(Long.TYPE)) {
            mapInfo.mapUid = true;
            mapInfo.uniqueIDPosition = i;
            break;
          }
        }
      }

      // Cache this mapping for the dtls class
      mappings.put(dtls.getClass().getName(), mapInfo);

      return mapInfo;
    }
  }

  /**
   * Constructor method.
   */
  private KeyRepository() {// Private Constructor
  }

  /**
   * Retrieve the entity key information from the repository,
   * identified by its entity name.
   *
   * @param entityName
   * the name of the entity (un-shortened name)
   * @return the entity key information or null if none is found for
   * the specified key
   */
  public static EntityKeyInfo getEntityKeyInfo(final String entityName) {

    // Callers pass the full entity name, and it is shortened here to match the stored key.
    final EntityKeyMapper mapper =
      stEntityKeys.get(DatabaseShortname.shorten(entityName));

    // The live info object is returned, so later inserts for the same entity change what the
    // caller sees.
    return (mapper == null) ? null : mapper.info;
  }

  /**
   * Returns the last added entity key information in an
   * internal repository. The repository stores entity information
   * keyed by the entity name.
   *
   * @return EntityKeyInfo information for the last inserted
   * entity into the internal repository
   */
  public static EntityKeyInfo getLastEntityKeyInfo() {

    // Null until an insert for an entity with a key class, and again after clearLastEntityKeyInfo.
    return stLastKeyInfo;
  }

  /**
   * Removes the last inserted key information from the repository.
   *
   * Note, no information pertaining to the last key inserted is
   * available from this point.
   */
  public static void clearLastEntityKeyInfo() {

    stLastKeyInfo = null;
  }

  /**
   * Restores the key repository to a known state.
   */
  public static void reset() {

    // Only the per-entity mappers are dropped. stLastKeyInfo keeps whatever it held.
    stEntityKeys = new Hashtable<>(200);
  }

  /**
   * Internal implementation of the storage of entity keys by
   * associated entity name.
   *
   * @param entityName
   * the name of the entity (un-shortened name)
   * @param dtls
   * the dtls
   */
  protected static void insert(final String entityName, final Object dtls) {

    final EntityKeyMapper mapper =
      stEntityKeys.get(DatabaseShortname
      .shorten(entityName));

    // The first insert for an entity builds a mapper, whose constructor records the dtls. Later
    // inserts update that mapper in place.
    if (mapper == null) {
      stEntityKeys.put(DatabaseShortname.shorten(entityName),
        new EntityKeyMapper(entityName, dtls));
    } else {
      mapper.set(dtls);
    }
  }
}
