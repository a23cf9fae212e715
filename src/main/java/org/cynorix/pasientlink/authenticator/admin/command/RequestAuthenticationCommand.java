/*
 * Shows the login form. If setFailed(true) was called before exec, an error key goes under
 * returnValue so the template can report a wrong username or password.
 */
package org.cynorix.pasientlink.authenticator.admin.command;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.context.Context;

/** 
 * If not authenticated, show login form.
 */

public class RequestAuthenticationCommand extends Command 
{
	private boolean isFailed = false;

	public static final String TEMPLATE_NAME	 			= "request_authentication.vm";
	
	public RequestAuthenticationCommand ( HttpServletRequest req, HttpServletResponse resp)
	{
		super(req, resp);
	}

	public String exec(Context ctx) 
	{
		if (isFailed)
		{	
			ctx.put(RETURN_VALUE, "REQUEST_AUTHENTICATION_WRONG_USERNAME_OR_PASSWORD");
		}
		
		ctx.put(COMMAND, request.getParameter(COMMAND));
		return TEMPLATE_NAME;
	}

	/**
	 * The flag starts false and is only read by exec, so it must be set before exec runs.
	 */
	public void setFailed(boolean myStatus)
	{
		isFailed = myStatus;
	}
}
