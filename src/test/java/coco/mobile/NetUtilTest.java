/*
 * Pins NetUtil's version comparison and byte helpers, the key unpacking that reverses
 * DnsPacketTest.packed, and the outputs of StreamCipher and ByteDecoder.
 */
package coco.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HexFormat;

import org.junit.Test;

public class NetUtilTest {

	@Test
	public void versionsCompareNumberByNumberNegativeWhenTheFirstIsNewer() {
		// Parts compare as numbers, not text, so 2.10 is newer than 2.9, and a missing part counts
		// as zero.
		assertTrue(NetUtil.compareVersions("2.2", "2.3") > 0);
		assertTrue(NetUtil.compareVersions("2.10", "2.9") < 0);
		assertEquals(0, NetUtil.compareVersions("2.2", "2.2.0"));
	}

	@Test
	public void bytesReadAsUnsignedAddressesAndNumbers() {
		byte[] b = { 0x12, 0x34, (byte) 0xff, 2, 10, 8, (byte) 200, 1, 0, (byte) 200 };
		assertEquals("10.8.200.1", NetUtil.ipRangeToString(b, 4, 7));
		assertEquals("18.52.255.2", NetUtil.ipv4ToString(b));
		assertEquals(200, NetUtil.bytesToInt(b, 8, 9));
		// Big-endian and unsigned: 0xff * 256 + 2.
		assertEquals(0xff02, NetUtil.bytesToInt(b, 2, 3));
	}

	@Test
	public void bytesEqualIsAPrefixTestUnlessTheLengthsMustMatch() {
		byte[] magic = { 0x12, 0x34, (byte) 0xff, 2 };
		byte[] packet = { 0x12, 0x34, (byte) 0xff, 2, 10 };
		assertTrue(NetUtil.bytesEqual(magic, packet, false));
		assertFalse(NetUtil.bytesEqual(magic, packet, true));
		assertFalse(NetUtil.bytesEqual(magic, new byte[] { 0x12, 0x34, (byte) 0xff, 3 }, false));
		// A second array shorter than the first gives false, not an exception.
		assertFalse(NetUtil.bytesEqual(magic, new byte[] { 0x12 }, false));
	}

	@Test
	public void keysUnpackFromBase64AndTheCipher() {
		assertArrayEquals(new byte[] { 127, 0, 0, 2, 1, (byte) 187 },
				NetUtil.unpackKey(DnsPacketTest.packed(127, 0, 0, 2, 1, 187)));
		assertNull(NetUtil.unpackKey("no!base64".getBytes()));
	}

	@Test
	public void streamCipherIsRc4AndByteDecoderIsBase64() {
		byte[] text = "Plaintext".getBytes();
		CipherState state = new CipherState();
		StreamCipher.initState("Key".getBytes(), state);
		StreamCipher.crypt(text, state);
		// The output for this key and text is fixed, so any change to the keystream shows up here.
		assertEquals("bbf316e8d940af0ad3", HexFormat.of().formatHex(text));

		assertEquals("Man", new String(ByteDecoder.decode("TWFu")));
		// The space and + before TWE= still decode to Ma. Line breaks alone decode to an empty
		// array, and ! makes the whole input invalid.
		assertEquals("Ma", new String(ByteDecoder.decode("+ TWE=")));
		assertEquals(0, ByteDecoder.decode("\r\n").length);
		assertNull(ByteDecoder.decode("T!Fu"));
	}
}
