/*
 * Holds one book's descriptive fields as strings, either parsed from an XML meta file by
 * getBookFromMeta or rebuilt from a Parcel. writeToParcel writes the eight fields in the same
 * order as the constructor's parameters. That is what lets CREATOR pass each readString straight
 * to the constructor.
 */
package com.jallania.reader.webservice.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.jallania.reader.util.Utils;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;

/**
 * A book of the library or of the account: what the meta file (<book_meta>) of each EPUB keeps.
 */
public class Book implements Parcelable {
	private String title;
	private String coverUrl;
	private String id;
	private String bookUrl;
	private String dateModified;
	private String dateAdded;
	private String publisher;
	private String version;

	public Book(String title, String coverUrl, String id, String bookUrl, String dateModified, String dateAdded,
			String publisher, String version) {
		this.title = title;
		this.coverUrl = coverUrl;
		this.id = id;
		this.bookUrl = bookUrl;
		this.dateModified = dateModified;
		this.dateAdded = dateAdded;
		this.publisher = publisher;
		this.version = version;
	}

	/**
	 * Reads a meta file's content; an element that is absent gives "".
	 */
	public static Book getBookFromMeta(String meta) throws Exception {
		// The meta text is turned into UTF-8 bytes so the XML parser can read it as a stream. The
		// book URL is not read from the meta and is set empty here.
		Document document = Utils.getDocumentFromInputStreamXML(new ByteArrayInputStream(meta.getBytes("UTF-8")));
		return new Book(getText(document, "title"), getText(document, "cover_url"), getText(document, "id"), "",
				getText(document, "dateModified"), getText(document, "dateAdded"), getText(document, "publisher"),
				getText(document, "version"));
	}

	private static String getText(Document document, String tag) {
		NodeList nodes = document.getElementsByTagName(tag);
		// Only the first element with that tag counts. For example, two <title> elements give the
		// first one's text content, including the text of any elements nested inside it.
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : "";
	}

	public String getTitle() {
		return title;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public String getId() {
		return id;
	}

	public String getBookUrl() {
		return bookUrl;
	}

	public String getDateModified() {
		return dateModified;
	}

	public String getDateAdded() {
		return dateAdded;
	}

	public String getPublisher() {
		return publisher;
	}

	public String getVersion() {
		return version;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Keep this order in step with createFromParcel: changing either one alone would shift
		// every field into the wrong slot.
		dest.writeString(title);
		dest.writeString(coverUrl);
		dest.writeString(id);
		dest.writeString(bookUrl);
		dest.writeString(dateModified);
		dest.writeString(dateAdded);
		dest.writeString(publisher);
		dest.writeString(version);
	}

	public static final Parcelable.Creator<Book> CREATOR = new Parcelable.Creator<Book>() {
		public Book createFromParcel(Parcel in) {
			// Each readString fills the next constructor parameter, in the order writeToParcel
			// wrote them.
			return new Book(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
					in.readString(), in.readString(), in.readString());
		}

		public Book[] newArray(int size) {
			return new Book[size];
		}
	};
}
