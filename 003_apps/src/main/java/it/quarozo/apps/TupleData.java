/*
 * Holds one named value, with optional file bytes and a MIME type.
 */
package it.quarozo.apps;

class TupleData {
	String name;
	String value;
	byte[] fData = null;
	String mType = null;

	byte[] fileData() {
		return fData;
	}
	/**
	 * Returns an empty string instead of null when no type is set.
	 */
	String mimeType() {
		return (mType != null) ? mType : "";
	}

	TupleData(String theName, String theValue) {
		name = theName;
		value = theValue;
	}

	public String toString() {
		return value;
	}
}
