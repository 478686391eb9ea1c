/*
 * Parcelable record of one issue: dates, cover, id, page count and size. writeToParcel and the
 * private Parcel constructor must handle the same six fields in the same order, because a Parcel
 * is read back sequentially. CREATOR is the entry point the platform uses to rebuild instances.
 */
package com.dorvinor.newspaper.model;

import android.os.Parcel;
import android.os.Parcelable;

public class IssueData extends BaseObject {

	private String date;
	private String displaydate;
	private String cover;
	private String id;
	private int pages;
	private String size;

	public IssueData() {

	}


	public String getDate() {
		return date;
	}

	public void setDate(String newDate) {
		this.date = newDate;
	}

	public String getDisplaydate() {
		return displaydate;
	}

	public void setDisplaydate(String displayDateNew) {
		this.displaydate = displayDateNew;
	}
	
	public String getCover() {
		return cover;
	}

	public void setCover(String newCover) {
		this.cover = newCover;
	}

	public String getId() {
		return id;
	}

	public void setId(String newId) {
		this.id = newId;
	}

	public int getPages() {
		return pages;
	}

	public void setPages(int newPages) {
		this.pages = newPages;
	}
	
	public String getSize() {
		return this.size;
	}
	
	public void setSize(String sizeNew) {
		this.size = sizeNew;
	}
	
	@Override
	public int describeContents() {
		// No file descriptors are written, so no special content flags are reported.
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order is the wire format: date, displaydate, cover, id, pages, size; the reading
		// constructor must match it exactly.
		dest.writeString(date);
		dest.writeString(displaydate);
		dest.writeString(cover);
		dest.writeString(id);
		dest.writeInt(pages);
		dest.writeString(size);
	}
	/**
	 * Must be a public static field named CREATOR for the platform to unparcel this class.
	 */
	public static final Parcelable.Creator<IssueData> CREATOR = new Parcelable.Creator<IssueData>() {
		@Override
		public IssueData[] newArray(int size) {
			// Returns an array of nulls of the requested size, as the Parcelable contract expects.
			return new IssueData[size];
		}

		@Override
		public IssueData createFromParcel(Parcel source) {
			return new IssueData(source);
		}
	};

	/**
	 * Reads fields in the order writeToParcel wrote them; a mismatch shifts values into the wrong
	 * fields.
	 */
	private IssueData(Parcel in) {
		date = in.readString();
		displaydate = in.readString();
		cover = in.readString();
		id = in.readString();
		pages = in.readInt();
		size = in.readString();
	}
}
