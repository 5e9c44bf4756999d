/*
 * Reads and writes six connection settings for request paths in the Con subtree. Each path maps to
 * a numbered SprintExtension string. Replies go out through the inherited sendResponse framing.
 */
package com.samsung.client;

import android.util.Log;

import com.samsungframeworks.internal.SprintExtension;

public class ConExternalHandler extends GenericExternalHandler
{
	@Override
	public void processRilRequest(byte id, byte[] uri, int old_length)
	{
		// The byte id is masked to 0..255 before it is logged, so case -126 logs as 82.
		Log.i("ConExternalHandler", "processRilResponse id " + Integer.toHexString(id & 0xff));
		SprintExtension se = new SprintExtension(SyncmlService.getInstance());
		// Stays empty when no segment pair matches, so a read of an unknown path replies with zero
		// data bytes.
		String val = "";
		switch(id)
		{
			// Segment 1 is the subtree, so for a path split into [prefix, Con, GPS, PriPort],
			// segment 2 picks the group and segment 3 the leaf.
			case -126:
				//Con/MediaStream/RTSPProxyAddress
				if (getUriSegment(uri, 2).equals("MediaStream"))
				{
					if (getUriSegment(uri, 3).equals("RTSPProxyAddress"))
					{
						val = se.getString(412);
					}
					else if (getUriSegment(uri, 3).equals("RTSPProxyPort"))
					{
						val = se.getString(413);
					}
					else if (getUriSegment(uri, 3).equals("HTTPPDProxyAddress"))
					{
						val = se.getString(414);
					}
					else if (getUriSegment(uri, 3).equals("HTTPPDProxyPort"))
					{
						val = se.getString(415);
					}
				} 
				else if (getUriSegment(uri, 2).equals("GPS"))
				{
					if (getUriSegment(uri, 3).equals("PriIpAddr"))
					{
						val = se.getString(161);
					}
					else if (getUriSegment(uri, 3).equals("PriPort"))
					{
						val = se.getString(163);
					}
				}
				
				Log.i("ConExternalHandler", "value = "+val);
				byte[] gen_data = val.getBytes();
				sendResponse(40, 200, gen_data);
				break;
			// gen_data was declared in the previous case, and all cases share one scope, so here
			// it is only reassigned, with the payload that follows the path.
			case -125:
				//Con/MediaStream/RTSPProxyAddress
				gen_data = getData(uri);
				val = new String(gen_data);
				Log.i("ConExternalHandler", "value = "+val);
				if (getUriSegment(uri, 2).equals("MediaStream"))
				{
					if (getUriSegment(uri, 3).equals("RTSPProxyAddress"))
					{
						se.setString(412,val);
					}
					else if (getUriSegment(uri, 3).equals("RTSPProxyPort"))
					{
						se.setString(413,val);
					}
					else if (getUriSegment(uri, 3).equals("HTTPPDProxyAddress"))
					{
						se.setString(414,val);
					}
					else if (getUriSegment(uri, 3).equals("HTTPPDProxyPort"))
					{
						se.setString(415,val);
					}
				} 
				else if (getUriSegment(uri, 2).equals("GPS"))
				{
					if (getUriSegment(uri, 3).equals("PriIpAddr"))
					{
						se.setString(161,val);
					}
					else if (getUriSegment(uri, 3).equals("PriPort"))
					{
						se.setString(163,val);
					}
				}

				// The reply carries no data; sendResponse turns null into a single zero byte.
				sendResponse(41, 200, null);
				break;
			default:
		}
	}	
}
