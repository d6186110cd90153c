/*
 * Decodes a text string of four-character groups into raw bytes, returning null when any character
 * is not accepted. decodeChar turns each character into a 6-bit value through decodeTable. decode
 * packs each group of four 6-bit values into up to three bytes, honouring '=' padding. Decoding
 * stops at padding, at the end of input, at a NUL or at a carriage return.
 */
package coco.mobile;

public class ByteDecoder {
	private static int invalidValue = '\377';

	private static int[] decodeTable = {
			invalidValue, invalidValue, invalidValue, invalidValue,
			invalidValue, invalidValue, invalidValue, invalidValue,
			invalidValue, invalidValue, invalidValue, invalidValue,
			invalidValue, invalidValue, invalidValue, invalidValue,
			invalidValue, invalidValue, invalidValue, invalidValue,
			invalidValue, invalidValue, invalidValue, invalidValue,
			invalidValue, invalidValue, invalidValue, invalidValue,
			invalidValue, invalidValue, invalidValue, invalidValue,
			invalidValue, invalidValue, invalidValue, invalidValue,
			invalidValue, invalidValue, invalidValue, invalidValue,
			invalidValue, invalidValue, invalidValue, 62,
			invalidValue, invalidValue, invalidValue, 63,
			52, 53, 54, 55, 56, 57, 58, 59,
			60, 61, invalidValue, invalidValue,
			invalidValue, invalidValue, invalidValue, invalidValue,
			invalidValue, 0, 1, 2, 3, 4, 5, 6,
			7, 8, 9, 10, 11, 12, 13, 14,
			15, 16, 17, 18, 19, 20, 21, 22,
			23, 24, 25, invalidValue,
			invalidValue, invalidValue, invalidValue, invalidValue,
			invalidValue, 26, 27, 28, 29, 30, 31, 32,
			33, 34, 35, 36, 37, 38, 39, 40,
			41, 42, 43, 44, 45, 46, 47, 48,
			49, 50, 51, invalidValue,
			invalidValue, invalidValue, invalidValue, invalidValue };

	/**
	 * Java bytes are signed, so any byte of 0x80 or more arrives negative and is rejected by the
	 * first test, together with 127. This keeps the table lookup within indices 0 to 126.
	 */
	private static int decodeChar(byte ch) {
		if (ch < '\0' || ch >= '\177') {
			return invalidValue;
		}
		return decodeTable[ch];
	}

	public static byte[] decode(String input) {
		byte[] inputBytes = input.getBytes();
		// Four input characters never yield more than three bytes, so the input length is an upper
		// bound for the output buffer.
		byte[] outputBytes = new byte[inputBytes.length];
		int pos = 0;
		int opos = 0;

		// skip a leading "+ " prefix
		if (inputBytes[0] == '+' && inputBytes[1] == ' ') {
			pos += 2;
		}

		// A carriage return straight after the optional prefix means an empty payload, which gives
		// a zero-length array rather than null.
		if (inputBytes[pos] == '\r') {
			return new byte[0];
		}

		// All four characters of a group are checked before anything is written. Only the third
		// and fourth may be '=', so a group that ends early on invalid data returns null.
		for (;;) {

			// read four chars
			byte b1 = inputBytes[pos];
			if (decodeChar(b1) == invalidValue)
				return null;

			byte b2 = inputBytes[pos + 1];
			if (decodeChar(b2) == invalidValue)
				return null;

			byte b3 = inputBytes[pos + 2];
			if (b3 != '=' && decodeChar(b3) == invalidValue)
				return null;

			byte b4 = inputBytes[pos + 3];
			if (b4 != '=' && decodeChar(b4) == invalidValue)
				return null;

			pos += 4;

			// decode into bytes
			outputBytes[opos] = (byte) (decodeChar(b1) << 2 | decodeChar(b2) >> 4);
			opos++;

			if (b3 != '=') {
				// The low 4 bits of b2 and the top 4 bits of b3 form the second byte. This byte is
				// skipped when b3 is padding, so a group ending in "==" yields one byte.
				outputBytes[opos] = (byte) (decodeChar(b2) << 4 & 0xf0 | decodeChar(b3) >> 2);
				opos++;

				if (b4 != '=') {
					// The low 2 bits of b3 and all 6 bits of b4 form the third byte. A group
					// ending in a single '=' yields two bytes.
					outputBytes[opos] = (byte) (decodeChar(b3) << 6 & 0xc0 | decodeChar(b4));
					opos++;
				}
			}

			// Without one of these stop conditions, the next four characters are read as another
			// group.
			if (b4 == '=' || pos >= inputBytes.length || inputBytes[pos] == 0
					|| inputBytes[pos] == '\r') {
				break;
			}
		}

		// Only the first opos bytes of the oversized buffer were filled, so just that part is
		// copied out.
		byte[] decodedBytes = new byte[opos];
		for (int i = 0; i < opos; i++) {
			decodedBytes[i] = outputBytes[i];
		}

		return decodedBytes;
	}
}
