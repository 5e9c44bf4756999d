/*
 * A Parcelable pairing an int type with a Tsldm_ses_st. writeParcelable stores u with its class
 * name, and readFromParcel restores it with this class's class loader, so a null u comes back
 * null. Both methods must keep type first and u second.
 */
package com.samsung.client;

import android.os.Parcel;
import android.os.Parcelable;

public class Tsldm_start_parm_binder implements Parcelable {
	public int type;
	public Tsldm_ses_st u;

	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<Tsldm_start_parm_binder> CREATOR = new Parcelable.Creator<Tsldm_start_parm_binder>() {
		public Tsldm_start_parm_binder createFromParcel(Parcel in) {
		return new Tsldm_start_parm_binder(in);
		}

		public Tsldm_start_parm_binder[] newArray(int size) {
		return new Tsldm_start_parm_binder[size];
		}
	};

	public Tsldm_start_parm_binder() {
	}

	private Tsldm_start_parm_binder(Parcel in) {
		readFromParcel(in);
	}

	public void writeToParcel(Parcel out, int flag) {
		out.writeInt(type);
		out.writeParcelable(u, flag);
	}

	public void readFromParcel(Parcel in) {
		type = in.readInt();
		u = in.readParcelable(getClass().getClassLoader());
	}
}
