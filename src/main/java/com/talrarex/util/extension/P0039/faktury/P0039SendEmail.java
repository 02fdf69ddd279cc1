/*
 * Tool entry point with an empty body; running it changes no context.
 */
package com.talrarex.util.extension.P0039.faktury;

import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0039SendEmail
{
	public static void execute(AppParameter trans, AppParameter processId, AppParameter activityId) 
	{
	}
}
