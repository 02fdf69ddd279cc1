/*
 * Provides an execute entry point with the shared three-parameter signature that does nothing.
 */
package com.valdador.pwfl.util.extension.agri.faktury;

import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class SendEmail
{
	public static void execute(AppParameter trans, AppParameter processId,AppParameter activityId)
	{
	}
}
