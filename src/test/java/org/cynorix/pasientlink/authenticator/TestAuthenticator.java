/*
 * Tests the Authenticator directly against the test user that setUp creates and tearDown removes.
 * The single use passwords are read back from the SMS outbox through the fixture. Each test counts
 * the outbox lines first, so only messages sent later are counted. One test reaches into the
 * static request table by reflection to plant a pending request and check that it is replaced.
 */
package org.cynorix.pasientlink.authenticator;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.List;

/**
 * tests the authenticator service: two stage login with the single use
 * password sent by SMS, and password change
 */
public class TestAuthenticator extends TestFixture {

    private Authenticator authenticator;

    public TestAuthenticator(String name) {
        super(name);
    }

    protected void setUp() {
        super.setUp();
        authenticator = new Authenticator();
        createTestUser();
    }

    protected void tearDown() {
        removeTestUser();
        super.tearDown();
    }

    public void testTwoStageLogin() throws Exception {
        // Outbox size before the test, so earlier messages are skipped.
        int myFirstLine = readSMSOutbox().size();

        // The wrong password comes first. The count of exactly one SMS below then shows it sent no
        // message.
        assertFalse("Wrong password accepted", authenticator.requestAuthentication(getTestUserID(), getUtility().hashString("wrong")));
        assertTrue("Request authentication failed", authenticator.requestAuthentication(getTestUserID(), getTestUserPasswordHash()));

        List<String> mySingleUsePasswords = waitForSingleUsePasswords(getTestUserGSMSubscriberID(), myFirstLine);
        assertEquals("Expected one SMS, for the right password only", 1, mySingleUsePasswords.size());
        byte[] mySingleUsePasswordHash = getUtility().hashString(mySingleUsePasswords.get(0));

        // A wrong single use password is refused but does not spend the pending request, because
        // the right one still works on the next line.
        assertEquals(Authenticator.AUTHENTICATE_WRONG_SINGLEUSEPASSWORD, authenticator.authenticate(getTestUserID(), getUtility().hashString("wrong")));
        assertEquals(Authenticator.AUTHENTICATE_SESSION_OK, authenticator.authenticate(getTestUserID(), mySingleUsePasswordHash));
        // A spent single use password must not log in a second time.
        assertTrue("Single use password accepted twice",
                   authenticator.authenticate(getTestUserID(), mySingleUsePasswordHash) != Authenticator.AUTHENTICATE_SESSION_OK);
    }

    public void testSpentAndTimedOutRequests() throws Exception {
        int myFirstLine = readSMSOutbox().size();

        assertTrue(authenticator.requestAuthentication(getTestUserID(), getTestUserPasswordHash()));
        byte[] mySingleUsePasswordHash = getUtility().hashString(waitForSingleUsePasswords(getTestUserGSMSubscriberID(), myFirstLine).get(0));
        // Three wrong tries in a row; after them the right single use password must fail as well.
        for (int i = 0; i < 3; i++) {
            assertEquals(Authenticator.AUTHENTICATE_WRONG_SINGLEUSEPASSWORD, authenticator.authenticate(getTestUserID(), getUtility().hashString("wrong")));
        }
        assertTrue("Single use password accepted after three wrong ones",
                   authenticator.authenticate(getTestUserID(), mySingleUsePasswordHash) != Authenticator.AUTHENTICATE_SESSION_OK);

        // a pending request that has timed out is replaced by a new one
        Field myRequests = Authenticator.class.getDeclaredField("requests");
        // getDeclaredField and setAccessible reach the field whatever its access. get(null) below
        // works only because the field is static.
        myRequests.setAccessible(true);
        ((Hashtable)myRequests.get(null)).put(getTestUserID(), new Request(0, getTestUserID(), "000000"));
        // Lets a few milliseconds pass after the planted request before the new one is made.
        Thread.sleep(10);
        // Counted again after the planted request, so the wait below sees only the SMS sent for
        // the new request.
        myFirstLine = readSMSOutbox().size();
        assertTrue("Re-request after time out failed", authenticator.requestAuthentication(getTestUserID(), getTestUserPasswordHash()));
        mySingleUsePasswordHash = getUtility().hashString(waitForSingleUsePasswords(getTestUserGSMSubscriberID(), myFirstLine).get(0));
        assertEquals(Authenticator.AUTHENTICATE_SESSION_OK, authenticator.authenticate(getTestUserID(), mySingleUsePasswordHash));
    }

    public void testChangePassword() throws Exception {
        int myFirstLine = readSMSOutbox().size();
        byte[] myNewPasswordHash = getUtility().hashString("DrMABUSE2002");

        // The new hash is passed as the old one, so the old password check must fail and nothing
        // change.
        assertFalse("Changed password with wrong old password", authenticator.changePassword(getTestUserID(), myNewPasswordHash, myNewPasswordHash));
        assertTrue("Unable to change password", authenticator.changePassword(getTestUserID(), getTestUserPasswordHash(), myNewPasswordHash));
        // Logging in with the new password must succeed and send exactly one SMS, counted from
        // before the change.
        assertTrue("New password does not log in", authenticator.requestAuthentication(getTestUserID(), myNewPasswordHash));
        assertEquals(1, waitForSingleUsePasswords(getTestUserGSMSubscriberID(), myFirstLine).size());
    }
}
