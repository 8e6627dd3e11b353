/*
 * Covers three kinds of file handling through postForm and request. The first is iw_response
 * uploads, sent whole or in chunks, whose answers carry an id in the "<--remotefile:id;-->" form
 * that remoteFile extracts. The second is storedocs_response putIndex and getIndex on a
 * preservation folder that each run creates and deletes. The third is docedit saving an image
 * together with a generated thumbnail. Stored content is read back through Xway.attachment, the
 * file system or the attach verb. Every byte conversion uses ISO-8859-1, so bytes and response
 * characters match one to one.
 */
package it.quarozo.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * Files: the uploads of the IW desktop client, whole or in chunks (iw_response), the
 * preservation folder (storedocs_response) and the images of a document with their thumbnails
 * made by ImageMagick (docedit).
 */
public class FilesJobTest extends JobTest {

	/** The id in an IW answer "<--remotefile:id;-->". */
	private static String remoteFile(String body) {
		// The pattern is anchored at the start, so any text before the marker makes find fail and
		// the test stops with the body as its message. Group 1 ends at the first semicolon.
		Matcher m = Pattern.compile("^<--remotefile:([^;]*);-->").matcher(body);
		assertTrue(body, m.find());
		return m.group(1);
	}

	/**
	 * ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so the content sent and the
	 * strings compared later agree byte for byte.
	 */
	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	@Test
	public void iwUploadStoresTheFile() throws Exception {
		// An empty next field marks a one-shot upload, and the reply must carry status 200.
		Reply r = postForm("verbo", "iw_response", "xverb", "upload", "next", "", "filename", new FilePart("lettera.txt", bytes("Lettera del client IW\n")));
		assertEquals(r.body, 200, r.status);
		String id = remoteFile(r.body);
		// The stored id keeps the extension of the uploaded file name.
		assertTrue(id, id.endsWith(".txt"));
		assertEquals("Lettera del client IW\n", new String(Xway.attachment(id), StandardCharsets.ISO_8859_1));

		// download: the page of the verb
		String body = get("verbo=iw_response&xverb=download&transformJava=ajax&wfDoc=7");
		assertContains("verbo=\"iw_response\"", body);
		assertContains("wfDoc=\"7\"", body);
	}

	@Test
	public void iwUploadsInChunks() throws Exception {
		// the first chunk opens a temporary file, the next ones are appended, close ends it
		String tmp = remoteFile(postForm("verbo", "iw_response", "xverb", "upload", "cont", "?", "filename", new FilePart("verbale.txt", bytes("prima parte, "))).body);
		// cont=? on the first chunk asks for a new temporary file whose name contains
		// iwTmpUpload_. Each later chunk passes that name back as cont and gets the same name in
		// the reply.
		assertContains("iwTmpUpload_", tmp);
		assertEquals(tmp, remoteFile(postForm("verbo", "iw_response", "xverb", "upload", "cont", tmp, "filename", new FilePart("verbale.txt", bytes("seconda parte, "))).body));
		// close=1 with an empty next ends the chunked upload and stores the three chunks, joined
		// in order, as one attachment under a new id.
		String id = remoteFile(postForm("verbo", "iw_response", "xverb", "upload", "cont", tmp, "close", "1", "next", "", "filename", new FilePart("verbale.txt", bytes("fine"))).body);
		assertEquals("prima parte, seconda parte, fine", new String(Xway.attachment(id), StandardCharsets.ISO_8859_1));

		// tmpUpload: into a new temporary file of the server
		tmp = remoteFile(postForm("verbo", "iw_response", "xverb", "tmpUpload", "cont", "?", "filename", new FilePart("nota.txt", bytes("nota "))).body);
		// With tmpUpload the closed result stays a file on the server, readable by its path, and
		// takes the extension given in fileExt.
		String whole = remoteFile(postForm("verbo", "iw_response", "xverb", "tmpUpload", "cont", tmp, "close", "1", "fileExt", ".txt", "filename", new FilePart("nota.txt", bytes("breve"))).body);
		assertTrue(whole, whole.endsWith(".txt"));
		assertEquals("nota breve", new String(Files.readAllBytes(new File(whole).toPath()), StandardCharsets.ISO_8859_1));

		// only temporary files of the uploads can be continued; an empty file is refused
		assertEquals("<--remotefile:UPLOAD_ERROR;-->", postForm("verbo", "iw_response", "xverb", "upload", "cont", "/etc/passwd", "filename", new FilePart("x.txt", bytes("x"))).body);
		// A tmpUpload with no cont and an empty part is refused with the same UPLOAD_ERROR marker
		// as a cont that names a file outside the temporary uploads.
		assertEquals("<--remotefile:UPLOAD_ERROR;-->", postForm("verbo", "iw_response", "xverb", "tmpUpload", "filename", new FilePart("vuoto.txt", new byte[0])).body);
	}

