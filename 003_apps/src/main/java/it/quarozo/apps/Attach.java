/*
 * Streams a stored attachment back to the client. init takes the attachment id; send fetches its
 * data from the broker, sets the content type from the id's extension and an inline
 * Content-Disposition, then writes either a file from disk or the bytes that follow a
 * zero-terminated header. An IOException is rethrown as an SQLException with code 1500.
 */
package it.quarozo.apps;

import it.quarozo.broker.BinData;
import it.quarozo.util.Mime;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

public class Attach extends Response {

	private static final int Attach_BASEERROR = 1500;
	private static final int Attach_IOEXCEPTION = Attach_BASEERROR;

	public static final String attachVerbTupleValue = "attach";

	public static final String attachIdTupleName = "id";

	String theId;

	@Override
	public void init(Request request) throws SQLException, UnsupportedEncodingException {
		super.init(request);
		theId = request.readStringParameter(attachIdTupleName,"");
	}

	@Override
	public void send() throws SQLException {
		try {

			BinData binData = request.broker.getAttachData(request.highwayConnection, request.highwayDb, theId);
			byte[] b = binData.content;
			String mimeType = Mime.ext2ContentType(theId);

			log.info(new StringBuilder("apps.Attach.send(): returnig content as \"").append(mimeType).append("\"").toString());

			request.rq.setContentType(mimeType);

			// Locate the terminating zero; the data follows it
			int dataOffset = 0;
			// The content must hold a zero byte. Without one, the scan runs off the array and
			// throws an exception that the IOException handler does not catch.
			while (b[dataOffset] != 0)
				dataOffset++;

			OutputStream outputStream = request.rq.getOutputStream();

			request.rq.setHeader("Content-Disposition", new StringBuilder().append("inline; filename=\"").append(theId).append("\"").toString());

			// The first byte selects the source. Anything but '.' means the bytes before the zero
			// form a file path, so "/d/a.pdf" followed by a zero streams that file. A leading '.'
			// means the payload follows the zero byte.
			if (b[0] != '.') {
				String fileName = new String(b,0,dataOffset);
				File fileInfo = new File(fileName);
				int dataSize = (int)fileInfo.length();
				FileInputStream fileData = new FileInputStream(fileName);

				try {
					request.rq.setIntHeader("Content-Length", dataSize);

					int written = 0;
					int count;
					byte[] buffer = new byte[65536];

					// Copies the file in 64 KB chunks. The written total is only logged, not
					// compared with the declared length.
					while((count = fileData.read(buffer)) > 0) {
						outputStream.write(buffer, 0, count);
						written = written + count;
					}
					log.trace(new StringBuilder().append("apps.Attach.send(): ").append(written).append("/").append(dataSize).append(" bytes written from disk").toString());
				}
				finally {
					fileData.close();
				}
			}
			else {
				log.trace(new StringBuilder().append("apps.Attach.send(): writing ").append(binData.length).append(" bytes from socket").toString());
				request.rq.setIntHeader("Content-Length", binData.length);
				// Writes binData.length bytes starting one past the zero, so the payload must be
				// exactly that long after the header.
				outputStream.write(b, dataOffset + 1, binData.length);
			}

			outputStream.flush();
			// Closing the stream ends the response body, so nothing can follow send.
			outputStream.close();
		}
		catch (IOException e) {
			throw new SQLException(e.getMessage(),"Unknown",Attach_IOEXCEPTION);
		}
	}
}
