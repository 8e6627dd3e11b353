/*
 * Stand-in for com.zonageek.jpeg (not served by any registry): a JPEG file whose EXIF block can
 * be replaced. The JPEG is kept as read; Apache Commons Imaging reads its EXIF block and writes
 * the file again with the new block, or without one.
 */
package com.zonageek.jpeg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;

public class Jpeg {
	private byte[] data;
	/** the EXIF block of the file as read, or null */
	private ExifBlock original;
	/** the EXIF block to write, or null for none */
	private ExifBlock exif;

	public Jpeg() {
	}

	public void read(InputStream in) throws IOException {
		data = in.readAllBytes();
		ImageMetadata m = Imaging.getMetadata(data);
		original = m instanceof JpegImageMetadata && ((JpegImageMetadata)m).getExif() != null ? new ExifBlock(((JpegImageMetadata)m).getExif()) : null;
		exif = original;
	}

	/**
	 * @return the EXIF block, or null if there is none
	 */
	public ExifBlock getExifBlock() {
		return exif;
	}

	/**
	 * Removes the block if it is the EXIF block (null is ignored).
	 */
	public void removeJpegBlock(JpegBlock block) {
		if (block != null && block == exif)
			exif = null;
	}

	/**
	 * Adds an EXIF block, in place of the one there is.
	 */
	public void addJpegBlock(JpegBlock block) {
		if (block instanceof ExifBlock)
			exif = (ExifBlock)block;
	}

	/**
	 * Writes the file with the EXIF block it has now (the image data is copied unchanged).
	 */
	public void write(OutputStream out) throws IOException {
		if (exif == original && (exif == null || !exif.created)) {
			out.write(data);
		} else if (exif == null) {
			new ExifRewriter().removeExifMetadata(data, out);
		} else {
			if (!exif.created)
				exif.createData();
			new ExifRewriter().updateExifMetadataLossy(data, out, exif.data);
		}
	}
}
