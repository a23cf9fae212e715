/*
 * Handles the create-user form. exec reads the option and user fields from the request. With no
 * option, it shows the form with a new generated password. The new-password option redisplays the
 * entered fields with a fresh password. The create option validates the fields, checks storage for
 * a duplicate userID, hashes the password and stores the user, switching to the receipt template
 * on success. Failures are reported through the returnValue key.
 */
package org.cynorix.pasientlink.authenticator.admin.command;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.context.Context;
import org.cynorix.pasientlink.authenticator.admin.Controller;

/**
 * Creates a new user.
 */

public class UserCreateCommand extends Command 
{
	public static final String TEMPLATE_NAME 				= "user_create.vm";
	public static final String TEMPLATE_NAME_RECEIPT 		= "user_create_receipt.vm";

	// Parameters passed in for this command
	private static final String PARAMETER_OPTION			= "option";
	/**
	 * Options are matched against the submitted button text, ignoring case; any other non-empty
	 * option puts nothing and just returns the form template.
	 */
	private static final String PARAMETER_OPTION_NEW_PASSWORD	= "Generate new password";
	private static final String PARAMETER_OPTION_CREATE_USER	= "Create user";
	private static final String PARAMETER_USERID			= "userID";
	private static final String PARAMETER_PASSWORD			= "password";
	private static final String PARAMETER_DESCRIPTION		= "description";
	private static final String PARAMETER_GSMSUBSCRIBER_ID	= "GSMSubscriberID";

	// Return values
	private static final String RETURN_VALUE_USER_EXISTS			= "USER_EXISTS";
	private static final String RETURN_VALUE_ERROR_CREATING_USER	= "ERROR_CREATING_USER";
	private static final String RETURN_VALUE_MISSING_PARAMETERS 	= "MISSING_PARAMETERS";
	
	// properties
	String myOption;
	String myUserID;
	String myPassword;
	String myDescription;
	String myGSMSubscriberID;
	
	public UserCreateCommand ( HttpServletRequest req, HttpServletResponse resp)
	{
		super(req, resp);
	}

	public String exec(Context ctx) 
	{
		String returnTemplate = TEMPLATE_NAME;
		myOption 	= request.getParameter(PARAMETER_OPTION);
		myUserID 		= request.getParameter(PARAMETER_USERID);
		myPassword 	= request.getParameter(PARAMETER_PASSWORD);
		myDescription = request.getParameter(PARAMETER_DESCRIPTION);
		myGSMSubscriberID = request.getParameter(PARAMETER_GSMSUBSCRIBER_ID);

		if ((myOption == null) || (myOption.length() == 0))
		{
			// no option given: generate a new password and show the form
			ctx.put(PARAMETER_PASSWORD, getNextPassword());
		}
		else if (myOption.equalsIgnoreCase(PARAMETER_OPTION_NEW_PASSWORD))
		{
			putUserParameters(ctx);
			// This put replaces the password that putUserParameters just added, because the later
			// put under the same key wins.
			ctx.put(PARAMETER_PASSWORD, getNextPassword());
		}
		else if (myOption.equalsIgnoreCase(PARAMETER_OPTION_CREATE_USER))
		{
			// Fields are echoed back before validation so that the form keeps the admin's input on
			// every error path.
			putUserParameters(ctx);
			
			// check if the essential parameters exist
			if ((myUserID == null) 			|| (myUserID.trim().length() == 0) 			|| 
				(myPassword == null)		|| (myPassword.trim().length() == 0)		|| 
				(myDescription == null)		|| (myDescription.trim().length() == 0)		|| 
				(myGSMSubscriberID == null)	|| (myGSMSubscriberID.trim().length() == 0))
			{
				ctx.put(RETURN_VALUE, RETURN_VALUE_MISSING_PARAMETERS);
			}
			else
			{
				if (Command.getAuthenticatorStorage().userExists(myUserID))
				{
					ctx.put(RETURN_VALUE, RETURN_VALUE_USER_EXISTS);
				}
				else
				{
					// Only the hash is passed to storage; the plain password stays in the context
					// from putUserParameters for the receipt template.
					byte[] myPasswordHash = Command.getUtility().hashString(myPassword);
					boolean retVal = Command.getAuthenticatorStorage().createUser(myUserID, myDescription, myPasswordHash, myGSMSubscriberID);
					if (retVal)
					{
						returnTemplate = TEMPLATE_NAME_RECEIPT;
					}
					else
					{
						ctx.put(RETURN_VALUE, RETURN_VALUE_ERROR_CREATING_USER);
					}
				}
			}
		}

		return returnTemplate;
	}

	protected String getNextPassword()
	{
		// Delegates to the password generator held by Controller.
		return Controller.getPasswordGenerator().nextPassword();
	}
	
	private void putUserParameters(Context ctx)
	{
		ctx.put(PARAMETER_USERID, myUserID);
		ctx.put(PARAMETER_PASSWORD, myPassword);
		ctx.put(PARAMETER_DESCRIPTION, myDescription);
		ctx.put(PARAMETER_GSMSUBSCRIBER_ID, myGSMSubscriberID);
	}
}
