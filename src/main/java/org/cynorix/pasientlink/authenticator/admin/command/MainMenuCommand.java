/*
 * Renders the main menu template, copying the request's command parameter into the Velocity
 * context so the template can see which command was requested.
 */
package org.cynorix.pasientlink.authenticator.admin.command;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.context.Context;

/** 
 * Shows the main menu.
 */

public class MainMenuCommand extends Command 
{
	public static final String TEMPLATE_NAME	 			= "main_menu.vm";

	public MainMenuCommand ( HttpServletRequest req, HttpServletResponse resp)
	{
		super(req, resp);
	}

	public String exec(Context ctx) 
	{
		ctx.put(COMMAND, request.getParameter(COMMAND));
		return TEMPLATE_NAME;
	}
}
