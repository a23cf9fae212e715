/*
 * Tests Utility's byte comparison, hashing and single use password generation with the fixture's
 * Utility instance and the test user's known plaintext and decoded hash.
 */
package org.cynorix.pasientlink.authenticator;

public class TestUtility extends TestFixture {

    public TestUtility(String name) {
        super(name);
    }

    protected void setUp() {
        super.setUp();
    }

    protected void tearDown() {
        super.tearDown();
    }

    public void testByteArrayCompare() {
        String myString = "It ain't gonna hurt now, if you open up your eyes";

        byte[] first = myString.getBytes();
        byte[] second = myString.getBytes();

        // Both arrays come from the same string, so they have equal length and contents; only the
        // matching case is checked.
        assertTrue ("Byte array comparison failed", getUtility().byteArrayCompare(first, second));
    }

    public void testHashString() {
        byte[] myHashedPassword = getUtility().hashString(getTestUserPasswordPlaintext());

        // byteArrayCompare looks only at the bytes of the shorter array, so this asserts that the
        // overlapping bytes equal the fixture's decoded hash.
        assertTrue("Failed to generate correct password hash",
                   getUtility().byteArrayCompare(myHashedPassword, getTestUserPasswordHash()));
    }

    /**
     * make sure generation of single use password works
     */
    public void testGenerateSingleUsePassword() {
        String mySingleUsePassword = getUtility().generateSingleUsePassword();
        System.out.println(mySingleUsePassword);
        
        assertNotNull("Unable to generate single use password", mySingleUsePassword);
        assertEquals("Single use password has wrong length", getUtility().getSingleUsePasswordLength(), mySingleUsePassword.length());

        Integer mySingleUsePassowordInteger = null;

        /* make sure that the password consists of digits */
        try {
            // parseInt accepts leading zeros, so a zero-padded password still parses, and a
            // six-digit value always fits in an int.
            mySingleUsePassowordInteger = new Integer(Integer.parseInt(mySingleUsePassword));
        }
        catch (NumberFormatException e) {}
        assertNotNull("Single use password is not a number", mySingleUsePassowordInteger);
    }
}
