/*
 * Reads and writes five DSS settings, choosing a numbered SprintExtension string from the URI
 * segment after the subtree and replying through the inherited sendResponse framing.
 */
package com.samsung.client;

import android.util.Log;

import com.samsungframeworks.internal.SprintExtension;

public class DSSExternalHandler extends GenericExternalHandler {

	@Override
	public void processRilRequest(byte id, byte[] uri, int old_length) {
		
		Log.i("DSSExternalHandler", "processRilResponse id " + Integer.toHexString(id & 0xff));
		SprintExtension se = new SprintExtension(SyncmlService.getInstance());
		String val = "";
		switch(id)
		{
			case -126:
				// Only segment 2 is examined and deeper segments are ignored. An unmatched name
				// leaves val empty, so the read replies with no data bytes.
				if (getUriSegment(uri, 2).equals("ServerUrl"))
				{
					val = se.getString(402);
				}
				else if (getUriSegment(uri, 2).equals("ProxyIP"))
				{
					val = se.getString(405);
				}
				else if (getUriSegment(uri, 2).equals("ProxyPort"))
				{
					val = se.getString(406);
				}
				else if (getUriSegment(uri, 2).equals("RadioMode"))
				{
					val = se.getString(418);
				}
				else if (getUriSegment(uri, 2).equals("Slot1Enabled"))
				{
					val = se.getString(419);
				}
				
				Log.i("DSSExternalHandler", "value = "+val);
				byte[] gen_data = val.getBytes();
				sendResponse(40, 200, gen_data);
				break;
			case -125:
				// Reuses gen_data declared in the read case, since switch cases share a scope; the
				// payload is decoded with the platform default charset.
				gen_data = getData(uri);
				val = new String(gen_data);
				Log.i("DSSExternalHandler", "value = "+val);
				if (getUriSegment(uri, 2).equals("ServerUrl"))
				{
					se.setString(402,val);
				}
				else if (getUriSegment(uri, 2).equals("ProxyIP"))
				{	
					se.setString(405,val);
				}
				else if (getUriSegment(uri, 2).equals("ProxyPort"))
				{	
					se.setString(406,val);
				}
				else if (getUriSegment(uri, 2).equals("RadioMode"))
				{	
					se.setString(418,val);
				}
				else if (getUriSegment(uri, 2).equals("Slot1Enabled"))
				{	
					se.setString(419,val);
				}
				// Replies with null data, which sendResponse sends as one zero byte.
				sendResponse(41, 200, null);
				break;	
			default:
		}
	}

}
