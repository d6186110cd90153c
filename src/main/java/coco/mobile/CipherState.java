/*
 * Holds one stream's 256-byte permutation and two positions between crypt calls.
 */
package coco.mobile;

public class CipherState {

	public byte[] sbox;

	public int iIndex;

	public int jIndex;

	public CipherState() {

		sbox = new byte[StreamCipher.stateSize];
		iIndex = 0;
		jIndex = 0;

	}
}
