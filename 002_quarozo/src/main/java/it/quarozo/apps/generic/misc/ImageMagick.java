/*
 * Runs ImageMagick command-line tools as child processes to make JPEG thumbnails and to stamp a
 * watermark onto an image, then rewrites EXIF tags in the result. Each operation first reloads the
 * tool path into static fields shared by all instances. It then writes the input bytes to the
 * process stdin while an ImageConsumer thread collects stdout and a LogConsumer thread drains
 * stderr into the log. The stdout reader is joined after the process exits, so the byte array is
 * complete before it is read.
 */
package it.quarozo.apps.generic.misc;

import com.zonageek.jpeg.ExifBlock;
import com.zonageek.jpeg.ExifTagInfo;
import com.zonageek.jpeg.Jpeg;

import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Properties;
import java.util.Vector;

public class ImageMagick {
	
	private static Log log = LogFactory.getLogger(ImageMagick.class); 

	// propieta
	protected static Properties properties = new Properties();
	protected static String imgagemagikpath;

	/**
	 * Re-reads the properties resource on every call and fails when imagemagickpath is missing or
	 * empty; the path is prefixed directly to command names such as convert, so it must end with a
	 * separator.
	 */
	protected void loadProperties() throws Exception {
		try {
			/*
			 * Reading properties file
			 */
			properties.load(this.getClass().getResourceAsStream(
					"/it.quarozo.apps.generic.properties"));
			imgagemagikpath = properties.getProperty("imagemagickpath", "");
			if (imgagemagikpath.equals("")) {
				throw new Exception("Imagemagick path not found");
			}

			log.debug("!!!! Imagemagicpath !!!! "+imgagemagikpath);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Gives back the name of the thumbnails in nameortitle
	 * @param nameortitle
	 * @return
	 * @throws Exception
	 */
	public static String getThumnailNames4XW(String nameortitle) throws Exception {
		String result = "";
		if (nameortitle.indexOf(".") == -1) {
			throw new Exception("File needs a dot extension.");
		}
		int beginindex = nameortitle.lastIndexOf("\\");
		if (beginindex == -1) {
			beginindex = nameortitle.lastIndexOf("/");
		}
		if (beginindex == -1) {
			beginindex = 0;
		}
		// The text after the last dot is replaced by .jpg and any directory prefix is kept:
		// "dir/photo.png" gives beginindex 3, endindex 9 and "dir/photo.jpg", while "a.tar.gz"
		// becomes "a.tar.jpg".
		int endindex = nameortitle.lastIndexOf(".");
		/*
		 * replace the extension with ".jpg"
		 */
		if (beginindex == 0) {
			result = nameortitle.substring(beginindex, endindex) + ".jpg";
		} else {
			result = nameortitle.substring(0, beginindex)
			+ nameortitle.substring(beginindex, endindex) + ".jpg";
		}
		return result;
	}

	/**
	 * Indica se e' possibile creare la thumbnail
	 * 
	 * @param theFile l'immagine
	 * @return sempre true
	 * @throws Exception
	 */
	public static boolean canmakeThumbnail(byte[] theFile) throws Exception {

		return true;
	}

	/*
	 * Macro apply watermark 
	 */
	protected byte[] applyWatermark(byte[] theFile, byte[] theWat, int mode, Vector exiftags) throws Exception{
		File tempfile = null;
		try {
			/*
			 * Reading properties file
			 */
			loadProperties();
			/*
			 * Watermark position
			 */
			String myopt = "";
			// Mode picks the -gravity value for the watermark: 0 top-left, 1 centre, 2
			// bottom-right; any other value throws before a process starts.
			if (mode == 0) {
				myopt = "NorthWest";
			} else if (mode == 1) {
				myopt = "center";
			} else if (mode == 2) {
				myopt = "SouthEast";
			} else {
				throw new Exception("mode not supported !!!");
			}
			/*
			 *  read the watermark from the stdin
			 */
			tempfile = File.createTempFile("tempfile", "", new File("."));
			Process spawned = Runtime.getRuntime().exec(imgagemagikpath+"convert - "+tempfile.getName());
			Thread stderrConsumer=new Thread(new LogConsumer(spawned.getErrorStream()));
			stderrConsumer.start();
   			log.debug("watermark size "+ Integer.toString(theWat.length) );
			spawned.getOutputStream().write(theWat);
			spawned.getOutputStream().close();
          spawned.waitFor();

			/*
			 * Apply the watermark
			 */
			spawned = Runtime.getRuntime().exec(imgagemagikpath+"composite -gravity "+ myopt +" "+tempfile.getName()+" - jpeg:-");
			log.debug("file size"+ Integer.toString(theFile.length) );
			// The buffer is sized exactly to the input length plus 1000 bytes, so it only has to
			// grow, by doubling, when the composited JPEG is larger than that.
			ImageConsumer imb=new ImageConsumer(spawned.getInputStream(), theFile.length+1000, true);
			stderrConsumer=new Thread(new LogConsumer(spawned.getErrorStream()));
			stderrConsumer.start();
		    // The stdout reader starts before the input is written, so the process can emit output
		    // while still reading stdin without both sides blocking on full pipes.
		    Thread stdoutConsumer=new Thread(imb);
	       stdoutConsumer.start();
		    spawned.getOutputStream().write(theFile);
			spawned.getOutputStream().close();
            // waitFor covers the process only, so the stdout reader thread is joined before
            // getImage runs.
            spawned.waitFor();
            stdoutConsumer.join();
            /*
             * Fix the Exif Tags
             */
            return (writeJpgEfix(imb.getImage(), exiftags));
		} catch (Exception e) {
			log.debug(e.toString());
			throw e;
		} finally {
			if (tempfile != null) {
				tempfile.delete();
			}
		}
 	}

	/*
	 * Macro to make the thumb
	 */
	protected byte[] creaThumbnail(int dimension, byte[] theFile) throws Exception{
		/*
		 * Reading properties file
		 */
		this.loadProperties();
		try {
			Process spawned = Runtime.getRuntime().exec(imgagemagikpath
					+ "convert -strip -resize " + dimension + "x" + dimension
					+ " - jpeg:-");
		    Thread stderrConsumer=new Thread(new LogConsumer(spawned.getErrorStream()));
		    stderrConsumer.start();
		    // Without exactSize the initial buffer is 2*dimension*dimension bytes, for example
		    // 20000 for a 100-pixel thumbnail, and it doubles if the JPEG is larger.
		    ImageConsumer imb=new ImageConsumer(spawned.getInputStream(), dimension);
		    Thread stdoutConsumer=new Thread(imb);
	        stdoutConsumer.start();
	        spawned.getOutputStream().write(theFile);
			spawned.getOutputStream().close();
	        spawned.waitFor();
	        stdoutConsumer.join();
			return(imb.getImage());
		} catch (Exception e) {
			throw e;
		}

	}
	/**
	 *  fix the exif tags in the generated jpeg
	 * @param theFile contains the JPEG
	 * @param exiftags list of tags to change
	 * @return
	 * @throws Exception
	 */
	protected static byte[] writeJpgEfix(byte[] theFile, Vector exiftags) throws Exception {
		try {

			log.debug("exiftags "+exiftags.size());
			for(int k=0; k<exiftags.size();k++){
				log.debug(exiftags.elementAt(k));
			}
			/*
			 * jpeg from buffer
			 */
	    	ByteArrayInputStream bufin = new ByteArrayInputStream(theFile, 0, theFile.length);
			Jpeg jpeg = new Jpeg();
			jpeg.read(bufin);
			bufin.close();
			ExifBlock exif = new ExifBlock();
			log.debug("modify exif tags");
			String tagcode="";
			String tagvalue="";
			String tagcodestr="";
			for(int k=0; k<exiftags.size(); k++){
				// Each tag string is "code:value", split at the first colon so the value may
				// itself contain colons; the code is hexadecimal with an optional 0x, so
				// "0x010E:Caption" parses to 270, whose tag name is then set or added.
				tagcode=exiftags.elementAt(k).toString().substring(0, exiftags.elementAt(k).toString().indexOf(":"));
				tagvalue=exiftags.elementAt(k).toString().substring(exiftags.elementAt(k).toString().indexOf(":")+1, exiftags.elementAt(k).toString().length());
				log.debug(tagcode+ " = "+tagvalue);
				ExifTagInfo eti=(ExifTagInfo)exif.getExifField(Integer.parseInt(tagcode.replaceAll("0x", ""), 16));
				tagcodestr=eti.name; 
				log.debug("!!! "+tagcodestr);
				if(exif.getExifField(tagcodestr)!=null){
					exif.setExifString(tagcodestr,tagvalue);
				} else {
					exif.addExifString(tagcodestr,tagvalue);
				}
			}
			exif.createData();
			// The EXIF block parsed from the image is removed and the newly built block is added
			// in its place before the JPEG is written back to bytes.
			jpeg.removeJpegBlock(jpeg.getExifBlock());
			jpeg.addJpegBlock(exif);
			ByteArrayOutputStream imgthb = new ByteArrayOutputStream();
			jpeg.write(imgthb);
			return(imgthb.toByteArray());
		} catch (Exception e) {
			throw e;
		}
	}

	
}
