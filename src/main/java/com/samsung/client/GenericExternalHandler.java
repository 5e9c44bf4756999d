/*
 * Parses framed request bytes into a slash-separated path and a payload, then dispatches each
 * request by its second path segment to a subtree handler. It also builds the hex-encoded replies
 * sent to SyncmlService. Subclasses override processRilRequest and use the final helpers
 * getUriSegment, getData and sendResponse. A subtree with no handler is answered here with status
 * 500.
 */
package com.samsung.client;

import android.util.Log;

public class GenericExternalHandler
{
	/**
	 * Reassigned on every call, so it only holds the handler for the latest request.
	 */
	private GenericExternalHandler mExtHdlr;
	public void processRilRequest(byte id, byte[] uri, int old_length)
	{
		Log.i("GenericExternalHandler", "processRilResponse id" + Integer.toHexString(id & 0xff));
		
		String subtree = getSubtree(uri);
		mExtHdlr = null;
		if (subtree.equals("DSS"))
		{
			mExtHdlr = new DSSExternalHandler(); 
		}
		else if (subtree.equals("OEM"))
		{
			mExtHdlr = new OEMExternalHandler(); 
		}
		else if (subtree.equals("Con"))
		{
			mExtHdlr = new ConExternalHandler(); 
		}
		Log.i("GenericExternalHandler", "processRilResponse subtree="+subtree+"mExtHdlr="+mExtHdlr);
		// The 500 reply echoes the request id, whereas the subclasses reply with ids 40 and 41.
		if (mExtHdlr != null)
			mExtHdlr.processRilRequest(id, uri, old_length);
		else
			sendResponse(id, 500, null);
	}
	
	protected final String getSubtree (byte uri[])
	{
		String[] tmp  = getUri(uri).split("/");
		if (tmp.length < 2)
			return "";
		Log.i("GenericExternalHandler", "getSubtree() : "+ tmp[1]);
		return tmp[1];
	}

	protected final String getUriSegment(byte[] uri, int seg) {
		String[] tmp = getUri(uri).split("/");
		// Out-of-range indexes give an empty string, so callers can call equals on the result
		// without a null check.
		if (seg < 0 || seg >= tmp.length)
			return "";
		Log.i("GenericExternalHandler", "getSubtree() : " + tmp[seg]);
		return tmp[seg];
	}
	
	protected final String getUri(byte uri[])
	{
		Log.i("GenericExternalHandler", "getUri()");
		if (uri == null || uri.length < 3)
			return "";
		// Bytes 1 and 2 hold the path length, big-endian; for 0x00 0x12 the path is the 18 bytes
		// from index 3. Byte 0 is not read.
		int uri_len = (uri[1] << 8) & 0xff00 | (uri[2] & 0x00ff);
		Log.i("GenericExternalHandler", "getUri() : uri len - "+ uri_len);
		// A declared length past the end of the array yields an empty path instead of an
		// exception.
		if (uri_len > uri.length - 3)
			return "";
		byte[] actual_uri = new byte[uri_len];
		System.arraycopy(uri, 3, actual_uri, 0, uri_len);
		String actualuri = new String(actual_uri);
		Log.d("GenericExternalHandler", ""+actualuri);
		
		return actualuri;
	}

	protected final byte[] getData(byte uri[])
	{
		Log.i("GenericExternalHandler", "getData()");
		if (uri == null || uri.length < 3)
			return new byte[0];
		// Two more big-endian length bytes follow the path, then the payload; with a 5-byte path
		// they sit at indexes 8 and 9 and the data starts at 10.
		int uri_len = (uri[1] << 8) & 0xff00 | (uri[2] & 0x00ff);
		Log.i("GenericExternalHandler", "getData() : uri len - "+ uri_len);
		// Requires room for both data-length bytes so the reads below stay in bounds.
		if (uri_len > uri.length - 5)
			return new byte[0];
		int data_len = (uri[uri_len+3] << 8) & 0xff00 | (uri[uri_len+4] & 0x00ff);
		Log.i("GenericExternalHandler", "getData() : data len - "+ data_len);
		if (data_len > uri.length - (uri_len+5))
			return new byte[0];
		byte[] actual_data = new byte[data_len];
		System.arraycopy(uri, (uri_len+5), actual_data, 0, data_len);		
		return actual_data;
	}

	protected final void sendResponse(int id, int status, byte[] gen_data)
	{
		Log.i("GenericExternalHandler", "sendResponse()");
		byte[] status_code = {(byte) ((status >> 8 ) & 0xFF) , (byte) ((status ) & 0xFF )};
		if (gen_data == null)
		{
			Log.i("GenericExternalHandler", "sendResponse() data is NULL");
			gen_data = new byte[] { 0 };
		} 
		int len = gen_data.length;
		byte[] data_len = {(byte) ((len >> 8 ) & 0xFF) , (byte) ((len ) & 0xFF )};
		int actual_data_length = status_code.length + data_len.length + gen_data.length;
		// The 4-byte header holds twice the byte count that follows it, which is the number of hex
		// digits those bytes become. For example, status 200 with null data gives 2+2+1=5 bytes, a
		// header of 10, and hex 0000000a00c8000100.
		byte[] data_length = convertInt2Bytes(actual_data_length * 2);
		byte[] data = new byte[data_length.length + actual_data_length];
		Log.i("GenericExternalHandler", "sendResponse(): actual data length :"+ actual_data_length);
		System.arraycopy(data_length, 0, data, 0, data_length.length);
		System.arraycopy(status_code, 0, data, data_length.length, status_code.length);
		System.arraycopy(data_len, 0, data, data_length.length + status_code.length, data_len.length);
		System.arraycopy(gen_data, 0, data, data_length.length + status_code.length + data_len.length, gen_data.length);
		String res = Bytes2HexString(data);
		byte[] len_byte = new byte[] {0};
		String str_len = new String (len_byte);
		SyncmlService.getInstance().sendResponse(id, res, str_len);
	}

	protected final byte[] convertInt2Bytes(int size)
	{
		byte[] bytedata = { (byte) ((size >> 24) & 0xFF), (byte) ((size >> 16) & 0xFF),
	            (byte) ((size >> 8) & 0xFF), (byte) ((size ) & 0xFF)};
		return bytedata;
	}
    
    protected final String Bytes2HexString(byte[] b) 
    {
		String ret = "";
		for (int i = 0; i < b.length; i++) 
		{
			// Masking after the shift handles negative bytes: 0xC8 gives 12 and 8, written as
			// lowercase c8, so each byte always yields exactly two digits.
			int upper = (b[i] >> 4) & 0x0f;
			int lower = b[i] & 0x0f;
			ret += Integer.toHexString(upper);
			ret += Integer.toHexString(lower);
		}
		return ret;
    }

}
