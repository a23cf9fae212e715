package org.cynorix.pasientlink.authenticator;

import java.util.Date;

/**
 * Request object has information of UserId, SingleUsePassword, timeout and RequestedDate
 * 
 *
 */
public class Request {

    private int requestTimeoutMinutes;
    private String userID;
    private String singleUsePassword;
    private Date creationDate;
    private int wrongSingleUsePasswords;

    /**
     * Constructor of Request Object
     * 
     * @param timeoutMinutes
     * @param myUserID
     * @param mySingleUsePassword
     */
    public Request(int timeoutMinutes, String myUserID, String mySingleUsePassword) {
        requestTimeoutMinutes = timeoutMinutes;
        userID = myUserID;
        singleUsePassword = mySingleUsePassword;
        // The timeout is measured from construction, not from when the SMS is sent.
        creationDate = new Date(System.currentTimeMillis());
    }

    /**
     * Method to get UserID
     * @return String - userID
     */
    public String getUserID() {
        return userID;
    }

    /**
     * Method to get SingleUsePassword
     * @return String -  singleUsePassword
     */
    public String getSingleUsePassword() {
        return singleUsePassword;
    }

    /**
     * Counts a wrong single use password given for this request
     * @return int - number of wrong single use passwords so far
     */
    public synchronized int addWrongSingleUsePassword() {
        // Synchronized so concurrent wrong attempts on one request each get a distinct count.
        return ++wrongSingleUsePasswords;
    }

    /**
     * Checks for Time that a Request has elapsed or not
     * @return boolean - true/false based on Time elapsed
     */
    public boolean isTimedOut () {
        boolean retVal = false;
        // The long cast keeps the product from overflowing an int above 35791 minutes. For
        // example, 5 minutes gives 300000 ms. The comparison is strict, so exactly 300000 ms
        // elapsed is not yet timed out.
        long timeoutMilliseconds = ((long)requestTimeoutMinutes * 60 * 1000);
        if ( (System.currentTimeMillis() - creationDate.getTime()  ) > 
             timeoutMilliseconds) 
        {
            retVal = true;
        }
        return retVal;
    }
}
