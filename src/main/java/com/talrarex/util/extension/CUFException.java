/*
 * Checked exception that carries only a message, used to signal expected validation failures.
 */
package com.talrarex.util.extension;

public class CUFException extends Exception
{
	private static final long serialVersionUID = 1L;

	public CUFException(String msg)
	{
		super(msg);
	}
}
