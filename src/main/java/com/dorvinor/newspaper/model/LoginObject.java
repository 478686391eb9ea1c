/*
 * Parcelable record of a login response held as five strings: result, displayname,
 * subscriptionname, changepassword and accessToDb. They are written and read in one fixed order,
 * so writeToParcel and the private constructor must change together. CREATOR lets the platform
 * rebuild it from a Parcel.
 */
package com.dorvinor.newspaper.model;

import android.os.Parcel;
import android.os.Parcelable;

public class LoginObject extends BaseObject  {
	
	private String result;
	private String displayname;
	private String subscriptionname;
	private String changepassword;
	private String accessToDb;

	public LoginObject() {
		
	}
	
	public String getResult() {
		return result;
	}

	public void setResult(String Result) {
		this.result = Result;
	}
	
	public String getDisplayname() {
		return displayname;
	}

	public void setDisplayname( String displayName) {
		this.displayname = displayName;
	}
	
	public String getSubscriptionname() {
		return subscriptionname;
	}

	public void setSubscriptionname( String Subscriptionname) {
		this.subscriptionname = Subscriptionname;
	}
	
	public String getChangepassword() {
		return changepassword;
	}

	public void setChangepassword( String Changepassword) {
		this.changepassword = Changepassword;
	}
	
	public String getAccessToDb() {
		return accessToDb;
	}

	public void setAccessToDb( String AccessToDBb) {
		this.accessToDb = AccessToDBb;
	}
	
	@Override
	public int describeContents() {
		// No file descriptors are written, so no special content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order is result, displayname, subscriptionname, changepassword, accessToDb; null strings
		// are written as null and read back as null.
		dest.writeString(result);
		dest.writeString(displayname);
		dest.writeString(subscriptionname);
		dest.writeString(changepassword);
		dest.writeString(accessToDb);
	}

	/**
	 * Public static CREATOR is the hook the platform uses to rebuild LoginObject from a Parcel.
	 */
	public static final Parcelable.Creator<LoginObject> CREATOR
				= new Parcelable.Creator<LoginObject>() {
		@Override
		public LoginObject createFromParcel(Parcel source) {
			return new LoginObject(source);
		}

		@Override
		public LoginObject[] newArray(int size) {
			// Returns an array of nulls of the requested size, as the Parcelable contract expects.
			return new LoginObject[size];
		}
	};

	/**
	 * Private, so parcel-built instances come only through CREATOR; it reads in exactly the order
	 * writeToParcel writes.
	 */
	private LoginObject(Parcel in) {
		result = in.readString();
		displayname = in.readString();
		subscriptionname = in.readString();
		changepassword = in.readString();
		accessToDb = in.readString();
	}
}
