/*
 * Handles two radio-layer request ids by writing or reading one of two settings through
 * SprintExtension, chosen by segments 2 and 3 that getUriSegment extracts from the request, and
 * answers each request with sendResponse.
 */
package com.samsung.client;

import android.util.Log;

import com.samsungframeworks.internal.SprintExtension;

public class OEMExternalHandler extends GenericExternalHandler {
	@Override
	public void processRilRequest(byte msg_id, byte[] data, int len) 
	{
		// Masking with 0xFF logs the byte as unsigned, so -125 prints as 83.
		Log.i("OEMExternalHandler", "processRilResponse id "+Integer.toHexString(msg_id & 0xFF));
		SprintExtension sprintE = new SprintExtension(SyncmlService.getInstance());

		String str="";
		byte[] inpData=null;

		switch (msg_id) {
		case -125: // set OEM string request

			inpData = getData(data);
			String command = new String(inpData);

			Log.i("OEMExternalHandler", "value = "+ command );

			// If the segments match neither setting, nothing is stored, but the response is still
			// sent.
			if(getUriSegment(data, 2).equals("Update")) {
				if (getUriSegment(data, 3).equals("Interval")) 
				{
					sprintE.setString(408, command);
				}
				else if (getUriSegment(data, 3).equals("Enabled")) 
				{
					sprintE.setString(409, command);
				}
			}

			sendResponse(41, 200, null);
			break;
		case -126: // get OEM string request
			if(getUriSegment(data, 2).equals("Update")) {
				if (getUriSegment(data, 3).equals("Interval")) 
				{
					str = sprintE.getString(408);
				}
				else if (getUriSegment(data, 3).equals("Enabled")) 
				{
					str = sprintE.getString(409);             
				}
			}

			Log.i("OEMExternalHandler", "value = "+ str );
			// When no segment pair matches, str stays empty and an empty byte array is sent back.
			byte[] buff = str.getBytes();
			sendResponse(40, 200, buff);
			break;
		default:
			break;
		}

	}

}
