package com.samsung.client;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * This is a class for handling persistent storage of SAN messages.
 */
public class SANStorage {

	/** Our local SAN list cache. */
	public static ArrayList<TslcmnSan.TslSanMsg> list = null;
	/**
	 * Once this becomes true it stays true for the life of the process, while a false value is
	 * rechecked on each append.
	 */
	private static boolean fileExists = false;
	
	/**
	 * Checks whether the san_storage file exists.
	 * @param context the current Context
	 * @return true if it exists. False if not.
	 */
	public static boolean isFileExists(Context context){
		
		boolean fileExist = false;
		// Only an exact match of the name "san_storage" counts.
		String fileList[] = context.fileList();
		String name = "san_storage";
		
		for (String fname : fileList)
		{
			Log.v("SANStorage", " " + fname);
			if (fname.equals(name))
			{
				fileExist = true;
				break;
			}
		}
		return fileExist;
	}
	
	/**
	 * add incoming SAN message into internal storage
	 * @return status (1 if success, -1 if the storage could not be created,
	 *         -2 if the message is erroneous, -3 if it is a duplicate)
	 */
	public static synchronized int append_san_msg(Context context,
			TslcmnSan.TslSanMsg add) {
		/*
		 * if san_storage does not exist, create it
		 */
		if(fileExists == false) { 
			fileExists = isFileExists(context);
			Log.v("SANStorage", "fileExists: " + fileExists);
		}
		if(fileExists == false) {
			try {
				FileOutputStream fos = context.openFileOutput("san_storage",Context.MODE_PRIVATE);
				ObjectOutputStream out = new ObjectOutputStream(fos);
				// File format is an int count followed by that many serialized messages, so a new
				// file holds only a count of 0.
				out.writeInt(0);
				out.close();
				fileExists = true;
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				return -1;
			}
		}
		
		/*
		 * append new san_object in san_storage
		 */
	
		if (!add.isErroneous()) {
			
			if(list == null) {
				load_san_msgs(context);
			}
			
			// A message with the same session_id as a stored one replaces it in place and keeps
			// its queue position. A duplicate returns -3 before anything is written.
			boolean res_replace = false;
			for(int i = 0; i < list.size(); i++) {
				TslcmnSan.TslSanMsg tmp = list.get(i);
				if (add.isDuplicate(tmp)) {
					//Message is the duplicate, no need to update or add
					Log.v("SANStorage", "Message is a duplicate");
					return -3;
				} else if (add.session_id == tmp.session_id) {
					//Message is the updated one, need to replace existing
					list.set(i, add);
					res_replace = true;
					Log.v("SANStorage", "Message is replaced");
					break;
				}
			}
			
			if (!res_replace) {
				//Adding the Message
				list.add(add);
			}
			
			// The whole list is rewritten and the cache is dropped, so the next access reloads
			// from the file.
			if (unload_san_msgs(context) == -1)
				return -1;
			
			return 1;
		} else { //add.isErroneous
			Log.v("SANStorage", "Message is Erroneous");
			return -2;
		}	 		
	}

	

	/**
	 * A fresh cache list is created before reading. On a read failure it keeps whatever messages
	 * were already read, and -1 is returned.
	 */
	public static synchronized int load_san_msgs(Context context){
		FileInputStream fis = null;
		ObjectInputStream in = null;
		int int_len = 0;
		try {
			list = new ArrayList<TslcmnSan.TslSanMsg>();

			fis = context.openFileInput("san_storage");
			in = new ObjectInputStream(fis);
			int_len = in.readInt();
			for(int j = 0; j < int_len; j++) {
				TslcmnSan.TslSanMsg sanmsg = (TslcmnSan.TslSanMsg) in.readObject();
				list.add(sanmsg);
			}
			in.close();
			
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return -1;
		} finally {
			try {
				if (in != null)
					in.close();
				else if (fis != null)
					fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return 1;
	}

	
	public static synchronized int unload_san_msgs(Context context){
		try {
			FileOutputStream fos = context.openFileOutput("san_storage", Context.MODE_PRIVATE);
			ObjectOutputStream out = new ObjectOutputStream(fos);
			
			int int_len = list.size();
			
			out.writeInt(int_len);
			for(int j = 0; j < int_len; j++) {
				Object o = list.get(j);
				out.writeObject(o);
			}
			
			// Callers must reload after this because the list is null from here on.
			list = null;	//Deleting cached version
			
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
		return 1;
	}
	
	/**
	 *
	 * @return true if empty, false otherwise
	 */
	public static synchronized boolean isEmpty(Context context) {
		boolean empty;
		
		// Without a cache, only the count header is read, so no message is deserialized. A read
		// failure counts as empty.
		if (!isFileExists(context)) {
			/* File is not exists */
			empty = true;
		} else if (list == null) {
			try {
				FileInputStream fis = context.openFileInput("san_storage");
				ObjectInputStream in = new ObjectInputStream(fis);
				empty = (in.readInt() == 0);
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
				empty = true;
			}
		} else {
			empty = list.isEmpty();
		}
		
		return empty;
	}
	
	/**
	 * Returns the head of the queue without removing it, or null when the queue is empty.
	 * remove_san_msg drops that same head.
	 */
	public static synchronized TslcmnSan.TslSanMsg next_san_msg(Context context){
		
		TslcmnSan.TslSanMsg tmp = null;
		
		if(list == null) {
			load_san_msgs(context);
		}
		
		if (!list.isEmpty()) {
			tmp = list.get(0);
		}
		
		return tmp;
	}
	
	public static synchronized void remove_san_msg(Context context) {
		if(list == null) {
			load_san_msgs(context);
		}
		
		//Remove First Element
		if(!list.isEmpty())	{
			// Removal is by index, so the oldest message goes first.
			list.remove(0);
			unload_san_msgs(context);
		}
		
		
	}
	
}