	@Test
	public void storedocsPutsAndGetsFilesOfThePreservationFolder() throws Exception {
		// Each run gets a fresh folder, which the finally block deletes whatever the outcome.
		File preserve = Files.createTempDirectory("quarozo-preserve").toFile();
		try {
			// the administrator sets the folder (tools of administration)
			get("verbo=query&transformJava=ajax&dbTable=" + encode("@adm_tools") + "&xverb=" + encode("setPropertyValue:preservePath:" + preserve.getAbsolutePath()));

			// putIndex stores the content under storePath with .p7m appended. The reply names the
			// stored file and is followed by the completed marker.
			Reply r = postForm("verbo", "storedocs_response", "xverb", "putIndex", "storePath", "indice_2024.xml", "fileId", new FilePart("indice_2024.xml", bytes("<indice anno=\"2024\"/>")));
			assertEquals("<--remotefile:indice_2024.xml.p7m;--><--completed-->", r.body);
			assertEquals("<indice anno=\"2024\"/>", new String(Files.readAllBytes(new File(preserve, "indice_2024.xml.p7m").toPath()), StandardCharsets.ISO_8859_1));

			// Without transformJava=ajax the stored file itself comes back with the PKCS#7 MIME
			// type, instead of an XML page.
			r = request("application/generic/engine/generic", "verbo=storedocs_response&xverb=getIndex&storePath=indice_2024.xml.p7m", USER, PASSWORD, null, null);
			assertEquals(200, r.status);
			assertEquals("application/x-pkcs7-mime", r.contentType);
			assertEquals("<indice anno=\"2024\"/>", r.body);

			// nothing outside the folder, and a missing file is an error
			assertContains("<errtype>invalid path</errtype>", get("verbo=storedocs_response&xverb=getIndex&transformJava=ajax&storePath=" + encode("../etc/passwd")));
			// A missing file yields the I/O error message, which includes the absolute path of the
			// folder.
			assertContains("<errtype>" + preserve.getAbsolutePath() + "/assente.xml (No such file or directory)</errtype>",
					get("verbo=storedocs_response&xverb=getIndex&transformJava=ajax&storePath=assente.xml"));
		} finally {
			WebappServer.delete(preserve);
		}
	}

	@Test
	public void doceditMakesTheThumbnailOfAnImage() throws Exception {
		// Draws a red gradient across and a blue one down, so the image is not a single colour.
		// The * and / operators bind tighter than <<, which binds tighter than |. For example,
		// pixel (200,150) gets red 200*255/400 = 127 and blue 150*255/300 = 127.
		BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 400; x++)
			for (int y = 0; y < 300; y++)
				image.setRGB(x, y, x * 255 / 400 << 16 | y * 255 / 300);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		// Field names starting with * address paths in the new document's XML. thumbMaxDim bounds
		// the thumbnail's larger side. With sizeMaxImg left empty the image is accepted, and the
		// check at the end shows that 1 makes it too large.
		Object[] form = { "verbo", "docedit", "xverb", "save", "physDoc", "0", "transformJava", "ajax", ".oggetto", "Planimetria dell'edificio",
				"*x_files.immagini.xw:file.@name", new FilePart("planimetria.png", png.toByteArray()), "*x_files.immagini.xw:file.@title", "planimetria.png",
				"*x_files.immagini.thumb.xw:file.@name", "thumb", "thumbMaxDim", "100", "sizeMaxImg", "", "sizeMaxFile", "" };
		Reply r = postForm(form);
		// showdoc is asked for the position one below the physDoc returned by the save.
		String doc = get("verbo=showdoc&transformJava=ajax&pos=" + (Integer.parseInt(attr(r.body, "physDoc")) - 1));
		// The pattern requires the stored PNG with its title, then a thumb whose xw:file is a .jpg
		// with an srn ending in .png. Group 1 captures the thumbnail id.
		Matcher m = Pattern.compile("<immagini><xw:file name=\"[^\"]+\\.png\" title=\"planimetria.png\">.*</xw:file><thumb><xw:file name=\"([^\"]+\\.jpg)\" srn=\"[^\"]+\\.png\"").matcher(doc);
		assertTrue(doc, m.find());
		r = request("application/generic/engine/generic", "verbo=attach&id=" + encode(m.group(1)), USER, PASSWORD, null, null);
		assertEquals("image/jpeg", r.contentType);
		BufferedImage thumb = ImageIO.read(new ByteArrayInputStream(r.body.getBytes(StandardCharsets.ISO_8859_1)));
		// The 400×300 image is scaled so its larger side is 100, which keeps the aspect ratio: 100
		// wide and 300*100/400 = 75 high.
		assertEquals(100, thumb.getWidth());
		assertEquals(75, thumb.getHeight());

		// an image over the size limit of the form
		form[form.length - 3] = "1";
		// The line above set the third entry from the end, the value of sizeMaxImg, to 1 KB, which
		// is too small for the same PNG.
		assertContains("<errtype>La dimensione massima della immagine è 1 (KB)</errtype>", postForm(form).body);
	}
}
