/*
 * Stand-in for com.zonageek.jpeg (not served by any registry): the description of an EXIF tag,
 * taken from Apache Commons Imaging's tag tables.
 */
package com.zonageek.jpeg;

import org.apache.commons.imaging.formats.tiff.taginfos.TagInfo;

public class ExifTagInfo {
	/** the tag id, e.g. 0x010E */
	public int id;
	/** the tag name, e.g. "ImageDescription" */
	public String name;
	TagInfo tagInfo;

	ExifTagInfo(TagInfo tagInfo) {
		this.tagInfo = tagInfo;
		this.id = tagInfo.tag;
		this.name = tagInfo.name;
	}
}
