/*
 * Serves the admin web pages as a Velocity servlet: each request runs one command object, and the
 * template name it returns is rendered. init builds the shared Utility, AuthenticatorStorage,
 * Authenticator and password generator into static fields, and commands reach them through the
 * static getters. A session without the trusted attribute only reaches login(). A successful
 * requestAuthentication stores the user ID in the session, and a later authenticateSession reads
 * it from there, so the two login commands must arrive in that order. Only after the second stage
 * succeeds is the session marked trusted and the user commands dispatched.
 */
package org.cynorix.pasientlink.authenticator.admin;

import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.velocity.Template;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.context.Context;
import org.apache.velocity.runtime.log.Log4JLogChute;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.apache.velocity.servlet.VelocityServlet;
import org.cynorix.pasientlink.authenticator.Authenticator;
import org.cynorix.pasientlink.authenticator.AuthenticatorStorage;
import org.cynorix.pasientlink.authenticator.Utility;
import org.cynorix.pasientlink.authenticator.admin.command.AuthenticateSessionCommand;
import org.cynorix.pasientlink.authenticator.admin.command.LogoutCommand;
import org.cynorix.pasientlink.authenticator.admin.command.MainMenuCommand;
import org.cynorix.pasientlink.authenticator.admin.command.RequestAuthenticationCommand;
import org.cynorix.pasientlink.authenticator.admin.command.UserCreateCommand;
import org.cynorix.pasientlink.authenticator.admin.command.UserDeleteCommand;
import org.cynorix.pasientlink.authenticator.admin.command.UserEditCommand;

/**
 * The admin servlet. Picks the command named by the command request parameter,
 * runs it and shows the template it names. Until the session is trusted, only
 * the two stage login runs: user ID and password, then the single use password
 * sent by SMS.
 */
public class Controller extends VelocityServlet
{
	// Commands, as given in the command request parameter
	private static final String COMMAND_REQUEST_AUTHENTICATION	= "requestAuthentication";
	private static final String COMMAND_AUTHENTICATE_SESSION	= "authenticateSession";
	private static final String COMMAND_USER_CREATE				= "userCreate";
	private static final String COMMAND_USER_EDIT				= "userEdit";
	private static final String COMMAND_USER_DELETE				= "userDelete";
	private static final String COMMAND_LOGOUT					= "logout";

	// Parameters of the login forms
	private static final String PARAMETER_USERID				= "userID";
	private static final String PARAMETER_PASSWORD				= "password";
	private static final String PARAMETER_SINGLE_USE_PASSWORD	= "singleUsePassword";

	// Session attributes
	private static final String SESSION_USERID					= "authenticatorUserID";
	private static final String SESSION_TRUSTED				= "authenticatorTrusted";

	/**
	 * Static, so every servlet instance and every command shares the same objects, and each call
	 * of init replaces them.
	 */
	private static Utility myUtility;
	private static AuthenticatorStorage myStore;
	private static Authenticator myAuthenticator;
	private static PronouncablePassword myPasswordGenerator;

	/**
	 * Creates the authenticator parts the commands share, then starts Velocity.
	 */
	public void init(ServletConfig config) throws ServletException
	{
		// The storage is handed to the Utility before any request can run, so Utility calls made
		// by commands already have a store.
		myUtility = new Utility();
		myStore = new AuthenticatorStorage(Utility.getConfiguration());
		myUtility.setAuthenticatorStorage(myStore);
		myAuthenticator = new Authenticator();
		myPasswordGenerator = new PronouncablePassword();
		// Velocity starts only after the shared objects exist.
		super.init(config);
	}

	/**
	 * Templates load from the classpath; Velocity logs to the authenticator logger.
	 */
	protected Properties loadConfiguration(ServletConfig config)
	{
		Properties retVal = new Properties();
		// Names the loader "class"; the next key is built from that name, so the two must change
		// together.
		retVal.setProperty(Velocity.RESOURCE_LOADER, "class");
		retVal.setProperty("class.resource.loader.class", ClasspathResourceLoader.class.getName());
		retVal.setProperty(Velocity.RUNTIME_LOG_LOGSYSTEM_CLASS, Log4JLogChute.class.getName());
		// Velocity writes to the Log4j logger called "authenticator", beside the rest of the
		// authenticator's logging.
		retVal.setProperty(Log4JLogChute.RUNTIME_LOG_LOG4J_LOGGER, "authenticator");
		return retVal;
	}

