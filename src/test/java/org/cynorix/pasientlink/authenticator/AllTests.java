package org.cynorix.pasientlink.authenticator;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

import org.cynorix.pasientlink.authenticator.admin.TestController;
import org.cynorix.pasientlink.authenticator.admin.TestPronouncablePassword;

/**
 * Test suite collecting the authenticator unit tests (utility, storage,
 * request, service, password generator and admin web app tests).
 * 
 */
public class AllTests extends TestCase {

    public AllTests(String name) {
        super(name);
    }

    /**
     * test suite
     * 
     * @return test suite
     */
    public static Test suite() {
        // Each class is added whole; every test method runs in a fresh instance with its own setUp
        // and tearDown.
        TestSuite suite = new TestSuite();

        suite.addTestSuite(TestUtility.class);
        suite.addTestSuite(TestAuthenticatorStorage.class);
        suite.addTestSuite(TestRequest.class);
        suite.addTestSuite(TestAuthenticator.class);
        // This is the only suite here that does not extend TestFixture, so it needs no database
        // user.
        suite.addTestSuite(TestPronouncablePassword.class);
        suite.addTestSuite(TestController.class);
        return suite;
    }
}
