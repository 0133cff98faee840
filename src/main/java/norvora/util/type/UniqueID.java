package norvora.util.type;

import norvora.util.exception.AppException;
import norvora.util.exception.LocalisableString;
import norvora.util.message.INFRASTRUCTURE;
import norvora.util.resources.Configuration;
import norvora.util.resources.Trace;
import norvora.util.transaction.DatabaseConnection;
import norvora.util.transaction.TransactionInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * The key server: hands out ids that are unique within a key set across all
 * servers sharing the database. Each key set is one row of the table
 * KEYSERVER, holding the first id of the next free block and the block size.
 * A server reserves a whole block with one UPDATE committed on its own
 * connection, outside the caller's transaction, and then hands out the ids of
 * that block from memory.
 */
public final class UniqueID {

  /** The key set used when none is named. */
  private static final String kDefaultKeySet = "DEFAULT";

  /** Moves the next free block of a key set on by one block. */
  private static final String kReserveBlock = "UPDATE KEYSERVER"
    + " SET NEXTUNIQUEIDBLOCK = NEXTUNIQUEIDBLOCK + BLOCKSIZE"
    + " WHERE KEYSETNAME = ?";

  /** Reads the end of the block just reserved and its size. */
  private static final String kReadBlock = "SELECT NEXTUNIQUEIDBLOCK,"
    + " BLOCKSIZE FROM KEYSERVER WHERE KEYSETNAME = ?";

  /**
   * The ids left in memory, per key set: the next id to hand out and the last
   * id of the block.
   */
  private static final Map<String, long[]> stBlocks =
    new HashMap<String, long[]>();

  private UniqueID() {
  }

  /**
   * Gets the next unique id of the default key set.
   *
   * @return The id.
   * @throws AppException If no block of ids can be reserved.
   */
  public static long nextUniqueID() throws AppException {
    return nextUniqueID(kDefaultKeySet);
  }

  /**
   * Gets the next unique id of a key set.
   *
   * @param keySet The name of the key set.
   * @return The id.
   * @throws AppException If the key set does not exist or no block of ids can
   * be reserved.
   */
  public static synchronized long nextUniqueID(final String keySet)
    throws AppException {
    long[] block = stBlocks.get(keySet);
    if (block == null || block[0] > block[1]) {
      block = reserveBlock(keySet);
      stBlocks.put(keySet, block);
    }
    final long id = block[0]++;
    if (Trace.atLeast(Trace.kTraceUltraVerbose)) {
      Trace.kTopLevelLogger.info(new LocalisableString(
        INFRASTRUCTURE.LOG_ID_UNIQUE_ID_GENERATED).arg(id).arg(keySet)
        .getMessage());
    }
    return id;
  }

  /**
   * Reserves the next block of a key set in a transaction of its own: on a
   * connection of its own when running standalone, in a new JTA transaction
   * (the caller's being suspended) in an application server.
   */
  private static long[] reserveBlock(final String keySet) throws AppException {
    try {
      if (Configuration.runningInAppServer()) {
        TransactionInfo.suspendTransaction();
        boolean reserved = false;
        try {
          final long[] block = reserveBlock(
            TransactionInfo.getInfo().getInfoConnection(), keySet);
          reserved = true;
          return block;
        } finally {
          TransactionInfo.resumeTransaction(!reserved);
        }
      }
      final Connection connection = DatabaseConnection.getDatabaseConnection();
      try {
        connection.setAutoCommit(false);
        try {
          final long[] block = reserveBlock(connection, keySet);
          connection.commit();
          return block;
        } catch (final Exception e) {
          connection.rollback();
          throw e;
        }
      } finally {
        connection.close();
      }
    } catch (final AppException e) {
      throw e;
    } catch (final Exception e) {
      throw new AppException(INFRASTRUCTURE.RUN_ID_RUNTIME, e).arg(
        e.toString());
    }
  }

  private static long[] reserveBlock(final Connection connection,
    final String keySet) throws SQLException, AppException {
    PreparedStatement update = null;
    PreparedStatement read = null;
    try {
      update = connection.prepareStatement(kReserveBlock);
      read = connection.prepareStatement(kReadBlock);
      update.setString(1, keySet);
      if (update.executeUpdate() != 1) {
        throw new AppException(INFRASTRUCTURE.RUN_ID_KEY_SET_NOT_FOUND)
          .arg(keySet);
      }
      read.setString(1, keySet);
      final ResultSet resultSet = read.executeQuery();
      try {
        resultSet.next();
        final long end = resultSet.getLong(1);
        final long[] block = {end - resultSet.getInt(2), end - 1};
        if (Trace.atLeast(Trace.kTraceVerbose)) {
          Trace.kTopLevelLogger.info(new LocalisableString(
            INFRASTRUCTURE.LOG_ID_KEY_SET_BLOCK_ALLOC).arg(keySet)
            .arg(block[0]).arg(block[1]).getMessage());
        }
        return block;
      } finally {
        resultSet.close();
      }
    } finally {
      try {
        if (read != null) {
          read.close();
        }
      } finally {
        if (update != null) {
          update.close();
        }
      }
    }
  }
}