	protected Template handleRequest(HttpServletRequest request, HttpServletResponse response, Context ctx) throws Exception
	{
		// Passing true creates a session on the first request, so the attribute checks below never
		// run against a null session.
		HttpSession mySession = request.getSession(true);
		// May be null when no command is posted; null matches none of the equals checks below.
		String myCommand = request.getParameter(MainMenuCommand.COMMAND_PARAMETER);
		String myTemplate;

		// Any non-null value counts as trusted. This single check is all that keeps an untrusted
		// session away from the user create, edit and delete commands.
		if (mySession.getAttribute(SESSION_TRUSTED) == null)
		{
			myTemplate = login(myCommand, request, response, ctx);
		}
		else if (COMMAND_USER_CREATE.equals(myCommand))
		{
			myTemplate = new UserCreateCommand(request, response).exec(ctx);
		}
		else if (COMMAND_USER_EDIT.equals(myCommand))
		{
			myTemplate = new UserEditCommand(request, response).exec(ctx);
		}
		else if (COMMAND_USER_DELETE.equals(myCommand))
		{
			myTemplate = new UserDeleteCommand(request, response).exec(ctx);
		}
		else if (COMMAND_LOGOUT.equals(myCommand))
		{
			// Both attributes are cleared before the logout page is built, so the next request
			// from this session lands in login() again.
			mySession.removeAttribute(SESSION_TRUSTED);
			mySession.removeAttribute(SESSION_USERID);
			myTemplate = new LogoutCommand(request, response).exec(ctx);
		}
		else
		{
			// An unknown or absent command in a trusted session shows the main menu, so "mainMenu"
			// needs no branch of its own.
			myTemplate = new MainMenuCommand(request, response).exec(ctx);
		}
		// Every branch sets a template name, so the template is always looked up from what the
		// command returned.
		return getTemplate(myTemplate);
	}

	/**
	 * Runs the login commands of an untrusted session; any other command shows the login form.
	 */
	private String login(String myCommand, HttpServletRequest request, HttpServletResponse response, Context ctx)
	{
		// Returns the session handleRequest already got or created.
		HttpSession mySession = request.getSession(true);
		String retVal;

		if (COMMAND_REQUEST_AUTHENTICATION.equals(myCommand))
		{
			String myUserID = request.getParameter(PARAMETER_USERID);
			// The plain password is hashed here, and only the hash is passed to the authenticator.
			byte[] myPasswordHash = myUtility.hashString(request.getParameter(PARAMETER_PASSWORD));
			if (myAuthenticator.requestAuthentication(myUserID, myPasswordHash))
			{
				// The user ID is kept only when the password check succeeds; the second stage
				// takes its user ID from here and not from the form.
				mySession.setAttribute(SESSION_USERID, myUserID);
				retVal = new AuthenticateSessionCommand(request, response).exec(ctx);
			}
			else
			{
				RequestAuthenticationCommand myLoginCommand = new RequestAuthenticationCommand(request, response);
				myLoginCommand.setFailed(true);
				retVal = myLoginCommand.exec(ctx);
			}
		}
		else if (COMMAND_AUTHENTICATE_SESSION.equals(myCommand))
		{
			byte[] mySingleUsePasswordHash = myUtility.hashString(request.getParameter(PARAMETER_SINGLE_USE_PASSWORD));
			// With no earlier successful first stage, the session holds no user ID and null is
			// passed on.
			int myResult = myAuthenticator.authenticate((String)mySession.getAttribute(SESSION_USERID), mySingleUsePasswordHash);
			if (myResult == Authenticator.AUTHENTICATE_SESSION_OK)
			{
				// Only the OK result sets trust; any other result leaves the session in login
				// mode.
				mySession.setAttribute(SESSION_TRUSTED, Boolean.TRUE);
			}
			AuthenticateSessionCommand mySessionCommand = new AuthenticateSessionCommand(request, response);
			// The result is passed to the page whether or not it succeeded, so the page can report
			// why the single use password failed.
			mySessionCommand.setAuthenticationReturnValue(myResult);
			retVal = mySessionCommand.exec(ctx);
		}
		else
		{
			// Any other command, or none, from an untrusted session shows the user ID and password
			// form.
			retVal = new RequestAuthenticationCommand(request, response).exec(ctx);
		}
		return retVal;
	}

	/**
	 * Null until init has run.
	 */
	public static AuthenticatorStorage getAuthenticatorStorage()
	{
		return myStore;
	}

	public static Utility getUtility()
	{
		return myUtility;
	}

	public static PronouncablePassword getPasswordGenerator()
	{
		return myPasswordGenerator;
	}
}
