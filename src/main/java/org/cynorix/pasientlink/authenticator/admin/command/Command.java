/*
 * Abstract base for the admin commands. The constructor stores the request and response, opens a
 * session and sets no-cache headers before any subclass code runs. A subclass's exec then fills a
 * Velocity context and returns the name of the template to render. The static getters let commands
 * reach the storage and utility objects that Controller holds.
 */
package org.cynorix.pasientlink.authenticator.admin.command;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.velocity.context.Context;
import org.cynorix.pasientlink.authenticator.AuthenticatorStorage;
import org.cynorix.pasientlink.authenticator.Utility;
import org.cynorix.pasientlink.authenticator.admin.Controller;

/**
 * Base class for all commands.
 */

abstract class Command 
{
    protected HttpServletRequest request 	= null;
	protected HttpServletResponse response 	= null;
	protected HttpSession mySession 		= null;
	
	// Velocity context parameters
	public static final String DATE_FORMATTER 				= "dateFormatter";
	public static final String RETURN_VALUE 				= "returnValue";
	public static final String COMMAND 						= "command";

	// Parameters passed in on all command forms
	public static final String COMMAND_PARAMETER = "command";

	public Command( HttpServletRequest req, HttpServletResponse resp)
	{
		request = req;
		response = resp;
		// getSession(true) creates a session when the request has none, so subclasses can use
		// mySession directly.
		mySession = req.getSession(true);
		
		setCommonResponseHeaders();
	}

	public abstract String exec(Context ctx);	

	/**
	 * Together these headers ask browsers and proxies not to cache admin pages; an Expires date of
	 * 0 is the epoch, so the page counts as already expired.
	 */
	private void setCommonResponseHeaders()
	{
		response.setHeader("Cache-Control","no-cache"); 
		response.setHeader("Pragma","no-cache"); 
		response.setDateHeader ("Expires", 0); 
	}
	
	/**
	 * Both getters delegate to Controller's static accessors.
	 */
	public static AuthenticatorStorage getAuthenticatorStorage()
	{
		return Controller.getAuthenticatorStorage();
	}

	public static Utility getUtility()
	{
		return Controller.getUtility();
	}
}
