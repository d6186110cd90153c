/*
 * Builds DNS packets by hand to check DnsPacket. A query must be the header template followed by
 * the question. A response gives one key per answer record: a CNAME's key comes from its first
 * label, and an A record's key is its address. packed() and cname() build the alias form, and
 * response() puts any records after a 12-byte header and the shared question.
 */
package coco.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;

public class DnsPacketTest {

	/**
	 * The name nodes.coco.example as length-prefixed labels ending in a zero byte, followed by
	 * type 1 and class 1, the DNS codes for A and Internet.
	 */
	static final byte[] QUESTION = { 5, 'n', 'o', 'd', 'e', 's', 4, 'c', 'o', 'c', 'o', 7, 'e', 'x', 'a', 'm', 'p',
			'l', 'e', 0, 0, 1, 0, 1 };

	/** the label that packs a key: encrypted with the app's key, then base64 */
	static byte[] packed(int... key) {
		CipherState state = new CipherState();
		StreamCipher.initState(StreamCipher.key, state);
		byte[] encrypted = new byte[key.length];
		for (int i = 0; i < key.length; i++)
			encrypted[i] = (byte) key[i];
		// crypt works in place, so the array is encrypted before it is base64 encoded.
		StreamCipher.crypt(encrypted, state);
		return Base64.getEncoder().encode(encrypted);
	}

	static byte[] cname(byte[] label) {
		ByteArrayOutputStream r = new ByteArrayOutputStream();
		// The owner name 0xc0,12 points to offset 12, where the question's name starts. Type 5 is
		// CNAME and the TTL is 60. The data length is label.length + 3 (one length byte, the
		// label, and the two-byte pointer), so the alias is the label placed in front of the
		// question's name.
		r.write(new byte[] { (byte) 0xc0, 12, 0, 5, 0, 1, 0, 0, 0, 60, 0, (byte) (label.length + 3), (byte) label.length }, 0, 13);
		r.write(label, 0, label.length);
		r.write(new byte[] { (byte) 0xc0, 12 }, 0, 2);
		return r.toByteArray();
	}

	static final byte[] A_RECORD = { (byte) 0xc0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 10, 0, 0, 1 };

	static byte[] response(int flags, byte[]... records) {
		ByteArrayOutputStream p = new ByteArrayOutputStream();
		// The ID is 0x00a0 and the flags are split into high then low byte. The counts are one
		// question and records.length answers; the answer count is held in a single byte, so there
		// must be fewer than 256 records.
		p.write(new byte[] { 0, (byte) 0xa0, (byte) (flags >> 8), (byte) flags, 0, 1, 0, (byte) records.length, 0, 0, 0, 0 }, 0, 12);
		p.write(QUESTION, 0, QUESTION.length);
		for (byte[] r : records)
			p.write(r, 0, r.length);
		return p.toByteArray();
	}

	@Test
	public void queryHoldsTheNameAsLabelsThenHostAddressInternet() {
		byte[] q = DnsPacket.encodeQueryName("nodes.coco.example");
		// The first 12 bytes must equal the template, and the question fills the rest.
		assertArrayEquals(DnsPacket.headerTemplate, Arrays.copyOf(q, 12));
		assertArrayEquals(QUESTION, Arrays.copyOfRange(q, 12, q.length));
		assertEquals(0, DnsPacket.encodeQueryName("  ").length);
		assertEquals(0, DnsPacket.encodeQueryName(null).length);
	}

	@Test
	public void aliasesGiveTheAddressPackedInThemAndHostRecordsTheirOwn() {
		byte[][] keys = DnsPacket.parseResponse(response(0x8180, cname(packed(127, 0, 0, 1, 1, 187)),
				A_RECORD, cname(packed(10, 1, 200, 7, 0, 0))));
		assertEquals(3, keys.length);
		assertEquals("127.0.0.1", NetUtil.ipv4ToString(keys[0]));
		assertEquals("10.0.0.1", NetUtil.ipv4ToString(keys[1]));
		assertEquals("10.1.200.7", NetUtil.ipv4ToString(keys[2]));
	}

	@Test
	public void errorsNonResponsesAndCutPacketsGiveNothing() {
		byte[] one = cname(packed(127, 0, 0, 1, 1, 187));
		// 0x8183 carries error code 3, 0x0100 lacks the response bit, and dropping the last four
		// bytes cuts off the final record. Each case gives an empty array, not an exception.
		assertEquals(0, DnsPacket.parseResponse(response(0x8183, one)).length);
		assertEquals(0, DnsPacket.parseResponse(response(0x0100, one)).length);
		byte[] cut = response(0x8180, one);
		assertEquals(0, DnsPacket.parseResponse(Arrays.copyOf(cut, cut.length - 4)).length);
		assertEquals(0, DnsPacket.parseResponse(new byte[5]).length);
	}
}
