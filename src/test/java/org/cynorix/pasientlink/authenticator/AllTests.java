package org.cynorix.pasientlink.authenticator;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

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
        TestSuite suite = new TestSuite();

        suite.addTestSuite((testUtilityClass == null) ? (testUtilityClass = loadClass("org.cynorix.pasientlink.authenticator.TestUtility")) : testUtilityClass);
        suite.addTestSuite((testAuthenticatorStorageClass == null) ? (testAuthenticatorStorageClass = loadClass("org.cynorix.pasientlink.authenticator.TestAuthenticatorStorage")) : testAuthenticatorStorageClass);
        suite.addTestSuite((testRequestClass == null) ? (testRequestClass = loadClass("org.cynorix.pasientlink.authenticator.TestRequest")) : testRequestClass);
        suite.addTestSuite((testAuthenticatorClass == null) ? (testAuthenticatorClass = loadClass("org.cynorix.pasientlink.authenticator.TestAuthenticator")) : testAuthenticatorClass);
        suite.addTestSuite((testPronouncablePasswordClass == null) ? (testPronouncablePasswordClass = loadClass("org.cynorix.pasientlink.authenticator.admin.TestPronouncablePassword")) : testPronouncablePasswordClass);
        suite.addTestSuite((testControllerClass == null) ? (testControllerClass = loadClass("org.cynorix.pasientlink.authenticator.admin.TestController")) : testControllerClass);
        return suite;
    }

    static Class testUtilityClass, testAuthenticatorStorageClass, testRequestClass;
    static Class testAuthenticatorClass, testPronouncablePasswordClass, testControllerClass;

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
