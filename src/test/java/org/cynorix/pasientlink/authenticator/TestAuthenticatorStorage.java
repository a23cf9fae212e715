/*
 * Tests the storage's user creation, removal and password change for the fixture's test user. Each
 * result is checked through the storage's own lookups and Utility.verifyPasswordHash.
 */
package org.cynorix.pasientlink.authenticator;

public class TestAuthenticatorStorage extends TestFixture {
    
    public TestAuthenticatorStorage(String name) {
        super(name);
    }
    public void setUp() {
        super.setUp();
    }

    public void tearDown() {
        // Removing the test user here, after the fixture's setUp also removed it first, means each
        // test starts and ends without that user.
        removeTestUser();
        super.tearDown();
    }

    public void testCreateUser() {
        assertTrue("Failed to create test user ", createTestUser());
        assertTrue("Test user does not exist", getAuthenticatorStorage().userExists(getTestUserID()));
        assertEquals("Wrong test user GSM subscriber ID ", getAuthenticatorStorage().getGSMSubscriberID(getTestUserID()), getTestUserGSMSubscriberID());
        // The fixture created the user with its decoded precomputed hash, so this passes only if
        // the storage returns bytes of the same length that match it.
        assertTrue("Wrong test user password hash", getUtility().verifyPasswordHash(getTestUserID(), getTestUserPasswordHash()));
    }

    public void testRemoveUser() {
        createTestUser();

        assertTrue("Unable to remove test user", removeTestUser());

        /* put it back again */
        createTestUser();
    }

    public void testChangePassword() {
        String newPassword = "DrMABUSE2002";
        // The same hash goes to changePassword and to the check, so passing shows the storage now
        // returns exactly these bytes.
        byte[] newPasswordHash = getUtility().hashString(newPassword);

        createTestUser();
        assertTrue("Unable to change testuser password", getAuthenticatorStorage().changePassword(getTestUserID(), newPasswordHash));
        assertTrue("Password check fails with changed password", getUtility().verifyPasswordHash(getTestUserID(), newPasswordHash));
    }
}
