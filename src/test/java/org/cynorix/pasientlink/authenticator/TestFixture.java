package org.cynorix.pasientlink.authenticator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import junit.framework.TestCase;

/**
 * defines the test fixture for running unit tests of the
 * authenticator library
 */
public class TestFixture extends TestCase {

    private Properties configuration;
    private Utility utility;
    private AuthenticatorStorage authenticatorStorage;

    private String testUserID = "unittestuser";
    private String testUserPasswordPlaintext = "drmovinckel";
    private String testUserDescription = "temporary unittest user - removed after tests have been run";
    /**
     * This must decode to the hash that Utility.hashString gives for testUserPasswordPlaintext,
     * because TestController logs in with the plaintext. Its 28 Base64 characters with one padding
     * sign decode to 20 bytes.
     */
    private String testUserPasswordHashBASE64 = "rae/9Lsi4G3Sr0BNOqBr+tTPs+4=";
    private byte[] testUserPasswordHash;
    private String testUserGSMSubscriberID = "55501234";

    /** outbox file of the gsmsendsms stand-in in stubs/ */
    private static final File SMS_OUTBOX = new File(System.getenv().getOrDefault("GSMSENDSMS_OUTBOX", "target/sms-outbox.txt"));
    
    /**    Creates a new instance of TestFixture 
     * 
     * @param     name                name of the test case
     */
    public TestFixture(String name) {
        super(name);
    }

    /**
     *  set up for test fixture
     * @see                 #createTestUser
     * @see                #removeTestUser
     */
    protected void setUp() {
        // Every test gets a new Utility and storage, wired together the same way the Controller
        // wires its own.
        utility = new Utility();
        authenticatorStorage = new AuthenticatorStorage(Utility.getConfiguration());
        utility.setAuthenticatorStorage(authenticatorStorage);

        Base64.Decoder myDecoder = Base64.getDecoder();
        testUserPasswordHash = myDecoder.decode(testUserPasswordHashBASE64);

        // This removes a test user left behind by an earlier aborted run, so createTestUser starts
        // from an empty slot; the result is ignored.
        removeTestUser();
    }
        
    /**
     * Nothing is undone here; subclasses remove the users they created before calling this.
     */
    protected void tearDown() {
    }
        
    /**
     * creates test user in authenticator storage
     * 
     * @return            true if success otherwise false
     * @see               #AuthenticatorStorage.createUser
     */
    protected boolean createTestUser() {
        return authenticatorStorage.createUser(testUserID, testUserDescription, testUserPasswordHash, testUserGSMSubscriberID);
    }

    /**
     *  removes test user from authenticator storage
     * 
     * @return           true if success otherwise false
     * @see              #removeUser
     */
    protected boolean removeTestUser() {
        return authenticatorStorage.removeUser(testUserID);
    }

    /**
     * fixture accessor for database storage module used in the testcase
     * @return        database module used by the testcase
     * @see           #getAuthenticatorStorage
     */
    protected AuthenticatorStorage getAuthenticatorStorage() {
        return authenticatorStorage;
    }
        
    /**
     * fixture accessor for utility class used by the testcase
     * @return        utility object used by the testcase
     * @see           #getAuthenticatorStorage
     */
    protected Utility getUtility() {
        return utility;
    }

    /**
     *  fixture accessor for test userid
     * @return       test  userId used by the testcase
     * @see          #getTestUserPasswordPlaintext
     * @see          #getTestUserDescription
     * @see          #getTestUserPasswordHash
     * @see          #getTestUserGSMSubscriberID
     */
    protected String getTestUserID() {
        return testUserID;
    }
        
    /**
     *  fixture accessor for test user password in plaintext.
     * @return      self explanatory
     */
    protected String getTestUserPasswordPlaintext() {
        return testUserPasswordPlaintext;
    }
    
    /**
     * fixture accessor for test user description
     * @return         description of test user
     * @see            #getTestUserID
     */
    protected String getTestUserDescription() {
        return testUserDescription;
    }
    
    /**
     *  fixture accessor for test users password hash
     * @return             self explanatory
     * @see                #getTestUserID
     */
    protected byte[] getTestUserPasswordHash() {
        return testUserPasswordHash;
    }

    /**
     * fixture accessor for GSM Subscriber ID
     * @return      self explanatory
     * @see                #getTestUserID
     */
    protected String getTestUserGSMSubscriberID() {
        return testUserGSMSubscriberID;
    }

    /**
     * lines of the SMS outbox, one a message: subscriber, a tab, the message
     * @return      the lines, none if nothing was sent yet
     */
    protected static List<String> readSMSOutbox() throws IOException {
        // A missing outbox counts as empty, so a line count taken before the first SMS is 0.
        return SMS_OUTBOX.exists() ? Files.readAllLines(SMS_OUTBOX.toPath()) : new ArrayList<String>();
    }

    /**
     * waits up to ten seconds for SMS messages to a subscriber in the outbox
     * @param     mySubscriberID      the receiver
     * @param     myFirstLine         outbox lines before this one are skipped
     * @return    the single use passwords sent to the subscriber, none on time out
     */
    protected List<String> waitForSingleUsePasswords(String mySubscriberID, int myFirstLine) throws Exception {
        // The prefix is the subscriber, a tab, the configured sms_message_header and a space; the
        // password is the next getSingleUsePasswordLength characters.
        String myPrefix = mySubscriberID + "\t" + Utility.getConfiguration().getProperty("sms_message_header") + " ";
        List<String> retVal = new ArrayList<String>();
        // This polls at most 100 times at 100 ms, about ten seconds, and stops at the first poll
        // that finds any matching line; it can return several passwords if several have arrived.
        for (int i = 0; i < 100 && retVal.isEmpty(); i++) {
            Thread.sleep(100);
            List<String> myLines = readSMSOutbox();
            // The min keeps subList from throwing if the outbox was truncated or deleted below
            // myFirstLine.
            for (String myLine : myLines.subList(Math.min(myFirstLine, myLines.size()), myLines.size())) {
                if (myLine.startsWith(myPrefix)) {
                    // A matching line shorter than the prefix plus the password length throws
                    // StringIndexOutOfBoundsException.
                    retVal.add(myLine.substring(myPrefix.length(), myPrefix.length() + getUtility().getSingleUsePasswordLength()));
                }
            }
        }
        return retVal;
    }
}
