/*
 * Parcelable result of a subscription query: a numeric result, display and subscription names, and
 * an array of IssueObject entries that each wrap one IssueData. writeToParcel and the private
 * constructor share one field order. The array travels as a Parcelable array and is rebuilt as
 * IssueObject[] when read.
 */
package com.dorvinor.newspaper.model;

import android.os.Parcel;
import android.os.Parcelable;

public class LatestSubscriptionObject extends BaseObject {
	
	private int result;
	private String displayname;
	private String subscriptionname;
	private IssueObject[] issues;

	public LatestSubscriptionObject() {
		
	}
	
	public int getResult() {
		return result;
	}

	public void setResult(int data) {
		this.result = data;
	}
	
	public String getDisplayname() {
		return displayname;
	}

	public void setDisplayname( String name) {
		this.displayname = name;
	}
	
	public String getSubscriptionname() {
		return subscriptionname;
	}

	public void setSubscriptionname( String data) {
		this.subscriptionname = data;
	}
	
	public IssueObject[] getIssues() {
		return issues;
	}

	public void setIssues( IssueObject[] arrayData) {
		this.issues = arrayData;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(result);
		dest.writeString(displayname);
		dest.writeString(subscriptionname);
		// Each element is written with its class name; a null array is written as a null marker
		// and comes back as null.
		dest.writeParcelableArray(issues,0);
	}

	/**
	 * Public static CREATOR is the hook the platform uses to rebuild this class from a Parcel.
	 */
	public static final Parcelable.Creator<LatestSubscriptionObject> CREATOR
				= new Parcelable.Creator<LatestSubscriptionObject>() {
		@Override
		public LatestSubscriptionObject[] newArray(int size) {
			return new LatestSubscriptionObject[size];
		}

		@Override
		public LatestSubscriptionObject createFromParcel(Parcel source) {
			return new LatestSubscriptionObject(source);
		}
	};

	private LatestSubscriptionObject(Parcel in) {
		result = in.readInt();
		displayname = in.readString();
		subscriptionname = in.readString();
		// the parcel returns a plain Parcelable[], so copy the elements over
		Parcelable[] parcelables = in.readParcelableArray(IssueObject.class.getClassLoader());
		// When a null array was written, issues stays null rather than becoming an empty array.
		if (parcelables != null) {
			// Sized to the stored count, so writing two issues reads back a two-element array in
			// the same order.
			issues = new IssueObject[parcelables.length];
			for (int i = 0; i < parcelables.length; i++) {
				issues[i] = (IssueObject) parcelables[i];
			}
		}
	}
}
