/*
 * Parses a raw SAN push into a TslSanMsg made of a fixed 24-byte header, a server id whose length
 * is in byte 23, and a body taking every remaining byte. The parser returns 1 on success and 0 for
 * null or empty input or a buffer shorter than header plus server id. The message keeps the raw
 * array so isDuplicate can compare whole messages byte by byte. isErroneous range-checks the
 * decoded header fields.
 */
package com.samsung.client;

import android.util.Log;

import java.io.Serializable;

public class TslcmnSan {
	public static class TslSanMsg implements Serializable {
		int ui_mode;
		int	version;
		int initiator;
		int session_id;
		byte[] srvr_id;
		byte[] body;
		int	body_len;
		byte[] msg;
		int msg_len;
		/**
		 * Equal only when the lengths match and every byte up to msg_len matches; messages of
		 * different lengths are never duplicates.
		 */
		public boolean isDuplicate(TslSanMsg a)
		{
			boolean isdup = false;
			if(msg_len == a.msg_len) {
				isdup = true;
				for(int i=0; i<msg_len; i++) {
					if(msg[i] != a.msg[i]) {
						isdup = false;
						break;
					}
				}
			}
			return isdup;
		}
		/**
		 * Flags ui_mode outside 1..3, initiator above 1, or version other than 11 or 12; the first
		 * failing check decides.
		 */
		public boolean isErroneous()
		{
			boolean iserror = false;

			if((ui_mode > 3) || (ui_mode < 1))
				iserror = true;
			else if(initiator > 1)
				iserror = true;
			else if(version != 11 && version != 12)
				iserror = true;

			return iserror;
		}
	}

	/* static Tsl Functions */	
	public static int TslCmnSanParser (byte[] msg, int len, TslSanMsg san)
	{
		Log.v("TslcmnSan", "tslcmn_san_parser");
		int slen = 0;
		int version=0, session_id=0;

		if( (0 == len) || (null == msg) || (null == san) )
		{
			Log.v("TslcmnSan", "NULL params, failed. return "+  0);
			return 0;
		}

		/* Check for the total length to be atleast the size of SAN header */
		if( len < 24 )
		{
			Log.v("TslcmnSan", "Invalid params, failed. return "+  0);
			return 0;
		}

		/* read out the server id length */
		slen = (0x0FF&msg[23]);

		/* Check for the total length to be atleast the size of header+server id */
		if( len < (slen + 24) )
		{
			Log.v("TslcmnSan", "Invalid params, failed. return "+  0);
			return 0;
		}

		/* Read version */
		version = ((0x0FF&msg[16])<<8) |
				(0x0FF&msg[16 +1]);
		// Bytes 16 and 17 form a big-endian 16-bit value whose top 10 bits are kept; for example,
		// bytes 0x02,0xC0 give 704, and 704 >> 6 = 11.
		version = version >> 6;
		san.version = version;

		/* Read ui_mode */
		san.ui_mode = ((0x0FF&msg[16+1])>>4)&0x3;

		/* Read initiator */
		san.initiator = ((0x0FF&msg[16+1])>>3)&0x1;

		/* Read session_id */
		session_id = ((0x0FF&msg[21])<<8) 
					+ (0x0FF&msg[21 + 1]);
		san.session_id = session_id;

		/* read out server_id */
		san.srvr_id = new byte[(0x0FF&msg[23])];
		if( (0x0FF&msg[23]) != 0){
			System.arraycopy(msg, 24, san.srvr_id, 0, (0x0FF&msg[23]));
		}

		/* read out the body */
		san.body_len = len - (24 + (0x0FF&msg[23]));
		if(san.body_len != 0) {
			san.body = new byte[san.body_len];
			if(null == san.body)
			{
				/* Out of memory */
				Log.v("TslcmnSan", "san body is NULL, failed. return "+ 0);
				return 0;
			}
			System.arraycopy(msg, 24 + (0x0FF&msg[23]), san.body, 0, san.body_len);
		}

		// The raw array is shared, not copied, so later writes to it change what isDuplicate
		// compares.
		san.msg = msg;	/* Set the message pointer to the raw message */
		san.msg_len = len;
		return 1;
	}
}
