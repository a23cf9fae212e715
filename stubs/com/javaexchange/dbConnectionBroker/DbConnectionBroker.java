/*
 * Stand-in for the javaexchange.com DbConnectionBroker connection pool, which
 * no package registry serves. Written from AuthenticatorStorage's calls only:
 * a small working JDBC pool, not the original code.
 */
package com.javaexchange.dbConnectionBroker;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DbConnectionBroker {

    private final String myURL;
    private final String myLogin;
    private final String myPassword;
    private final int myMaxConnections;
    private final long myMaxConnectionMillis;
    private final String myLogFile;

    /** connections ready to be handed out */
    private final List<Connection> myFreeConnections = new ArrayList<Connection>();
    /** every open connection of the pool, with the time it was opened */
    private final Map<Connection, Long> myOpenedAt = new HashMap<Connection, Long>();

    /**
     * Loads the driver and opens the minimum number of connections.
     *
     * @param dbDriver            JDBC driver class name
     * @param dbServer            JDBC URL
     * @param dbLogin             database user
     * @param dbPassword          database password
     * @param minConns            connections opened at once
     * @param maxConns            most connections open at a time
     * @param logFileString       file the pool logs to
     * @param maxConnTime         days after which a connection is renewed
     */
    public DbConnectionBroker(String dbDriver, String dbServer, String dbLogin, String dbPassword,
                              int minConns, int maxConns, String logFileString, double maxConnTime)
        throws IOException, ClassNotFoundException, SQLException
    {
        Class.forName(dbDriver);
        myURL = dbServer;
        myLogin = dbLogin;
        myPassword = dbPassword;
        myMaxConnections = Math.max(1, Math.max(minConns, maxConns));
        myMaxConnectionMillis = (long)(maxConnTime * 24 * 60 * 60 * 1000);
        myLogFile = logFileString;
        for (int i = 0; i < minConns; i++) {
            myFreeConnections.add(openConnection());
        }
    }

    /**
     * Hands out a free connection, opening one while fewer than the maximum are
     * open, else waiting for one to be freed.
     */
    public synchronized Connection getConnection() throws SQLException {
        while (myFreeConnections.isEmpty() && myOpenedAt.size() >= myMaxConnections) {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new SQLException("Interrupted while waiting for a free connection");
            }
        }
        if (myFreeConnections.isEmpty()) {
            return openConnection();
        }
        Connection retVal = myFreeConnections.remove(myFreeConnections.size() - 1);
        if (retVal.isClosed() ||
            System.currentTimeMillis() - myOpenedAt.get(retVal) > myMaxConnectionMillis)
        {
            myOpenedAt.remove(retVal);
            try { retVal.close(); } catch (SQLException e) { log("close failed: " + e.getMessage()); }
            retVal = openConnection();
        }
        return retVal;
    }

    /**
     * Takes a connection back into the pool, ending any transaction left open.
     * A null connection is ignored.
     */
    public synchronized void freeConnection(Connection conn) {
        if (conn == null || !myOpenedAt.containsKey(conn)) {
            return;
        }
        try {
            if (!conn.isClosed() && !conn.getAutoCommit()) {
                conn.rollback();
            }
        } catch (SQLException e) {
            log("rollback on free failed: " + e.getMessage());
        }
        myFreeConnections.add(conn);
        notifyAll();
    }

    private Connection openConnection() throws SQLException {
        Connection retVal = DriverManager.getConnection(myURL, myLogin, myPassword);
        myOpenedAt.put(retVal, System.currentTimeMillis());
        log("opened connection " + myOpenedAt.size() + " to " + myURL);
        return retVal;
    }

    private void log(String myMessage) {
        if (myLogFile == null) {
            return;
        }
        try (PrintWriter myWriter = new PrintWriter(new FileWriter(myLogFile, true))) {
            myWriter.println(new Date() + " " + myMessage);
        } catch (IOException e) {
            // logging is best effort; the pool works without its log
        }
    }
}
