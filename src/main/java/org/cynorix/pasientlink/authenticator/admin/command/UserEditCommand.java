package org.cynorix.pasientlink.authenticator.admin.command;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.context.Context;
import org.cynorix.pasientlink.authenticator.admin.Controller;

/**
 * Edits information for an existing user. Make sure the user exists.
 */

public class UserEditCommand extends Command 
{
	public static final String TEMPLATE_NAME 				= "user_edit.vm";
	public static final String TEMPLATE_NAME_RECEIPT 		= "user_edit_receipt.vm";
	
	/**
	 * Sent back as the password field on lookup; getting it back unchanged on update means keep
	 * the stored password.
	 */
	private final static String PASSWORD_MASK				= "******";	// mask the password when displaying the user edit form

	// Parameters passed in on the command form
	private static final String PARAMETER_OPTION			= "option";
	private static final String PARAMETER_SHOW_USER_EDIT_FORM		= "updateUserForm";

	private static final String PARAMETER_OPTION_USER_UPDATE	= "Update user";
	private static final String PARAMETER_OPTION_USER_LOOKUP	= "Look up user";
	private static final String PARAMETER_OPTION_NEW_PASSWORD	= "Generate new password";
	private static final String PARAMETER_USERID			= "userID";
	private static final String PARAMETER_PASSWORD			= "password";
	private static final String PARAMETER_DESCRIPTION		= "description";
	private static final String PARAMETER_GSMSUBSCRIBER_ID	= "GSMSubscriberID";

	// Return values
	private static final String RETURN_VALUE_NONEXISTANT_USER		= "NONEXISTANT_USER";
	private static final String RETURN_VALUE_ERROR_UPDATING_USER	= "ERROR_UPDATING_USER";
	private static final String RETURN_VALUE_MISSING_PARAMETERS 	= "MISSING_PARAMETERS";

	// properties
	String myOption;
	String myUserID;
	String myPassword;
	String myDescription;
	String myGSMSubscriberID;

	public UserEditCommand ( HttpServletRequest req, HttpServletResponse resp)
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

		// With no option, the empty edit form is shown.
		if (myOption != null)	// Check which option was chosen
		{
			if (myOption.equalsIgnoreCase(PARAMETER_OPTION_NEW_PASSWORD))
			{
				// This option is used when the admin clicks on the "Generate new password" button
				myPassword 	= getNextPassword();
				putUserParameters(ctx);
				ctx.put(PARAMETER_SHOW_USER_EDIT_FORM, new Boolean(true));
			}
			else if (myOption.equalsIgnoreCase(PARAMETER_OPTION_USER_UPDATE))
			{
				// This option is used when the admin clicks on the "Update user" button
				putUserParameters(ctx);

				// Check if the essential parameters exist
				if ((myUserID == null) 				|| (myUserID.trim().length() == 0) 		|| 
					(myDescription == null)			|| (myDescription.trim().length() == 0)	|| 
					(myGSMSubscriberID == null)		|| (myGSMSubscriberID.trim().length() == 0))
				{
					ctx.put(RETURN_VALUE, RETURN_VALUE_MISSING_PARAMETERS);
				}
				else
				{
					// Check that the user exists
					if ( ! Command.getAuthenticatorStorage().userExists(myUserID))
					{
						ctx.put(RETURN_VALUE, RETURN_VALUE_NONEXISTANT_USER);
					}
					else
					{
						byte[] newPasswordHash = null;

						// Blank input or the mask leaves newPasswordHash null, so the stored
						// password is kept.
						if ((myPassword != null) && (myPassword.trim().length() != 0) && ( ! myPassword.equals(PASSWORD_MASK)))
						{
							newPasswordHash = Command.getUtility().hashString(myPassword);
						}

						// The password is changed only after the info update succeeds; the result
						// of changePassword is not checked, so the receipt appears even if it
						// fails.
						boolean retVal = Command.getAuthenticatorStorage().updateUserInfo(myUserID, myDescription, myGSMSubscriberID);
						if (retVal)
						{
							// set a new password if we have one
							if (newPasswordHash != null)
								Command.getAuthenticatorStorage().changePassword(myUserID, newPasswordHash);

							returnTemplate = TEMPLATE_NAME_RECEIPT; // Redirect to receipt
						}
						else
						{
							ctx.put(RETURN_VALUE, RETURN_VALUE_ERROR_UPDATING_USER);
						}
					}
				}
			}
			else if (myOption.equalsIgnoreCase(PARAMETER_OPTION_USER_LOOKUP))
			{
				// This option is used when the admin clicks on the "Look up user" button
				if ((myUserID == null) || (myUserID.trim().length() == 0))
				{
					ctx.put(RETURN_VALUE, RETURN_VALUE_NONEXISTANT_USER);
				}
				else if (Command.getAuthenticatorStorage().userExists(myUserID))
				{
					// The real password is never shown; the mask round-trips through the form.
					myPassword 	= PASSWORD_MASK; 
					myDescription = Command.getAuthenticatorStorage().getDescription(myUserID);
					myGSMSubscriberID = Command.getAuthenticatorStorage().getGSMSubscriberID(myUserID);
					putUserParameters(ctx);
					// This flag makes the template show the edit fields instead of the lookup box.
					ctx.put(PARAMETER_SHOW_USER_EDIT_FORM, new Boolean(true));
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
	
	private void putUserParameters(Context ctx)
	{
		ctx.put(PARAMETER_USERID, myUserID);
		ctx.put(PARAMETER_PASSWORD, myPassword);
		ctx.put(PARAMETER_DESCRIPTION, myDescription);
		ctx.put(PARAMETER_GSMSUBSCRIBER_ID, myGSMSubscriberID);
	}
}
