/*
 * Keeps user records in a users table, reached through a static DbConnectionBroker pool that the
 * constructor builds from configuration properties. Each query or update takes a pooled connection
 * through getConnection, which turns auto-commit off. The write methods therefore commit on
 * success and roll back after an SQLException, and every method that takes a connection hands it
 * back to the pool in its finally block. Each write method first calls userExists, which takes and
 * frees its own connection, before opening a second connection for the write. Outside the
 * constructor, failures are logged and reported as false or null instead of being thrown to
 * callers.
 */
package org.cynorix.pasientlink.authenticator;

import com.javaexchange.dbConnectionBroker.DbConnectionBroker;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Wrapper class for storing user information in the database
 * 
 *
 */
public class AuthenticatorStorage {

    /**
     * Static, so one pool is shared by all instances, and it is replaced whenever another
     * AuthenticatorStorage is constructed.
     */
    private static DbConnectionBroker myDbBroker;
    private Logger logger;


    /**
     * Constructor of the AuthenticatorStorage class 
     * 
     * @param myProperties
     */
    public AuthenticatorStorage(Properties myProperties) {
        try {
            // The logger is fetched before the pool is built so the catch below can report a
            // failed setup.
            logger = Utility.getLogger();

            // Initialize database connection pool
            myDbBroker = new DbConnectionBroker(myProperties.getProperty("db_driver"),
                                                myProperties.getProperty("db_url"),
                                                myProperties.getProperty("db_username"),
                                                myProperties.getProperty("db_password"),
                                                new Integer(myProperties.getProperty("db_min_connections")).intValue(),
                                                new Integer(myProperties.getProperty("db_max_connections")).intValue(),
                                                myProperties.getProperty("db_logfile"),
                                                new Double(myProperties.getProperty("db_max_connection_time")).doubleValue() );
        } catch (Exception e) {
            logger.fatal("Could not create database connection or connection pool." +
                         " Check properties and database setup: " + e.getMessage());
            // Construction fails here instead of returning an object whose pool could not be
            // created.
            throw new IllegalStateException("Could not create database connection pool", e);
        }
    }

    /**
     * Method to create User. Checks if user exists and then creates,
     * with the specified userID, gsmSubscriberID, description and password
     * details.
     * 
     * @param myUserID
     * @param myUserDescription
     * @param myPasswordHash
     * @param myGSMSubscriberID
     * @return boolean status: "true" if the user was successfully created
     *                         "false" if creation process fails
     */
    public boolean createUser(String myUserID,
                               String myUserDescription,
                               byte[] myPasswordHash,
                               String myGSMSubscriberID)
    {
        Connection myConnection = null;
        Statement myStatement = null;
        PreparedStatement myPreparedStatement = null;
        ResultSet myResultSet = null;
        boolean retVal = false;

        // check if the user already exists, if not then allow creation of user
        if (myUserID != null && myPasswordHash != null &&
            myGSMSubscriberID != null && ! userExists(myUserID) ) 
        {
            try {
                myConnection = getConnection();

                myPreparedStatement = myConnection.prepareStatement( "INSERT INTO users " +
                                                                     "(user_id, " +
                                                                     "user_description, " +
                                                                     "password, " +
                                                                     "gsm_subscriber_id, " +
                                                                     "date_created ) " +
                                                                     "VALUES (?, ?, ?, ?, ?)" );
                myPreparedStatement.setString(1, myUserID);
                // A null description is stored as an SQL NULL of type VARCHAR, which
                // getDescription later returns as null.
                if (myUserDescription == null) {
                    myPreparedStatement.setNull(2, java.sql.Types.VARCHAR);
                } else {
                    myPreparedStatement.setString(2, myUserDescription);
                }
                myPreparedStatement.setBytes (3, myPasswordHash);
                myPreparedStatement.setString(4, myGSMSubscriberID);
                // Records the creation date from the current clock as a java.sql.Date.
                myPreparedStatement.setDate(5, new Date(System.currentTimeMillis()));

                myPreparedStatement.execute();
                // Pooled connections have auto-commit off, so this commit is what ends the
                // transaction holding the insert.
                myConnection.commit();
                logger.info("Created user with UserID '" + myUserID + "'");
                retVal = true;
            } catch (SQLException e) {
                logger.error("Unable to create new user with userID '" + myUserID + "': " +
                              e.getMessage());
                // Rolling back clears the failed transaction before the connection returns to the
                // pool; a failed rollback is only logged.
                try {if (myConnection != null) myConnection.rollback();} catch (SQLException ee) { logger.error(ee.getMessage());}
            } finally {
                try {if (myStatement != null) myStatement.close();} catch (SQLException ee) { logger.error(ee.getMessage());}
                try {if (myPreparedStatement != null) myPreparedStatement.close();} catch (SQLException ee) { logger.error(ee.getMessage());}
                // Runs on both success and failure, so the connection taken above is handed back
                // either way.
                myDbBroker.freeConnection(myConnection);
            }
        }
        return retVal;
    }

