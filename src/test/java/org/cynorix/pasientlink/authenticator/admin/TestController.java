/*
 * Drives the Controller servlet end to end with Mockito mocks for request, response and session,
 * and reads each rendered page as a string. The session mock is backed by a map held in a field,
 * so login state persists across the posts within one test. Each post builds a fresh request from
 * name and value pairs and a response whose output stream collects the page. setUp and tearDown
 * both remove the user the tests create, so a run that failed earlier cannot leave that user
 * behind.
 */
package org.cynorix.pasientlink.authenticator.admin;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.cynorix.pasientlink.authenticator.TestFixture;

/**
 * tests the admin web app through the Controller servlet, with request,
 * response and session from Mockito: login by SMS, user create, edit and
 * delete, logout
 */
public class TestController extends TestFixture {

    private static final String LOGIN_PAGE = "<h1>Log in</h1>";
    private static final String NEW_USER_ID = "unittestcreated";

    private Controller controller;
    private HttpSession session;
    /**
     * Real state behind the session mock; JUnit 3 builds a new test instance per test method, so
     * each test starts with an empty session.
     */
    private Map<String, Object> sessionAttributes = new HashMap<String, Object>();

    public TestController(String name) {
        super(name);
    }

    protected void setUp() {
        super.setUp();
        createTestUser();
        // Clears a user left from an earlier run that stopped before tearDown.
        getAuthenticatorStorage().removeUser(NEW_USER_ID);

        session = mock(HttpSession.class);
        // getAttribute, setAttribute and removeAttribute all go to the map, so values the
        // Controller sets are read back on later posts.
        when(session.getAttribute(anyString())).thenAnswer(i -> sessionAttributes.get(i.getArgument(0)));
        doAnswer(i -> sessionAttributes.put(i.getArgument(0), i.getArgument(1))).when(session).setAttribute(anyString(), any());
        doAnswer(i -> sessionAttributes.remove(i.getArgument(0))).when(session).removeAttribute(anyString());

        controller = new Controller();
        try {
            // Runs the same init a servlet container would, which builds the shared objects and
            // starts Velocity.
            controller.init(mock(ServletConfig.class));
        } catch (Exception e) {
            fail("Controller did not start: " + e);
        }
    }

    protected void tearDown() {
        getAuthenticatorStorage().removeUser(NEW_USER_ID);
        removeTestUser();
        super.tearDown();
    }

    /**
     * posts a form to the controller
     * @param     myParameters        names and values, in turns
     * @return    the page shown
     */
    private String post(String... myParameters) throws Exception {
        Map<String, String> myParameterMap = new HashMap<String, String>();
        // Steps by two: even positions are names and odd ones are values. An odd count throws when
        // the last name has no value.
        for (int i = 0; i < myParameters.length; i += 2) {
            myParameterMap.put(myParameters[i], myParameters[i + 1]);
        }
        HttpServletRequest myRequest = mock(HttpServletRequest.class);
        // The servlet's service dispatches on the request method, so the mock must return one.
        when(myRequest.getMethod()).thenReturn("POST");
        when(myRequest.getSession()).thenReturn(session);
        // Both getSession forms return the one shared session mock.
        when(myRequest.getSession(anyBoolean())).thenReturn(session);
        when(myRequest.getParameter(anyString())).thenAnswer(i -> myParameterMap.get(i.getArgument(0)));

        ByteArrayOutputStream myPage = new ByteArrayOutputStream();
        HttpServletResponse myResponse = mock(HttpServletResponse.class);
        // Same charset as the decoding of the collected page below, so the bytes read back as
        // written.
        when(myResponse.getCharacterEncoding()).thenReturn("ISO-8859-1");
        // Every byte the page writes lands in myPage.
        when(myResponse.getOutputStream()).thenReturn(new ServletOutputStream() {
            public void write(int b) { myPage.write(b); }
            public boolean isReady() { return true; }
            public void setWriteListener(WriteListener myListener) {}
        });

        controller.service(myRequest, myResponse);
        return myPage.toString("ISO-8859-1");
    }

