/*
 * Runs a two-step login. requestAuthentication checks a user's password hash, creates a Request
 * holding a new single-use password, and passes it to the utility for SMS delivery. authenticate
 * then accepts the hash of that single-use password. Pending requests sit in a static table keyed
 * by UserID, so authenticate can only succeed after requestAuthentication has stored a request for
 * the same UserID. Expiry, or three wrong single-use passwords, removes the request.
 * changePassword verifies the old hash and leaves the update to storage.
 */
package org.cynorix.pasientlink.authenticator;

import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * Authenticator service enables first stage (user login) and second stage
 * (in-session) authentication.
 * 
 * Methods include: (1) User Login/authentication {@link #requestAuthentication(String, byte[])},
 * (2) SMS Authentication - Check Authentication {@link #authenticate(String, byte[])},
 * (3) Change password for an existing user {@link #changePassword(String, byte[], byte[])}
 * 
 *
 */
public class Authenticator {

	
    /**
     * These fields are static and assigned in the constructor, so each new Authenticator replaces
     * them for all instances, including an empty requests table that drops any pending requests.
     */
    private static AuthenticatorStorage myStore;
    private static Utility myUtility;
    /**
     * Minutes a pending request stays valid; 5 stays in effect when the configured value is
     * missing or not an integer.
     */
    private static int timeoutMinutes = 5;
    /**
     * The wrong attempt that brings a request's count to this value removes it, so with 3 the
     * third wrong single-use password ends the request.
     */
    private static final int MAX_WRONG_SINGLEUSEPASSWORDS = 3;
    protected static final String SECURE_RANDOM_ALGORITHM = "SHA1PRNG";
    protected static final String PASSWORD_HASH_ALGORITHM = "SHA1";
    protected static final String CRYPTOGRAPHY_PROVIDER = "SUN";
    private static Hashtable requests;
    private Logger logger;

    public final static int AUTHENTICATE_SESSION_OK = 0;
    public final static int AUTHENTICATE_TIMED_OUT = 1;
    public final static int AUTHENTICATE_WRONG_SINGLEUSEPASSWORD = 2;
    public final static int AUTHENTICATE_UNKNOWN_ERROR = -1;
    

    /**
     * Default Constructor of Authenticator class 
     */
    public Authenticator() {
        // Initialize requests hashtable, utility, storage and timeoutMinutes
        requests = new Hashtable();
        myUtility = new Utility();
        // The utility is created first so its configuration can build the storage, and it receives
        // that storage only afterwards.
        myStore = new AuthenticatorStorage(myUtility.getConfiguration());
        myUtility.setAuthenticatorStorage(myStore);
        logger = myUtility.getLogger();
        
        try {
            // parseInt throws on an absent or non-numeric property; the catch only logs and keeps
            // the previous timeoutMinutes.
            timeoutMinutes = Integer.parseInt(myUtility.getConfiguration().getProperty("sms_message_timeout_minutes"));
        } catch (Exception e) {
            logger.error(
                "Unable to parse sms message timeout from configuration." +
                    " Defaulting to " + timeoutMinutes + " minutes");
        }
    }


    public boolean requestAuthentication(String myUserID, byte[] myPasswordHash) {
        boolean requestCompleted = false;
        if (myUserID != null && myPasswordHash != null &&
            myStore.userExists(myUserID) &&
            myUtility.verifyPasswordHash(myUserID, myPasswordHash)) 
        {
            Request myRequest = (Request)requests.get(myUserID);
            // A repeat call before the timeout returns true without sending another SMS; the
            // earlier single-use password stays the valid one.
            if (myRequest != null) {
                logger.info("User '" + myUserID + "' re-requested authentication (previous request pending)");
                // check if request is old and timed out
                if (! myRequest.isTimedOut()) {
                    // request is not timed out
                    requestCompleted = true;
                } else {
                    // request is timed out
                    logger.info("Previous request for authentication from UserID '" + myUserID + "' has timed out");
                    // remove old request, and make a new one below
                    requests.remove(myUserID);
                    myRequest = null;
                }
            }
            if (myRequest == null) {
                logger.info("UserID '" + myUserID + "' requested authentication");
                String mySingleUsePassword = myUtility.generateSingleUsePassword();
                myRequest = new Request(timeoutMinutes, myUserID, mySingleUsePassword);
                // The request is stored only when sendSMSNotification reports success, so a failed
                // send leaves nothing pending and the method returns false.
                if (myUtility.sendSMSNotification(myRequest, null) ) 
                {
                    // notification was dispatched; keep the pending request
                    requests.put(myUserID, myRequest);
                    requestCompleted = true;
                } else {
                    logger.fatal("Unable to spawn thread to send GSM-SMS notification for UserID '" + myUserID + "'");
                }
            }
        } else {
            // This branch only chooses log messages; it repeats the storage and password checks to
            // find which one failed, and the result stays false.
            if (myUserID == null) {
                logger.warn("Received request authentication request with empty UserID parameter");
            } else {
                if ( ! myStore.userExists(myUserID) ) {
                    logger.warn("Received requestAuthentication request for non-existent UserID '" + myUserID + "'");
                }
                if (myPasswordHash == null) {
                    logger.warn("Request authentication failure for UserID '" + myUserID + "': emtpy password hash");
                } else if (myStore.userExists(myUserID) && 
                           ! myUtility.verifyPasswordHash(myUserID, myPasswordHash)) 
                {
                    logger.info("Request authentication failure for UserID '" + myUserID + "': password mismatch");
                }
                
            }

        }
        return requestCompleted;
    }

    /**
     * Returns AUTHENTICATE_SESSION_OK only for a pending, unexpired request whose hash matches,
     * and AUTHENTICATE_UNKNOWN_ERROR for a null argument or a UserID with no pending request.
     */
    public int authenticate(String myUserID, byte[] mySingleUsePasswordHash) {
        int retVal = AUTHENTICATE_UNKNOWN_ERROR;
        Request myRequest = null;

        if (myUserID != null) myRequest = (Request)requests.get(myUserID);

        if (myRequest != null && mySingleUsePasswordHash != null) {
            // The request keeps the single-use password in plain form, so it is hashed here to
            // compare with the hash the caller sends.
            byte[] requestSingleUsePasswordHash = 
                myUtility.hashString(myRequest.getSingleUsePassword());
            // check if passwords match and is not timed out
            if (! myRequest.isTimedOut() && 
                myUtility.byteArrayCompare( mySingleUsePasswordHash,
                                            requestSingleUsePasswordHash) ) 
            {
                // password matched
                requests.remove(myUserID);
                myRequest = null;
                retVal = AUTHENTICATE_SESSION_OK;
                logger.info("Authenticated UserID: '" + myUserID + "'");
                // Suggest a garbage collection so the discarded request can be reclaimed
                System.gc();
            } else {
                // The two checks are independent. An expired request with a correct password
                // returns AUTHENTICATE_TIMED_OUT. An expired request with a wrong password returns
                // AUTHENTICATE_WRONG_SINGLEUSEPASSWORD, because the second check overwrites
                // retVal.
                if (myRequest.isTimedOut()) {
                    requests.remove(myUserID);
                    myRequest = null;
                    retVal = AUTHENTICATE_TIMED_OUT;
                    logger.info("Authentication request for UserID '" + myUserID + "': request had timed out");
                } 
                if (! myUtility.byteArrayCompare( mySingleUsePasswordHash,
                                                  requestSingleUsePasswordHash))  
                {
                    logger.info("Authentication request for UserID '" + myUserID + "': wrong single use password");
                    // After the timeout branch myRequest is null and nothing is counted. Otherwise
                    // the counter rises, so with a limit of 3 the first two wrong attempts keep
                    // the request and the third removes it.
                    retVal = AUTHENTICATE_WRONG_SINGLEUSEPASSWORD;
                    // too many wrong single use passwords end the request
                    if (myRequest != null && myRequest.addWrongSingleUsePassword() >= MAX_WRONG_SINGLEUSEPASSWORDS)
                        requests.remove(myUserID);
                }
            }

        } else {
            if (myUserID == null) {
                logger.warn("Received authenticate session request with empty userID parameter");
            } else {
                // UserID was given
                if (myRequest == null) {
                    logger.warn("Received out of order authenticate session request for UserID '" + myUserID + "' (requestAuthentication has not been called first)");
                }

                if (mySingleUsePasswordHash == null) {
                    logger.warn("Received authenticate session request for UserID '" + myUserID + "' with emtpy single use password");
                }
            }

        }

        return retVal;
    }

    /**
     * Does not call userExists itself; success needs verifyPasswordHash to accept the old hash and
     * storage to report the update.
     */
    public boolean changePassword(String myUserID, byte[] myOldPasswordHash, byte[] myNewPasswordHash) {
        boolean retVal = false;


        if (myUserID != null && myOldPasswordHash != null
            && myNewPasswordHash != null) 
        {
            // match old password
            if (myUtility.verifyPasswordHash(myUserID, myOldPasswordHash)) {
                // change password
                if (myStore.changePassword(myUserID, myNewPasswordHash)) {
                    retVal = true;
                    logger.info("Changed password for UserID '" + myUserID + "'");
                } else {
                    logger.error("Unable to change password for UserID '" + myUserID + "'");
                }
            } else {
                logger.info("Unable to change password for UserID '" + myUserID + "': old password mismatch");
            }
        } else {
            // Lists the null arguments for the log, separated by spaces. For example, a null
            // UserID and a null new hash give "UserID new_password_hash".
            String nullObjects = "";
            if (myUserID == null) nullObjects = "UserID";
            if (myOldPasswordHash == null) nullObjects = nullObjects + " old_password_hash";
            if (myNewPasswordHash == null) nullObjects = nullObjects + " new_password_hash";
            logger.warn("Change password was called with null objects: " + nullObjects);
        }

        return retVal;
    }


    /**
     * Command-line entry point. With five arguments, creates a user from
     * arguments 1 to 4.
     * 
     * @param args
     */
    public static void main(String[] args) {
        // The instance is built only to set up the static utility and storage that the following
        // code uses.
        new Authenticator();
        // Only exactly five arguments create a user, and args[0] is not passed on.
        if (args.length == 5) {
            if (myUtility.createUser(args[1], args[2], args[3], args[4]) )
                System.out.println("Created user.");
            else
                System.out.println("Failed to create user");
        }
        System.exit(0);
    }
}
