/*
 * Carries session options (enc, ver, message and object size limits, display name, cookie) across
 * Binder as a Parcelable. A Parcel is read back by position, so writeToParcel and readFromParcel
 * must list the fields in the same order, and any new field goes at the same place in both.
 * CREATOR builds instances through the private constructor, which only delegates to
 * readFromParcel.
 */
package com.samsung.client;

import android.os.Parcel;
import android.os.Parcelable;

public class Tsldm_ses_opt_binder implements Parcelable {
	public int enc;
	public int ver;
	public int max_msg_sz;
	public int max_obj_sz;
	public String disp_name;
	public int cookie;

	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<Tsldm_ses_opt_binder> CREATOR = new Parcelable.Creator<Tsldm_ses_opt_binder>() {
		public Tsldm_ses_opt_binder createFromParcel(Parcel in) {
		return new Tsldm_ses_opt_binder(in);
		}

		public Tsldm_ses_opt_binder[] newArray(int size) {
		return new Tsldm_ses_opt_binder[size];
		}
	};

	public Tsldm_ses_opt_binder() {
	}

	private Tsldm_ses_opt_binder(Parcel in) {
		readFromParcel(in);
	}

	public void writeToParcel(Parcel out, int flag) {
		out.writeInt(enc);
		out.writeInt(ver);
		out.writeInt(max_msg_sz);
		out.writeInt(max_obj_sz);
		out.writeString(disp_name);
		out.writeInt(cookie);
	}

	public void readFromParcel(Parcel in) {
		enc = in.readInt();
		ver = in.readInt();
		max_msg_sz = in.readInt();
		max_obj_sz = in.readInt();
		disp_name = in.readString();
		cookie = in.readInt();
	}
}