    /** logs in through both stages, with the single use password from the SMS outbox */
    private void logIn() throws Exception {
        int myFirstLine = readSMSOutbox().size();
        // A wrong password must show the failure message and not the single use password page.
        assertTrue(post("command", "requestAuthentication", "userID", getTestUserID(), "password", "wrong").contains("REQUEST_AUTHENTICATION_WRONG_USERNAME_OR_PASSWORD"));
        assertTrue(post("command", "requestAuthentication", "userID", getTestUserID(), "password", getTestUserPasswordPlaintext()).contains("<h1>Single use password</h1>"));

        List<String> mySingleUsePasswords = waitForSingleUsePasswords(getTestUserGSMSubscriberID(), myFirstLine);
        assertEquals(1, mySingleUsePasswords.size());
        // A wrong single use password leaves the session untrusted, so the right one in the next
        // post still completes the login.
        assertTrue(post("command", "authenticateSession", "singleUsePassword", "wrong").contains("Authentication failed (2)"));
        assertTrue(post("command", "authenticateSession", "singleUsePassword", mySingleUsePasswords.get(0)).contains("<h1>Session authenticated</h1>"));
    }

    public void testLoginAndLogout() throws Exception {
        // Before login, even a user command must land on the login page.
        assertTrue("Untrusted session got past the login", post("command", "userCreate").contains(LOGIN_PAGE));
        logIn();
        assertTrue(post("command", "mainMenu").contains("<h1>Main menu</h1>"));
        assertTrue(post("command", "logout").contains(LOGIN_PAGE));
        // After logout the same command must be refused again.
        assertTrue("Session still trusted after logout", post("command", "userCreate").contains(LOGIN_PAGE));
    }

    public void testUserCreateEditDelete() throws Exception {
        logIn();

        // The create form comes pre-filled with a generated password of lower case letters
        // followed by digits; the regex captures it.
        Matcher myPasswordField = Pattern.compile("name=\"password\" value=\"([a-z]+[0-9]+)\"").matcher(post("command", "userCreate"));
        assertTrue("Create form offers no generated password", myPasswordField.find());
        String myPassword = myPasswordField.group(1);
        String[] myForm = {"command", "userCreate", "option", "Create user", "userID", NEW_USER_ID,
                           "password", myPassword, "description", "Created by test", "GSMSubscriberID", "55509999"};
        assertTrue(post(myForm).contains("<h1>User created</h1>"));
        assertTrue(getUtility().byteArrayCompare(getAuthenticatorStorage().getPasswordHash(NEW_USER_ID), getUtility().hashString(myPassword)));
        // Posting the same form twice must report that the user exists.
        assertTrue(post(myForm).contains("USER_EXISTS"));
        // Index 5 holds the user ID value and index 9 the description value, so this posts a new
        // ID with a blank description.
        myForm[5] = "unittestblank";
        myForm[9] = " ";
        assertTrue("Blank description accepted", post(myForm).contains("MISSING_PARAMETERS"));

        // Looking up the user shows the stored description in a form field.
        assertTrue(post("command", "userEdit", "option", "Look up user", "userID", NEW_USER_ID).contains("value=\"Created by test\""));
        assertTrue("Blank password should keep the stored one",
                   post("command", "userEdit", "option", "Update user", "userID", NEW_USER_ID, "password", "",
                        "description", "Edited by test", "GSMSubscriberID", "55509998").contains("<h1>User updated</h1>"));
        assertEquals("Edited by test", getAuthenticatorStorage().getDescription(NEW_USER_ID));
        assertEquals("55509998", getAuthenticatorStorage().getGSMSubscriberID(NEW_USER_ID));
        // The stored hash still matches the created password, proving the blank password field
        // left it as it was.
        assertTrue(getUtility().byteArrayCompare(getAuthenticatorStorage().getPasswordHash(NEW_USER_ID), getUtility().hashString(myPassword)));

        assertTrue(post("command", "userDelete", "option", "Look up user", "userID", NEW_USER_ID).contains("Edited by test"));
        assertTrue(post("command", "userDelete", "option", "Delete user", "userID", NEW_USER_ID).contains("<h1>User deleted</h1>"));
        assertFalse(getAuthenticatorStorage().userExists(NEW_USER_ID));
    }
}
