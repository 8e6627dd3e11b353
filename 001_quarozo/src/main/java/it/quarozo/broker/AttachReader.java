package it.quarozo.broker;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream over an attachment left on the socket by a streamed 0xA9/2 reply. The reply has the
 * BinData layout: a NUL-terminated header, then the data. The header is read here; when it starts
 * with '.' the length bytes after it are read from the socket, otherwise the header is a file path
 * and the data is read from that file. close() drains the socket part, so the connection can take
 * the next command.
 */
public class AttachReader extends InputStream {
	/**
	 * Kept after the data switches to a file, so close() still reaches the socket part.
	 */
	private ServerReader in;
	private InputStream file = null;

	public AttachReader(ServerReader in, int length) throws IOException {
		this.in = in;
		StringBuffer header = new StringBuffer();
		int c;
		// The header ends at its NUL, or at -1 when the socket part runs out, so a header with no
		// NUL takes the whole rest.
		while ((c = in.read()) > 0)
			header.append((char) c);
		// An empty header (NUL first) is not a path: the data then comes from the socket.
		if (header.length() > 0 && header.charAt(0) != '.') {
			// Nothing follows the NUL here, so the socket part is closed at once, before the file
			// is opened.
			in.close();
			file = new FileInputStream(header.toString());
		}
	}

	public int read() throws IOException {
		return file != null ? file.read() : in.read();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		return file != null ? file.read(b, off, len) : in.read(b, off, len);
	}

	public void close() throws IOException {
		in.close();
		if (file != null)
			file.close();
	}
}
