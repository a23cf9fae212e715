/*
 * Logout renders the login template and copies the request's command parameter into the context;
 * exec itself clears no session state.
 */
package org.cynorix.pasientlink.authenticator.admin.command;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.context.Context;

/** 
 * Logout command; shows the login form again.
 */

public class LogoutCommand extends Command 
{
	public static final String TEMPLATE_NAME	 			= "request_authentication.vm";

	public LogoutCommand ( HttpServletRequest req, HttpServletResponse resp)
	{
		super(req, resp);
	}

	public String exec(Context ctx) 
	{
		ctx.put(COMMAND, request.getParameter(COMMAND));
		return TEMPLATE_NAME;
	}
}
