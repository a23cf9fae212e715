/*
 * Checks a Request built in setUp for the fixture's test user with a freshly generated single use
 * password, including its timeout.
 */
package org.cynorix.pasientlink.authenticator;

public class TestRequest extends TestFixture {

    private Request request;

    /** make the request time out in one minute */
    private int TEST_REQUEST_TIMEOUT = 1;
    
    public TestRequest(String name) {
        super(name);
    }

    public void setUp() {
        super.setUp();        
        request = new Request(TEST_REQUEST_TIMEOUT, getTestUserID(), getUtility().generateSingleUsePassword());
    }
        
    public void tearDown() {
        super.tearDown();        
    }

    public void testGetSingleUsePassword() {
        assertNotNull("Got wrong UserID", request.getSingleUsePassword());
    }

    public void testGetUserID() {
        assertEquals("Got wrong UserID", request.getUserID(), getTestUserID());
    }

    public void testIsTimedOut() {
        assertTrue("Request should not be timed out at this point", !request.isTimedOut());
        try {
            // The timeout in minutes becomes milliseconds with a 100 ms margin: 1 * 60 * 1000 +
            // 100 = 60100 ms, so this test takes about a minute.
            Thread.currentThread().sleep(TEST_REQUEST_TIMEOUT*60*1000+100);
        } catch(InterruptedException e) {}
        assertTrue("Request should have timed out at this point", request.isTimedOut());
    }
}
