package org.cynorix.pasientlink.authenticator.admin.command;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.context.Context;
import org.cynorix.pasientlink.authenticator.Authenticator;

/** 
 * Tries to verify if the supplied username and password is correct. If so, the session is marked as trusted,
 * and will be able to perform administrative tasks. If not, authentication will fail.
 */

public class AuthenticateSessionCommand extends Command 
{
	public static final String TEMPLATE_NAME 				= "authenticate_session.vm";
	private int authenticationReturnValue						= Authenticator.AUTHENTICATE_UNKNOWN_ERROR;
	
	public AuthenticateSessionCommand ( HttpServletRequest req, HttpServletResponse resp)
	{
		super(req, resp);
	}

	/**
	 * Must be called before exec for a result to be shown.
	 */
	public void setAuthenticationReturnValue(int myRetVal)
	{
		authenticationReturnValue = myRetVal;
	}

	public String exec(Context ctx) 
	{
		String returnTemplate = TEMPLATE_NAME;

		// With the default of AUTHENTICATE_UNKNOWN_ERROR, no return value is put and the session template is shown.
		if (authenticationReturnValue != Authenticator.AUTHENTICATE_UNKNOWN_ERROR)
		{
			ctx.put(RETURN_VALUE, new Integer(authenticationReturnValue));

			// Only AUTHENTICATE_TIMED_OUT sends the user back to the login form; AUTHENTICATE_UNKNOWN_ERROR cannot reach this test.
			if (authenticationReturnValue == Authenticator.AUTHENTICATE_TIMED_OUT || 
				authenticationReturnValue == Authenticator.AUTHENTICATE_UNKNOWN_ERROR)
			{
				// 	if authentication fails, return login form again
				returnTemplate = RequestAuthenticationCommand.TEMPLATE_NAME;
			}
		}	
		return returnTemplate;
	}
}