    /**
     * Method to remove a user from the database
     * 
     * @param myUserID
     * @return true if the user was removed
     */
    public boolean removeUser(String myUserID) {
        Connection myConnection = null;
        Statement myStatement = null;
        PreparedStatement myPreparedStatement = null;
        ResultSet myResultSet = null;
        boolean retVal = false;

        if (myUserID != null) {
            // The existence check runs on its own connection before the delete. An unknown UserID
            // is therefore logged and returns false instead of running a DELETE that matches no
            // row.
            if (userExists(myUserID)) {
                try {
                    myConnection = getConnection();

                    myPreparedStatement = myConnection.prepareStatement("DELETE FROM users WHERE user_id = ?");
                    myPreparedStatement.setString(1, myUserID);

                    myPreparedStatement.execute();

                    myConnection.commit();
                    logger.info("Removed user with UserID '" + myUserID + "'");
                    retVal = true;
                } catch (SQLException e) {
                    logger.error("Unable to remove user with userID '" + myUserID + "': " +
                                  e.getMessage());
                    try {if (myConnection != null) myConnection.rollback();} catch (SQLException ee) { logger.error(ee.getMessage());}
                } finally {
                    try {if (myStatement != null) myStatement.close();} catch (SQLException ee) { logger.error("Unable to remove user: " + ee.getMessage());}
                    try {if (myPreparedStatement != null) myPreparedStatement.close();} catch (SQLException ee) { logger.error("Unable to remove user: " + ee.getMessage());}
                    myDbBroker.freeConnection(myConnection);
                }
            } else {
                logger.warn("Unable to remove non-existent user");
            }
        } else {
            logger.warn("Unable to remove user with null UserID");
        }
        return retVal;
    }

    /**
     * Method to change password of a user
     * 
     * @param myUserID
     * @param myNewPasswordHash
     * @return true if the password was updated
     */
    public boolean changePassword(String myUserID, byte[] myNewPasswordHash) {
        Connection myConnection = null;
        Statement myStatement = null;
        PreparedStatement myPreparedStatement = null;
        ResultSet myResultSet = null;
        boolean retVal = false;

        // Only requires an existing user. The new hash is written as given and the old one is
        // never checked here; Authenticator.changePassword verifies it before calling.
        if (myUserID != null && myNewPasswordHash != null) {
        if (userExists(myUserID)) {
            try {
                myConnection = getConnection();

                myPreparedStatement = myConnection.prepareStatement("UPDATE users SET password = ? WHERE user_id = ?");
                // setBytes stores the hash in the password column, which getPasswordHash reads
                // back as a Blob.
                myPreparedStatement.setBytes(1, myNewPasswordHash);
                myPreparedStatement.setString(2, myUserID);

                myPreparedStatement.execute();

                myConnection.commit();
                logger.info("Updated password for user with UserID '" + myUserID + "'");
                retVal = true;
            } catch (SQLException e) {
                logger.error("Unable to update password for user with userID '" + myUserID + "': " +
                              e.getMessage());
                try {if (myConnection != null) myConnection.rollback();} catch (SQLException ee) { logger.error(ee.getMessage());}
            } finally {
                try {if (myStatement != null) myStatement.close();} catch (SQLException ee) { logger.error("Unable to update password: " + ee.getMessage());}
                try {if (myPreparedStatement != null) myPreparedStatement.close();} catch (SQLException ee) { logger.error("Unable to update password: " + ee.getMessage());}
                myDbBroker.freeConnection(myConnection);
            }
        } else {
            logger.warn("Unable to change password for non-existent user");
        }
        } else {
            logger.warn("Unable to update password for user with null user id/null new password hash");
        }
        return retVal;
    }

