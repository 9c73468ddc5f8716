/*
 * Holds the descriptive fields of one importable book and lets it travel between Android
 * components as a Parcelable. writeToParcel writes the six strings in a fixed order, and CREATOR
 * reads them back through the six-argument constructor in that same order. Any of them may be
 * null.
 */
package com.jallania.reader.bookutils.importation;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An EPUB that can be imported: found on the device's storage or listed by a provider.
 */
public class ImportInfo implements Parcelable {
	private String title;
	private String path;
	private String author;
	private String copyright;
	private String id;
	private String modificationDate;

	/**
	 * Empty form, to be filled through the setters.
	 */
	public ImportInfo() {
	}

	public ImportInfo(String title, String path, String author, String copyright, String id, String modificationDate) {
		this.title = title;
		this.path = path;
		this.author = author;
		this.copyright = copyright;
		this.id = id;
		this.modificationDate = modificationDate;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getModificationDate() {
		return modificationDate;
	}

	public void setModificationDate(String modificationDate) {
		this.modificationDate = modificationDate;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(path);
		dest.writeString(author);
		dest.writeString(copyright);
		dest.writeString(id);
		dest.writeString(modificationDate);
	}

	public static final Parcelable.Creator<ImportInfo> CREATOR = new Parcelable.Creator<ImportInfo>() {
		public ImportInfo createFromParcel(Parcel in) {
			return new ImportInfo(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
					in.readString());
		}

		public ImportInfo[] newArray(int size) {
			return new ImportInfo[size];
		}
	};
}
