package norvora.util.resources;

import norvora.util.transaction.DatabaseConnection;
import norvora.util.transaction.SQLQueryCacheAdmin;
import norvora.util.transaction.TransactionInfo;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * This class is responsible for turning a property cache load into an
 * ArrayList.
 */
public class PropertyCacheLoader {

    // _________________________________________________________________________
    /** name column */
    private static final String kNameColumn = "Name";

    /** value column */
    private static final String kValueColumn = "Value";

    /** SQL Query to load dynamic properties */
    private static final String kSQLQuery = "SELECT NAME, VALUE FROM PROPERTIES";

    // _________________________________________________________________________
    /**
     * Returns the list of dynamic properties
     * 
     * @return ArrayList
     * 
     * @throws Exception
     */
    public ArrayList<PropertyDetails> getProperties() throws Exception {

        ArrayList<PropertyDetails> properties = new ArrayList<PropertyDetails>();

        Connection connection = null;
        try {

            // In the application server, read the properties outside the
            // current transaction.
            if (Configuration.runningInAppServer()) {

                // In the application server the SQL query cache is disabled and the caller's
                // transaction is suspended, so the read runs outside it.
                SQLQueryCacheAdmin.disableSQLQueryCache();

                // A NullPointerException here means no TransactionInfo exists yet. An empty one is
                // set and the suspend retried once, and any failure of the retry propagates.
                try {
                    TransactionInfo.suspendTransaction();
                } catch (NullPointerException npe) {
                    /* TransactionInfo may not be initialised at this point,
                     * so set an empty one and retry the suspend.
                     */
                    TransactionInfo.setTransactionInfo(null, null, null, null);
                    TransactionInfo.suspendTransaction();
                }

                SQLQueryCacheAdmin.disableSQLQueryCache();
            }

            if (Configuration.runningInAppServer()) {
                // The server connection belongs to the transaction info and is not closed here.
                // Outside the server a dedicated connection is opened, then committed and closed
                // in the finally block.
                connection = TransactionInfo.getInfo().getInfoConnection();
            } else {
                connection = DatabaseConnection.getDatabaseConnection();
            }

            if (!Configuration.runningInAppServer()) {
                connection.setAutoCommit(false);
            }

            Statement statement = connection.createStatement();

            ResultSet resultSet = statement.executeQuery(kSQLQuery);

            String name, value;

            while (resultSet.next()) {

                // JDBC column labels are matched case-insensitively, so "Name" and "Value" match
                // NAME and VALUE in the query.
                name = resultSet.getString(kNameColumn);
                value = resultSet.getString(kValueColumn);

                if (value != null) {
                    value = StringUtil.rtrimSpacesOnly(value);
                }

                if (name != null) {
                    name = StringUtil.rtrimSpacesOnly(name);
                }

                // Null names and values are kept here and filtered later by
                // PropertyCache.putProperty.
                PropertyDetails property = new PropertyDetails(name, value);
                properties.add(property);
            }

            // close the result set and statement
            resultSet.close();
            statement.close();

        } finally {

            // Outside the server the read is committed and the connection closed. Inside, the
            // suspended transaction is resumed, and a resume failure is only printed, so it never
            // replaces an exception thrown by the query.
            if (!Configuration.runningInAppServer()) {
                if (connection != null)
                    connection.commit();
                if (connection != null)
                    connection.close();
            } else {

                try {
                    TransactionInfo.resumeTransaction(true);
                } catch (Exception re) {
                    re.printStackTrace(System.out);
                }
            }
        }

        return properties;
    }
}