    /**
     * Checks whether a user with the given UserID exists.
     * 
     * @param myUserID
     * @return status "true" or "false" depending on whether or not user exists
     */
    public boolean userExists(String myUserID) {
        boolean retVal = false;
        Connection myConnection = null;
        ResultSet myResultSet = null;
        PreparedStatement myStatement = null;

        try {
            // A null UserID skips the query and returns false. An SQLException is logged and also
            // gives false, so callers cannot tell a failed query from a missing user.
            if (myUserID != null) {
                myConnection = getConnection();
                myStatement = myConnection.prepareStatement("SELECT user_id FROM users WHERE user_id = ?");
                myStatement.setString(1, myUserID);

                myResultSet = myStatement.executeQuery();
                // Only the presence of a row matters; the selected value is never read.
                if ( myResultSet.next() ) retVal = true;
            }
        } catch (SQLException e) {
            logger.fatal("userExists call failed: " + e.getMessage());
        } finally {
            try {
                if (myStatement != null) myStatement.close();  // myStatement.close does close the resultSet
                if (myResultSet != null) myResultSet.close();
            } catch (SQLException ee) { logger.fatal(ee.getMessage());}
            myDbBroker.freeConnection(myConnection);
        }
        return retVal;
    }

    /**
     * Method to get GSM-SMS identification of a User
     */
    public String getGSMSubscriberID(String myUserID) {
        // Returns the subscriber ID from the first matching row. It returns null for a null
        // UserID, for no matching row, for a NULL column or for a failed query.
        String retVal = null;
        Connection myConnection = null;
        ResultSet myResultSet = null;
        PreparedStatement myStatement = null;

        try {
            if (myUserID != null) {
                myConnection = getConnection();
                myStatement = myConnection.prepareStatement("SELECT gsm_subscriber_id FROM users WHERE user_id = ?");
                myStatement.setString(1, myUserID);

                myResultSet = myStatement.executeQuery();
                if ( myResultSet.next() ) retVal = myResultSet.getString("gsm_subscriber_id");
            }
        } catch (SQLException e) {
            logger.fatal("getGSMSubscriberID call failed" + e.getMessage());
        } finally {
            try {
                if (myStatement != null) myStatement.close();  // myStatement.close does close the resultSet
                if (myResultSet != null) myResultSet.close();
            } catch (SQLException ee) {}
            myDbBroker.freeConnection(myConnection);
        }
        return retVal;
    }

    /**
     * Method to get description for an existing user
     * 
     * @param myUserID
     * @return the user description, or null
     */
    public String getDescription(String myUserID) {
        // Returns null for the same cases as getGSMSubscriberID, and also for users created
        // without a description.
        String retVal = null;
        Connection myConnection = null;
        ResultSet myResultSet = null;
        PreparedStatement myStatement = null;

        try {
            if (myUserID != null) {
                myConnection = getConnection();
                myStatement = myConnection.prepareStatement("SELECT user_description FROM users WHERE user_id = ?");
                myStatement.setString(1, myUserID);

                myResultSet = myStatement.executeQuery();
                if ( myResultSet.next() ) retVal = myResultSet.getString("user_description");
            }
        } catch (SQLException e) {
            logger.fatal("getDescription call failed" + e.getMessage());
        } finally {
            try {
                if (myStatement != null) myStatement.close();  // myStatement.close does close the resultSet
                if (myResultSet != null) myResultSet.close();
            } catch (SQLException ee) {}
            myDbBroker.freeConnection(myConnection);
        }
        return retVal;
    }

