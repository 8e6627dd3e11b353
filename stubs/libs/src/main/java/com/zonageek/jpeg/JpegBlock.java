/*
 * Stand-in for com.zonageek.jpeg (not served by any registry): a block (marker segment) of a
 * JPEG file. Only the EXIF block is represented; the work is handed on to Apache Commons Imaging.
 */
package com.zonageek.jpeg;

public abstract class JpegBlock {
}
