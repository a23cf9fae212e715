/*
 * Handles the two-step delete-user form. The lookup option loads the stored description and GSM
 * subscriber ID for a userID. It also sets confirmationForm, so the template shows a confirmation
 * with the password masked. The delete option checks that the user exists, removes it from storage
 * and switches to the receipt template on success. With no option, or an unrecognised one, only
 * the blank form template is returned.
 */
package org.cynorix.pasientlink.authenticator.admin.command;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.context.Context;
import org.cynorix.pasientlink.authenticator.admin.Controller;

/**
 * Deletes a user.
 */

public class UserDeleteCommand extends Command 
{
	public static final String TEMPLATE_NAME 				= "user_delete.vm";
	public static final String TEMPLATE_NAME_RECEIPT 		= "user_delete_receipt.vm";
	
	/**
	 * The lookup never shows a stored password; this fixed mask is displayed in its place.
	 */
	private final static String PASSWORD_MASK				= "******";	// mask the password when displaying the user delete form

	// Parameters passed in on the command form
	private static final String PARAMETER_OPTION			= "option";
	private static final String PARAMETER_SHOW_USER_CONFIRMATION_FORM		= "confirmationForm";

	private static final String PARAMETER_OPTION_USER_LOOKUP	= "Look up user";
	private static final String PARAMETER_OPTION_USER_DELETE	= "Delete user";
	private static final String PARAMETER_USERID			= "userID";
	private static final String PARAMETER_PASSWORD			= "password";
	private static final String PARAMETER_DESCRIPTION		= "description";
	private static final String PARAMETER_GSMSUBSCRIBER_ID	= "GSMSubscriberID";

	// Return values
	private static final String RETURN_VALUE_NONEXISTANT_USER		= "NONEXISTANT_USER";
	private static final String RETURN_VALUE_ERROR_DELETING_USER	= "ERROR_DELETING_USER";
	private static final String RETURN_VALUE_USER_DELETED	= "USER_DELETED";
	
	// properties
	String myOption;
	String myUserID;
	String myPassword;
	String myDescription;
	String myGSMSubscriberID;

	public UserDeleteCommand ( HttpServletRequest req, HttpServletResponse resp)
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
		
		if (myOption != null)
		{
			if (myOption.equalsIgnoreCase(PARAMETER_OPTION_USER_DELETE))
			{
				// Submitted fields are echoed before any check, so the delete form is redisplayed
				// with them if deletion fails.
				putUserParameters(ctx);

				// An empty or whitespace-only userID yields ERROR_DELETING_USER here, whereas the
				// lookup branch reports NONEXISTANT_USER for the same input.
				if ((myUserID == null) || (myUserID.trim().length() == 0))
				{
					ctx.put(RETURN_VALUE, RETURN_VALUE_ERROR_DELETING_USER);
				}
				else
				{
					// Check that the user exists
					if (!Command.getAuthenticatorStorage().userExists(myUserID))
					{
						ctx.put(RETURN_VALUE, RETURN_VALUE_NONEXISTANT_USER);
					}
					else
					{
						// If removeUser returns false, the delete form is shown again with
						// ERROR_DELETING_USER.
						boolean retVal = Command.getAuthenticatorStorage().removeUser(myUserID);
						if (retVal)
						{
							ctx.put(RETURN_VALUE, RETURN_VALUE_USER_DELETED);
							// USER_DELETED is put in the context as well as the switch to the
							// receipt template.
							returnTemplate = TEMPLATE_NAME_RECEIPT;
						}
						else
						{
							ctx.put(RETURN_VALUE, RETURN_VALUE_ERROR_DELETING_USER);
						}
					}
				}
			}
			else if (myOption.equalsIgnoreCase(PARAMETER_OPTION_USER_LOOKUP))
			{
				if ((myUserID == null) || (myUserID.trim().length() == 0))
				{
					ctx.put(RETURN_VALUE, RETURN_VALUE_NONEXISTANT_USER);
				}
				else if (Command.getAuthenticatorStorage().userExists(myUserID))
				{
					// Request values are overwritten with stored ones, so the confirmation shows
					// what storage holds rather than what was submitted.
					myPassword 	= PASSWORD_MASK;
					myDescription = Command.getAuthenticatorStorage().getDescription(myUserID);
					myGSMSubscriberID = Command.getAuthenticatorStorage().getGSMSubscriberID(myUserID);
					putUserParameters(ctx);
					// This flag is only set when the lookup finds the user; otherwise the template
					// gets just the NONEXISTANT_USER return value.
					ctx.put(PARAMETER_SHOW_USER_CONFIRMATION_FORM, new Boolean(true));
				}
				else
				{
					ctx.put(RETURN_VALUE, RETURN_VALUE_NONEXISTANT_USER);
				}
			}
		}
		return returnTemplate;
	}

	protected String getNextPassword()
	{
		return Controller.getPasswordGenerator().nextPassword();
	}
	
	/**
	 * Each field goes into the context under the same name as its request parameter, so the
	 * template reads them back with the form's own keys.
	 */
	private void putUserParameters(Context ctx)
	{
		ctx.put(PARAMETER_USERID, myUserID);
		ctx.put(PARAMETER_PASSWORD, myPassword);
		ctx.put(PARAMETER_DESCRIPTION, myDescription);
		ctx.put(PARAMETER_GSMSUBSCRIBER_ID, myGSMSubscriberID);
	}
}
