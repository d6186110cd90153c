/*
 * Encrypts or decrypts bytes in place with a key-scheduled 256-entry permutation. initState sets
 * up a CipherState from a key, and crypt XORs each byte with keystream taken from that state, then
 * stores the indexes back. Later calls therefore continue the same stream, and running the same
 * call again on the output restores the input.
 */
package coco.mobile;

public class StreamCipher {

	public static int stateSize = 256;

	// Placeholder key bytes; supply the real key.
	public static byte[] key = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0 };

	public static void crypt(byte[] message, CipherState state) {

		// This is an alias, not a copy, so the caller's message array is overwritten.
		byte cipher[] = message;

		int i = state.iIndex;
		int j = state.jIndex;

		for (int m = 0; m < cipher.length; m++) {

			// i is incremented before use, so the first byte of a fresh state swaps at sbox[1].
			i++;
			i %= stateSize;

			j += (state.sbox[i] & 0xFF);
			j %= stateSize;

			byte tmp = state.sbox[i];
			state.sbox[i] = state.sbox[j];
			state.sbox[j] = tmp;

			int k = (state.sbox[i] & 0xFF) + (state.sbox[j] & 0xFF);
			k %= stateSize;

			cipher[m] = (byte) ((cipher[m]) ^ state.sbox[k]);
		}

		state.iIndex = i;
		state.jIndex = j;
	}

	public static void initState(byte[] key, CipherState state) {

		state.iIndex = 0;
		state.jIndex = 0;

		for (int i = 0; i < stateSize; i++) {
			state.sbox[i] = (byte) i;
		}

		int j = 0;
		int keyIndex = 0;

		for (int i = 0; i < stateSize; i++) {

			// An empty key throws ArrayIndexOutOfBoundsException here.
			j += (state.sbox[i] & 0xFF) + (key[keyIndex] & 0xFF);
			j %= stateSize;

			byte tmp = state.sbox[i];
			state.sbox[i] = state.sbox[j];
			state.sbox[j] = tmp;

			keyIndex++;
			// The key repeats in turn, so a 16-byte key is cycled 16 times over 256 steps.
			keyIndex %= key.length;
		}
	}
}
