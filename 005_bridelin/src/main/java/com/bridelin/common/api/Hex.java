package com.bridelin.common.api;

/**
 * Conversion between bytes and hexadecimal text. Output digits are upper case; input digits
 * may be of either case.
 */
public class Hex
{
	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * @return the hex digit of the low four bits of p_value, e.g. 10 gives 'A'
	 */
	public static char toHex(int p_value)
	{
		// Only the low four bits are used, so negative or larger values also map to a digit.
		return HEX_DIGITS[p_value & 0xf];
	}

	/**
	 * @return the value of a hex digit, e.g. 'c' gives 12
	 * @throws NumberFormatException when p_hexChar is no hex digit
	 */
	public static int toInt(char p_hexChar)
	{
		// Character.digit accepts both cases, e.g. both 'c' and 'C' give 12.
		int l_value = Character.digit(p_hexChar, 16);
		if (l_value < 0)
		{
			throw new NumberFormatException("Hex:31 - not a hex digit: '" + p_hexChar + "'");
		}
		return l_value;
	}

	/**
	 * @return two hex digits per byte, high nibble first, e.g. {-56, 1} gives "C801"
	 */
	public static String bytesToHex(byte[] p_bytes)
	{
		char[] l_chars = new char[p_bytes.length * 2];
		for (int i = 0; i < p_bytes.length; i++)
		{
			// A byte is sign-extended before the shift; the mask in toHex keeps only the nibble,
			// e.g. -56 >> 4 is -4, which gives 'C'.
			l_chars[i * 2] = toHex(p_bytes[i] >> 4);
			l_chars[i * 2 + 1] = toHex(p_bytes[i]);
		}
		return new String(l_chars);
	}

	/**
	 * Reverses bytesToHex: each pair of hex digits gives one byte.
	 * @throws NumberFormatException when the text holds a non-hex character
	 */
	public static byte[] hexToBytes(String p_hexString)
	{
		// The length is halved and rounded down, so a last unpaired digit is not read; an empty
		// string gives an empty array.
		byte[] l_bytes = new byte[p_hexString.length() / 2];
		for (int i = 0; i < l_bytes.length; i++)
		{
			l_bytes[i] = (byte) ((toInt(p_hexString.charAt(i * 2)) << 4) | toInt(p_hexString.charAt(i * 2 + 1)));
		}
		return l_bytes;
	}
}
