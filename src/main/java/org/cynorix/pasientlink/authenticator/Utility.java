package org.cynorix.pasientlink.authenticator;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Utility functions. 
 */

public class Utility {

    /** reference to the authenticator storage which handles all calls  */
    private AuthenticatorStorage myStore;

    /** used for generating random keys */
    private SecureRandom randomizer;

    /** length of the single use password */
    private static int singleUsePasswordLength = 6;

    /**
     * The leading slash makes getResourceAsStream resolve from the classpath root, not this
     * package.
     */
    protected static final String AUTHENTICATOR_CONFIGURATION_PROPERTIES =
        "/authenticator.properties";

    /** message digest object, created on first use */
    private MessageDigest digest;
    
    /** logger object for class, takes care of all logging stuff */
    private static Logger logger = Logger.getLogger("authenticator");

    /** semaphore objects used with SendSMSThread to make sure that only
        one thread at the time accesses the GSM Mobile Phone.
     */
    private static Object SMSsemaphore = new Object();

    /** configuration properties file, loaded when class is constructed */
    private static Properties configuration;

    /**
     * Creates a new instance of Utility class
     * and performs the necessary initializations.
     * 
     *  @see      #loadConfiguration
     *   @see      #configureLogger
     */
    public Utility() {
        // Configuration must be loaded first: configureLogger and the password length below both
        // read it. It is static, so each new Utility reloads the shared properties.
        loadConfiguration();
        configureLogger();

        try {
            // On failure randomizer stays null and only a log entry is written.
            randomizer = SecureRandom.getInstance(Authenticator.SECURE_RANDOM_ALGORITHM, Authenticator.CRYPTOGRAPHY_PROVIDER);

            // Drawing bytes right away makes the generator seed itself now instead of on the first
            // password.
            byte[] intializeBytes = new byte[32];
            randomizer.nextBytes(intializeBytes);
        } catch (Exception e) {
            logger.fatal("Unable to initialize secure random generator (algorithm: SHA1PRNG, provider: SUN): " +
                         e.getMessage());
        }

        try {
            // The length is static and shared by all instances. If the property is missing or not
            // a number, the previous value is kept, initially 6.
            singleUsePasswordLength = (new Integer(configuration.getProperty("single_use_password_length"))).intValue();
        }
        catch (Exception e) {
            logger.error("Unable to set single use password length from configuration, defaulting to " + singleUsePasswordLength);
        }
    }

    /**
     *  Utility main function, prints the BASE64 encoded SHA-1 hash
     *  of the first parameter if one is given
     */
    public static void main(String[] args) {
        Utility myUtil = new Utility();

        /* if a parameter is given it is hashed and returned */
        if (args.length > 0) {
            Base64.Encoder myEncoder = Base64.getEncoder();

            // Prints the prefix and then the Base64 text of the digest of args[0].
            System.out.println("BASE64SHA-1: " + myEncoder.encodeToString(myUtil.hashString(args[0])));
        }
    }

    /**
     * Returns true if password hash corresponds to password hash stored in authenticator storage
     *
     *  @param myUserID      UserID
     *  @param myPasswordHash hashed UserID password
     * 
     * @see               #AuthenticatorStorage.getPasswordHash
     */
    protected boolean verifyPasswordHash(String myUserID, byte[] myPasswordHash) {
        byte[] userPasswordHash = null;
        boolean retVal = false;

        // A null user ID or hash gives false without querying storage.
        if ((myUserID != null) && (myPasswordHash != null)) {
            userPasswordHash = myStore.getPasswordHash(myUserID);

            // The length check is needed because byteArrayCompare only compares up to the shorter
            // length. Without it, a prefix of the stored hash would match.
            if ((userPasswordHash != null) &&
                (userPasswordHash.length == myPasswordHash.length) &&
                byteArrayCompare(userPasswordHash, myPasswordHash)) {
                retVal = true;
            }
        }

        return retVal;
    }

    /**
     * generates a single use password, synchronized on this instance
     * @return        the single use password
     */
    public synchronized String generateSingleUsePassword() { 
        /* generate new single use key and neatify it
         *  to the desired output format
         */
        long myLongVal = randomizer.nextLong();
        // The leading digits are kept. For example, nextLong 8234567890123456789 gives "823456"
        // for length 6.
        String singleUsePassword = (new Long(Math.abs(myLongVal))).toString();

        if (singleUsePassword.length() > singleUsePasswordLength) {
            singleUsePassword = singleUsePassword.substring(0, singleUsePasswordLength);
        }

        // This is reached when the absolute value has fewer digits than needed. For example, 4217
        // becomes "004217".
        if (singleUsePassword.length() < singleUsePasswordLength) {
            char [] leftPad = new char [(singleUsePasswordLength-singleUsePassword.length())];

            Arrays.fill(leftPad, '0');

            singleUsePassword = new String(leftPad) + singleUsePassword;
        }

        return singleUsePassword;
    }
    
