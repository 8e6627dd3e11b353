/*
 * Stand-in for it.extrawaytech.dialogue (proprietary, not available): the framing of the file
 * conversion service (FCS) dialogue, shared by the client (FCSBridge) and the stand-in server
 * fcs.FcsServer.
 */
package it.extrawaytech.dialogue;

import it.quarozo.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * One side of an FCS dialogue over a socket. The framing (all integers big-endian):
 * <ul>
 * <li>header: exactly 4 ASCII bytes, one of "#INI", "#ACK", "#END", "#ERR";</li>
 * <li>string: a 4-byte signed length n, then n bytes of UTF-8 text;</li>
 * <li>file: exactly the announced number of raw bytes, with no framing of its own (its size is
 * sent before it as a string, in decimal).</li>
 * </ul>
 * The dialogue (client side, as in FCSBridge):
 * <ol>
 * <li>INI, answered by ACK;</li>
 * <li>strings: source extension, number of conversions ("1"), target extension; for a comparison
 * the target is "docs_comp" and the second file's extension follows;</li>
 * <li>the server answers ACK (accepted) or ERR (refused);</li>
 * <li>on ACK: size string, file; for a comparison the server answers ACK or ERR, then the second
 * file's size and bytes follow, then the export type string ("pdf" or "od");</li>
 * <li>the server answers with the string "size:ext" (or "-1" on failure), then the result file;</li>
 * <li>END, answered by ACK, after which both sides close the socket.</li>
 * </ol>
 */
public class Prot {
	public static byte[] h_INI = "#INI".getBytes(StandardCharsets.US_ASCII);
	public static byte[] h_ACK = "#ACK".getBytes(StandardCharsets.US_ASCII);
	public static byte[] h_END = "#END".getBytes(StandardCharsets.US_ASCII);
	public static byte[] h_ERR = "#ERR".getBytes(StandardCharsets.US_ASCII);

	private DataInputStream in;
	private DataOutputStream out;

	public Prot() {
	}

	public void setStreams(DataInputStream in, DataOutputStream out) {
		this.in = in;
		this.out = out;
	}

	/**
	 * Sends a header.
	 */
	public void sendHeader(byte[] hdr) throws IOException {
		out.write(hdr);
		out.flush();
	}

	/**
	 * Sends a header and waits for the answer, which must be ack.
	 */
	public void writeByteArrayWithAck(byte[] hdr, byte[] ack, Log log) throws IOException {
		sendHeader(hdr);
		byte[] answer = receiveHeader();
		if (!Tools.byteArrayCollimate(answer, ack, log))
			throw new IOException("FCS dialogue: expected " + new String(ack, StandardCharsets.US_ASCII) + ", received " + new String(answer, StandardCharsets.US_ASCII));
	}

	public byte[] receiveHeader() throws IOException {
		byte[] hdr = new byte[4];
		in.readFully(hdr);
		return hdr;
	}

	public void sendString(String s) throws IOException {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		out.writeInt(b.length);
		out.write(b);
		out.flush();
	}

	public String receiveString() throws IOException {
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}

	/**
	 * Sends len bytes read from is (fewer if is ends first).
	 *
	 * @return the number of bytes sent
	 */
	public int sendFile(InputStream is, int len) throws IOException {
		int sent = copy(is, out, len);
		out.flush();
		return sent;
	}

	/**
	 * Receives len bytes into os (fewer if the connection ends first).
	 *
	 * @return the number of bytes received
	 */
	public int receiveFile(OutputStream os, int len) throws IOException {
		return copy(in, os, len);
	}

	/** Copies up to len bytes from is to os; the number copied (fewer if is ends first). */
	private static int copy(InputStream is, OutputStream os, int len) throws IOException {
		byte[] buf = new byte[8192];
		int copied = 0;
		int n;
		while (copied < len && (n = is.read(buf, 0, Math.min(buf.length, len - copied))) > 0) {
			os.write(buf, 0, n);
			copied += n;
		}
		return copied;
	}
}
