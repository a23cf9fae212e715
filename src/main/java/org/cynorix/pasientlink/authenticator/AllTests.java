package org.cynorix.pasientlink.authenticator;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

/**
 * Test suite collecting the authenticator unit tests (utility, storage and
 * request tests).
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
        return suite;
    }

    static Class testUtilityClass, testAuthenticatorStorageClass, testRequestClass;

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