    /**
     * Sends SMS notification with the request object adapted to the
     * telephone number registered as the users GSM Subscriber ID, or in case the
     * request is a dry run, to the Patient Link administrator.
     *
     * @param     myRequest           request object with single use password data
     * @param     adminGSMSubscriberID   GSM Subscriber ID for Patient Link administrator
     * if adminGSMSubscriberID is not null SMS will be sent to that address and
     * the SMS is a dry run and no other SMS is sent
     * @return    true if a thread sending the SMS was started, otherwise false
     * @see         #SendSMSThread.start
     */
    public boolean sendSMSNotification(Request myRequest, String adminGSMSubscriberID) {
        boolean retVal = false;
        
        /* send an administrator SMS message if admin GSM subscriber ID is not null, in that
           case we don't send "real" messages to real users */
        if ((myRequest != null) && (adminGSMSubscriberID == null) && (myRequest.getUserID() != null) && (myRequest.getSingleUsePassword() != null)) {
            String GSMSubscriberID = myStore.getGSMSubscriberID(myRequest.getUserID());
        
            // A user with no registered subscriber ID gets nothing, and false is returned.
            if (GSMSubscriberID != null) {
                new SendSMSThread(SMSsemaphore, myRequest, GSMSubscriberID).start();
                retVal = true;
            }
        }
        else if ((myRequest != null) && (adminGSMSubscriberID != null) && (myRequest.getUserID() != null) && (myRequest.getSingleUsePassword() != null)){
            new SendSMSThread(SMSsemaphore, myRequest, adminGSMSubscriberID).start();
            retVal = true;
        }            

        return retVal;
    }

    /**
     * Creates a new user in the authenticator storage
     *
     * @param     myUserID           UserID to be created
     * @param     myUserDescription  User descripton (ex. name) to be created
     * @param     myPassword         Unhashed password
     * @param     myGSMSubscriberID  GSM Subscriber Id, corresponding to user's
     * telephone number
     *
     * @return    boolean            true on successful creating of user entry
     *                               otherwise false.
     *
     * @see                        AuthenticatorStorage.createUser
      */
    protected boolean createUser(String myUserID, String myUserDescription,  String myPassword, String myGSMSubscriberID) {
        boolean retVal = false;

        if ((myUserID != null) && (myPassword != null) && (myGSMSubscriberID != null)) {
            // An existing user ID returns false with a warning and leaves storage untouched.
            if (!myStore.userExists(myUserID)) {
                // Only the hash of the password is passed to storage.
                byte[] myPasswordHash = hashString(myPassword);

                if (myStore.createUser(myUserID, myUserDescription, myPasswordHash, myGSMSubscriberID)) {
                    retVal = true;
                }
            }
            else {
                logger.warn("CreateUser: UserId '" + myUserID + "' already exists." );
            }
        }
        
        return retVal;
    }

    /***
     * Generates hashes for any given string using SHA-1 (FIPS)
     * compliant hash algorithm.
     *
     * @param     myString            String to be hashed
     * @return    byte[]              Hash value or null if myString is null
     */
    public synchronized byte[] hashString(String myString) {
        // The digest is created once and reused. The method is synchronized because the instance
        // is shared, and digest() resets it after each call.
        if (myString != null) {
            if (digest == null) {
                try {
                    digest = MessageDigest.getInstance(Authenticator.PASSWORD_HASH_ALGORITHM, Authenticator.CRYPTOGRAPHY_PROVIDER);
                } catch (NoSuchAlgorithmException e) {
                    logger.fatal("Unable to set up message hash object: " + e.getMessage());
                } catch (NoSuchProviderException e) {
                    logger.fatal("Unable to set up message hash object: " + e.getMessage());
                }
            }
            // getBytes uses the platform default charset, so a hash only matches one computed
            // under the same encoding.
            return digest.digest(myString.getBytes());
        }
        else {
            return null;
        }
    }
    
    /**
     * compares two byte arrays over the length of the shorter one
     *
     *  @param first  The first array to be compared
     *  @param second  the second array to be compared
     *  
     * 
     * @return    boolean                true if the compared bytes are equal otherwise false
     */
    public boolean byteArrayCompare(byte[] first, byte[] second) {
        boolean retVal = true;
        // Differing lengths are not detected, and an empty array matches anything. Callers needing
        // equality must compare lengths first.
        int len = first.length;
            
        if (len > second.length) {
            len = second.length;
        }
        
        for (int i=0; i<len; i++) {
            if (first[i] != second[i])  {
                retVal = false;

                break;
            }
        }

        return retVal;
    }

    /**
     * configures the logger from the loaded configuration properties
     */
    private void configureLogger() { 
        if (configuration != null) {
            // log4j settings are read from the same properties file.
            PropertyConfigurator.configure(configuration);
        }
        else {
            logger.fatal("could not configure logger, verify existence of properties configuration file");
        }
    }
    
    /**
     * accessor for Logger instance
     * @return    logger                 the logger instance used by authenticator
     */
    public static Logger getLogger() {
        return logger;
    }
    
    /**
     * accessor for configuration properties
     * @return    Properties             properties configured for the application
     */
    public static Properties getConfiguration() {
        return configuration;
    }

    /**
     * loads configuration properties from the AUTHENTICATOR_CONFIGURATION_PROPERTIES file
     */
    protected void loadConfiguration() {
        InputStream myStream = null;

        try
        {
            // If the file is absent the stream is null, configuration is left as it was, and
            // nothing is logged.
            myStream = this.getClass().getResourceAsStream(AUTHENTICATOR_CONFIGURATION_PROPERTIES);

            if (myStream != null)
            {
                configuration = new Properties();
                configuration.load(myStream);
                myStream.close();
            }
        }
        catch(IOException e)
        {
            logger.fatal("could not load properties configuration file \"" + AUTHENTICATOR_CONFIGURATION_PROPERTIES + "\".");
        }
    }

    /**
     * sets the AuthenticatorStorage of the utility
     * @param     myAuthenticatorStorage  {@link AuthenticatorStorage} component used by authenticator
     */
    public void setAuthenticatorStorage(AuthenticatorStorage myAuthenticatorStorage) {
        myStore = myAuthenticatorStorage;
    }
    
    /**
     * returns the length of the single use password
     * @return    length of password
     */
    public int getSingleUsePasswordLength() {
        return singleUsePasswordLength;
    }
}
