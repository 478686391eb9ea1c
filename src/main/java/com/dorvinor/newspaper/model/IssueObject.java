/*
 * Parcelable wrapper around one IssueData, which it writes and reads as a nested Parcelable.
 */
package com.dorvinor.newspaper.model;

import android.os.Parcel;
import android.os.Parcelable;

public class IssueObject extends BaseObject{

	IssueData issue;

	public IssueObject() {
	}
	
	public IssueData getIssue() {
		return issue;
	}

	public void setIssue(IssueData newData) {
		this.issue = newData;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Writes the class name along with the data; a null issue is written as null and read back
		// as null.
		out.writeParcelable(issue, 0);
	}

	public static Parcelable.Creator<IssueObject> CREATOR = new Parcelable.Creator<IssueObject>() {
		@Override
		public IssueObject[] newArray(int size) {
			return new IssueObject[size];
		}

		@Override
		public IssueObject createFromParcel(Parcel in) {
			return new IssueObject(in);
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	private IssueObject(Parcel in) {
		// IssueData's class loader is passed so the nested class can be resolved by name when the
		// parcel is read.
		issue = in.readParcelable(IssueData.class.getClassLoader());
	}
}
