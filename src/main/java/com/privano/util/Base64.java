/*
 * Packs each symbol's 6-bit alphabet index into an int, emits three bytes for every four symbols,
 * then emits one or two bytes for a leftover group and trims the buffer to the length written.
 */
package com.privano.util;

/**
 * Base64 decoding (standard alphabet, RFC 4648) for keys and signatures. Whitespace such as line
 * breaks is skipped; '=' padding may end the text.
 */
public final class Base64
{
	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	private Base64()
	{
	}

	/**
	 * Decodes the Base64 text. Throws Base64DecoderException for a character outside the alphabet,
	 * text after the padding, or a length that no byte sequence encodes to.
	 */
	public static byte[] decode(String source) throws Base64DecoderException
	{
		// Upper bound of three bytes per four characters; whitespace and padding only lower the
		// real need.
		byte[] out = new byte[source.length() * 3 / 4];
		int length = 0, bits = 0, count = 0, padding = 0;

		for (int i = 0; i < source.length(); i++)
		{
			char c = source.charAt(i);
			if (Character.isWhitespace(c))
			{
				continue;
			}
			if (c == '=')
			{
				padding++;
				continue;
			}
			int value = ALPHABET.indexOf(c);
			// Any alphabet character after '=' is rejected.
			if (value < 0 || padding > 0)
			{
				throw new Base64DecoderException("Not Base64 at index " + i + ": '" + c + "'");
			}
			bits = (bits << 6) | value;
			count++;
			if (count % 4 == 0)
			{
				out[length++] = (byte) (bits >> 16);
				out[length++] = (byte) (bits >> 8);
				out[length++] = (byte) bits;
				bits = 0;
			}
		}

		int rest = count % 4;
		// A single leftover symbol carries only 6 bits. With padding, leftover plus padding must
		// make four, e.g. "QQ==" gives 2+2. Unpadded groups of 2 or 3 pass.
		if (rest == 1 || (padding > 0 && (rest == 0 || rest + padding != 4)))
		{
			throw new Base64DecoderException("Bad Base64 length: " + count + " characters, " + padding + " padding");
		}
		if (rest == 2)
		{
			// Twelve bits: the top eight form the byte and the low four are dropped.
			out[length++] = (byte) (bits >> 4);
		}
		else if (rest == 3)
		{
			out[length++] = (byte) (bits >> 10);
			out[length++] = (byte) (bits >> 2);
		}

		byte[] result = new byte[length];
		System.arraycopy(out, 0, result, 0, length);
		return result;
	}
}
