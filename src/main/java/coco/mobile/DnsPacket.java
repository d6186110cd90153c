package coco.mobile;

import java.util.Arrays;

/**
 * To create dns query request and parse dns response
 * 
 *
 */
public class DnsPacket {

	private static final String TAG = "wj-dns";

	static final int HEADER_LEN = 12;

	/**
	 * 00-01:serial number
	 * 
	 * 02-03:flags
	 *   first Bit:  0 query  1 response
	 *    
	 * 04-05:questions quantity
	 * 06-07:answer quantity
	 * 08-09:authority resource Records quantity
	 * 10-11:additional resource records quantity
	 */
	static byte[] headerTemplate = null;
	
	static {
		
		headerTemplate = new byte[HEADER_LEN];
		headerTemplate[0] = (byte)0x00;
		headerTemplate[1] = (byte)0xa0;
		headerTemplate[2] = (byte)0x01;
		headerTemplate[3] = (byte)0x00;
		headerTemplate[4] = (byte)0x00;
		headerTemplate[5] = (byte)0x01;
		headerTemplate[6] = (byte)0x00;
		headerTemplate[7] = (byte)0x00;
		headerTemplate[8] = (byte)0x00;
		headerTemplate[9] = (byte)0x00;
		headerTemplate[10] = (byte)0x00;
		headerTemplate[11] = (byte)0x00;
		
	}
	
	/*
	 * Builds a query packet: the header template, the name as length-prefixed
	 * labels ending with 00, then type 1 (host address) and class 1 (internet).
	 */
	static byte[] encodeQueryName(String domainName) {
		
		if (domainName == null) {
			return new byte[0];
		}
		
		domainName = domainName.trim();
		int templateLen = domainName.length();
		if (templateLen == 0) {
			return new byte[0];
		}
		
		int buffLen = HEADER_LEN + templateLen + 2 + 4;
		byte[] header = new byte[buffLen];
		System.arraycopy(headerTemplate, 0, header, 0, HEADER_LEN);
		
		int pos = buffLen - 1;
		
		/*
		 * set class 1 as internet
		 */
		header[pos --] = (byte)0x01;
		header[pos --] = (byte)0x00;
		
		/*
		 * set type 1 as host address
		 */
		header[pos --] = (byte)0x01;
		header[pos --] = (byte)0x00;
		
		
		/*
		 * reserve 1 ending byte and set 0x00
		 */
		header[pos] = (byte)0x00; pos = header.length - 1 - 5;// reverse 5 count
		int len = 0;
		for( int i = domainName.length(); i > 0; i--, pos--) {
			char c = domainName.charAt(i-1);
			if(c != '.') {
				header[pos] = (byte)c;
				len ++;
				continue;
			}
			
			header[pos] = (byte)len;
			len = 0;
		}
		
		/*
		 * length of the first label
		 */
		header[pos] = (byte)len;
		
		
		return header;
	}
	
	static byte[][] parseResponse(byte[] packet) {
		
		if (packet == null || packet.length < HEADER_LEN) {
			return new byte[0][];
		}
		
		int off = 2;
		// check if response bit=1
		byte b = packet[off];
		if((b&0xff & 0x80) != 0x80) {
			return new byte[0][];
		}
		
		// error code: bits 4
		// 0000 - no error
		// 0011 - domain not exist
		off ++;
		b = packet[off];
		if((b&0xff&0x0f) != 0) {
			return new byte[0][];
		}
		
		int qCount = (packet[off+=2] & 0xff);
		int anCount = (packet[off+=2] & 0xff);
		
		// skip the query name
		off = HEADER_LEN;
		while(off < packet.length && (packet[off] & 0xff) > 0) {
			off += (packet[off] &0xff) +1;  
		}
		
		off ++;
		if (off > packet.length) {
			return new byte[0][];
		}
		
		AppLogger.logDebug(TAG, "1 - " +off);
		AppLogger.logDebug(TAG, "packet.len=" + packet.length);

		// skip type and class of the query
		off += 4;
			
		byte[][] lst = new byte[anCount][];
		for (int i = 0, j = 0; i < anCount; i++) {

			// skip the name: labels or a compression pointer
			if (off >= packet.length) {
				return new byte[0][];
			}
			if ((packet[off] & 0xff) < 0xc0) {
				while (off < packet.length && (packet[off] & 0xff) > 0) {
					off += (packet[off] & 0xff) + 1;
				}
				off++;
			} else {
				off += 2;
			}
			if (off + 3 >= packet.length) {
				return new byte[0][];
			}

			AppLogger.logDebug(TAG, "2 - " +off);
			int type = (packet[off += 1] & 0xff);
			int clazz = (packet[off += 2] & 0xff);

			AppLogger.logDebug(TAG, "type=" + type + " clazz=" + clazz);
			off += 5;
			
				if (type == 1 && clazz == 1) {
				
					off++;
					if (off >= packet.length) {
						return new byte[0][];
					}
					int rdataLen = (packet[off] & 0xff);
					if (rdataLen == 4) {
						off++;
						if (off + 4 > packet.length) {
							return new byte[0][];
						}
						lst[j++] = Arrays.copyOfRange(packet, off, off + 4);
						off += 4;
					} else {
						off += rdataLen + 1;
					}
				} else if (type == 5 && clazz == 1) {
					
					off ++;
					if (off >= packet.length) {
						return new byte[0][];
					}
					int alen = (packet[off] & 0xff) ;
					off ++;
					if (alen < 3 || off + alen > packet.length) {
						return new byte[0][];
					}
					byte[] alias = new byte[alen];
					System.arraycopy(packet, off, alias, 0, alen); 
					byte[] ip = new byte[alen - 3];
					System.arraycopy(packet, off + 1, ip, 0, alen - 3);
					
					byte[] unpackedKey = NetUtil.unpackKey(ip);
					if (unpackedKey != null && unpackedKey.length >= 4) {
						lst[j] = new byte[unpackedKey.length];
						System.arraycopy(unpackedKey, 0, lst[j++], 0, 4);
					} else {
						lst[j++] = null;
					}

					off += alen;
					AppLogger.logDebug(TAG, "alias len=" + alen);					
				} else {
					// skip the data of any other answer
					if (off + 1 >= packet.length) {
						return new byte[0][];
					}
					off += NetUtil.bytesToInt(packet, off, off + 1) + 2;
				}

		}
		
		return lst;
	}
	
}