    /**
     * Method to get user's hashed password
     * 
     * @param myUserID
     * @return the password hash, or null
     */
    public byte[] getPasswordHash (String myUserID) {
        // Returns null for a null UserID, an unknown user or a failed query, so callers must
        // handle a missing hash.
        byte[] retVal = null;
        Connection myConnection = null;
        ResultSet myResultSet = null;
        PreparedStatement myStatement = null;

        try {
            if (myUserID != null) {
                myConnection = getConnection();
                myStatement = myConnection.prepareStatement("SELECT password FROM users WHERE user_id = ?");
                myStatement.setString(1, myUserID);

                myResultSet = myStatement.executeQuery();
                if ( myResultSet.next() ) {
                    // JDBC Blob positions start at 1, so getBytes(1, length) copies the whole
                    // value. The length is cast to int, which covers any blob shorter than 2^31
                    // bytes.
                    Blob myBlob = myResultSet.getBlob("password");
                    retVal = myBlob.getBytes(1, (int)myBlob.length());
                }
            }
        } catch (SQLException e) {
            logger.error("getPasswordHash call failed: " + e.getMessage());
        } finally {
            try {
                if (myStatement != null) myStatement.close();  // myStatement.close does close the resultSet
                if (myResultSet != null) myResultSet.close();
            } catch (SQLException ee) { logger.error(ee.getMessage());}
            myDbBroker.freeConnection(myConnection);
        }
        return retVal;
    }

    /**
     * Method to update user information
     * 
     * @param myUserID
     * @param myDescription
     * @param myGSMSubscriberID
     * @return true if the information was updated
     */
    public boolean updateUserInfo(String myUserID, String myDescription, String myGSMSubscriberID) {
        Connection myConnection = null;
        Statement myStatement = null;
        PreparedStatement myPreparedStatement = null;
        ResultSet myResultSet = null;
        boolean retVal = false;

        // All three values are required, so unlike createUser this method cannot set a description
        // to NULL.
        if (myUserID != null && myDescription != null && myGSMSubscriberID != null) {
                if (userExists(myUserID)) {
                    try {
                        myConnection = getConnection();
                        // Replaces the description and subscriber ID together in one statement;
                        // the parameters bind as description, subscriber ID, then UserID.
                        myPreparedStatement = myConnection.prepareStatement("UPDATE users SET user_description = ?, gsm_subscribeR_id = ? WHERE user_id = ?");
                        myPreparedStatement.setString(1, myDescription);
                        myPreparedStatement.setString(2, myGSMSubscriberID);
                        myPreparedStatement.setString(3, myUserID);

                        myPreparedStatement.execute();
                        myConnection.commit();
                        logger.info("Updated user information for user with UserID '" + myUserID + "'");
                        retVal = true;
                    } catch (SQLException e) {
                        logger.error("Unable to update user information for user with userID '" + myUserID + "': " +
                                      e.getMessage());
                        try {if (myConnection != null) myConnection.rollback();} catch (SQLException ee) { logger.error(ee.getMessage());}
                    } finally {
                        try {if (myStatement != null) myStatement.close();} catch (SQLException ee) { logger.error("Unable to update user information: " + ee.getMessage());}
                        try {if (myPreparedStatement != null) myPreparedStatement.close();} catch (SQLException ee) { logger.error("Unable to update user information: " + ee.getMessage());}
                        myDbBroker.freeConnection(myConnection);
                    }
                } else {
                    logger.warn("Unable to change user information for non-existent user");
                }
            } else {
                    logger.warn("Unable to update user information for user with null user id/values");
            }

        return retVal;
    }

    /**
     * Utility method to get new connection to the database
     */
    private Connection getConnection() throws SQLException {
        // Every connection handed out has auto-commit disabled, which is why each write method
        // commits or rolls back itself.
        Connection myConnection = null;

        try {
            myConnection = myDbBroker.getConnection();
            myConnection.setAutoCommit(false);
        } catch (SQLException e) {
            logger.fatal("Unable to get database connection: " + e.getMessage());
            // The exception is passed back to the caller. The caller still holds a null
            // connection, so its catch only logs, its rollback is skipped, and its finally hands
            // the null to freeConnection.
            myDbBroker.freeConnection(myConnection);
            throw e;
        }
        return myConnection;
    }

}
