package org.cynorix.pasientlink.authenticator;

import java.io.IOException;
import java.util.Properties;

import junit.framework.TestCase;

import sun.misc.BASE64Decoder;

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
    private String testUserPasswordHashBASE64 = "rae/9Lsi4G3Sr0BNOqBr+tTPs+4=";
    private byte[] testUserPasswordHash;
    private String testUserGSMSubscriberID = "55501234";
    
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
        utility = new Utility();
        authenticatorStorage = new AuthenticatorStorage(Utility.getConfiguration());
        utility.setAuthenticatorStorage(authenticatorStorage);

        BASE64Decoder myDecoder = new BASE64Decoder();
        try {
            testUserPasswordHash = myDecoder.decodeBuffer(testUserPasswordHashBASE64);
        } catch (IOException e){}

        removeTestUser();
    }
        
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
}
