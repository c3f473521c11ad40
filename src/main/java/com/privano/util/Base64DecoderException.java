/*
 * A checked exception with only a message, so every caller of decode must catch or declare it.
 */
package com.privano.util;

/**
 * Thrown by Base64.decode for a string that is not Base64.
 */
public class Base64DecoderException extends Exception
{
	private static final long serialVersionUID = 1L;

	public Base64DecoderException(String message)
	{
		super(message);
	}
}
