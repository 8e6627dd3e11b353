/*
 * Stand-in for com.zonageek.jpeg (not served by any registry): the EXIF block (APP1) of a JPEG
 * file, its text fields set by tag name. The tags are those of Apache Commons Imaging's tables
 * (TIFF, EXIF, GPS and Microsoft tags), which also encodes the block.
 */
package com.zonageek.jpeg;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.imaging.ImagingException;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.GpsTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.MicrosoftTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffDirectoryType;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfo;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfoAscii;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfoAsciiOrByte;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfoGpsText;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfoXpString;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;

public class ExifBlock extends JpegBlock {
	private static final List<TagInfo> TAGS = new ArrayList<>();
	static {
		TAGS.addAll(TiffTagConstants.ALL_TIFF_TAGS);
		TAGS.addAll(ExifTagConstants.ALL_EXIF_TAGS);
		TAGS.addAll(GpsTagConstants.ALL_GPS_TAGS);
		TAGS.addAll(MicrosoftTagConstants.ALL_MICROSOFT_TAGS);
	}

	/** the text fields, by tag name */
	private Map<String, String> values = new LinkedHashMap<>();
	/** the encoded fields: those read from the file, then those of values after createData */
	TiffOutputSet data;
	/** whether createData has run */
	boolean created;

	/**
	 * An empty block.
	 */
	public ExifBlock() {
	}

	/**
	 * The block read from a file: all its fields, the text ones also by name.
	 */
	ExifBlock(TiffImageMetadata exif) throws ImagingException {
		data = exif.getOutputSet();
		for (TiffField f : exif.getAllFields()) {
			Object v = f.getValue();
			if (v instanceof String)
				values.put(f.getTagName(), (String)v);
		}
	}

	/**
	 * @return the description of the tag with that id, or null if the tables do not know it
	 */
	public ExifTagInfo getExifField(int id) {
		for (TagInfo t : TAGS)
			if (t.tag == id)
				return new ExifTagInfo(t);
		return null;
	}

	/**
	 * @return the text of the named field, or null if the block has none
	 */
	public Object getExifField(String name) {
		return values.get(name);
	}

	/**
	 * Changes the text of the named field.
	 */
	public void setExifString(String name, String value) {
		values.put(name, value);
	}

	/**
	 * Adds a named text field.
	 */
	public void addExifString(String name, String value) {
		values.put(name, value);
	}

	/**
	 * Encodes the text fields, over the fields read from the file if any. A name that the tables
	 * do not know, or a tag that does not hold text, throws.
	 */
	public void createData() throws ImagingException {
		if (data == null)
			data = new TiffOutputSet();
		for (Map.Entry<String, String> e : values.entrySet()) {
			TagInfo t = null;
			for (int i = 0; t == null && i < TAGS.size(); i++)
				if (TAGS.get(i).name.equals(e.getKey()))
					t = TAGS.get(i);
			if (t == null)
				throw new ImagingException("unknown EXIF tag: " + e.getKey());
			TiffOutputDirectory dir = t.directoryType == TiffDirectoryType.EXIF_DIRECTORY_EXIF_IFD ? data.getOrCreateExifDirectory()
					: t.directoryType == TiffDirectoryType.EXIF_DIRECTORY_GPS ? data.getOrCreateGpsDirectory() : data.getOrCreateRootDirectory();
			dir.removeField(t.tag);
			if (t instanceof TagInfoAscii)
				dir.add((TagInfoAscii)t, e.getValue());
			else if (t instanceof TagInfoAsciiOrByte)
				dir.add((TagInfoAsciiOrByte)t, e.getValue());
			else if (t instanceof TagInfoXpString)
				dir.add((TagInfoXpString)t, e.getValue());
			else if (t instanceof TagInfoGpsText)
				dir.add((TagInfoGpsText)t, e.getValue());
			else
				throw new ImagingException("EXIF tag " + e.getKey() + " does not hold text");
		}
		created = true;
	}
}
