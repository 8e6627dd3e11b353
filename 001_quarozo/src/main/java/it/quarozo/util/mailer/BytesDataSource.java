package it.quarozo.util.mailer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * Read-only DataSource over a byte array, for mail parts built in memory.
 */
public class BytesDataSource implements DataSource {
	private byte[] data;
	private String mimeType;

	public BytesDataSource(byte[] data, String mimeType) {
		this.data = data;
		this.mimeType = mimeType;
	}

	/**
	 * Each call returns a new stream from the first byte.
	 */
	public InputStream getInputStream() throws IOException {
		// Each call gets its own stream, so the content can be read any number of times. The array
		// is shared with the stream, not copied.
		return new ByteArrayInputStream(data);
	}

	public OutputStream getOutputStream() throws IOException {
		// Writing is refused: the content is fixed when the object is built.
		throw new IOException("BytesDataSource is read-only");
	}

	public String getContentType() {
		return mimeType;
	}

	public String getName() {
		return "BytesDataSource";
	}
}
