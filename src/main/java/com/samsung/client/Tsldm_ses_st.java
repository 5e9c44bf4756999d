/*
 * A Parcelable with no fields: writeToParcel writes nothing and readFromParcel reads nothing, so
 * when written through writeParcelable, as Tsldm_start_parm_binder does, only its class name
 * travels in the Parcel.
 */
package com.samsung.client;

import android.os.Parcel;
import android.os.Parcelable;

public class Tsldm_ses_st implements Parcelable {
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<Tsldm_ses_st> CREATOR = new Parcelable.Creator<Tsldm_ses_st>() {
		public Tsldm_ses_st createFromParcel(Parcel in) {
		return new Tsldm_ses_st(in);
		}

		public Tsldm_ses_st[] newArray(int size) {
		return new Tsldm_ses_st[size];
		}
	};

	public Tsldm_ses_st() {
	}

	private Tsldm_ses_st(Parcel in) {
		readFromParcel(in);
	}

	public void writeToParcel(Parcel out, int flag) {
	}

	public void readFromParcel(Parcel in) {
	}
}
