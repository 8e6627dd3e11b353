package it.quarozo.broker;

import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;
import it.quarozo.util.RawData;
import it.quarozo.util.Text;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.sql.SQLException;

/**
 * One request to the server and its reply. The caller fills the header fields, calls send(), and
 * then reads the reply from the same fields and from rawData.
 * <p>
 * Frame layout, the same in both directions. Integers are in the order named by byte 0:
 * 'i' little-endian, 'm' big-endian.
 * <pre>
 * off size field
 *   0    1 order         'i' or 'm' (request: the connection order; reply: the server order)
 *   1    1 kind          0 request, 1 final reply, 2 error, 3 progress, 4 warning
 *   2    1 command       opcode (echoed)
 *   3    1 subcommand    (echoed; progress: event code)
 *   4    2 status        request: the x constructor argument (-1); reply: 0, or the vendor code on kind 2
 *   6    2 packetCounter request: ++packetCounter; reply: echoed, a different value is an IOException
 *   8    4 size
 *  12    4 NDoc
 *  16    4 OffPad
 *  20    1 Cancellato
 *  21    1 Occupato
 *  22    1 bottomLevel
 *  23    1 relaz
 *  24    2 level
 *  26    2 totDoc
 *  28    4 nameLen
 *  32    4 dataLen       request: rec.data.length, plus the file length for the File form
 *  36      name          nameLen raw bytes, no NUL added
 *          data          dataLen bytes: rec.data, then the file bytes
 * </pre>
 * Reply handling: frames of kind 3 and 4 may come before the final one. Progress (kind 3) calls
 * the observer, if set, by subcommand: 1 openStat(NDoc), 2 updateDoc(NDoc), 3 updateKey(NDoc),
 * 4 updateStep(NDoc), 5 updateStop(size,NDoc), 6 storeStatus(data), 7 closeStep(). A warning
 * (kind 4) appends its data to warning. An error (kind 2) throws
 * SQLException(data as ISO-8859-1, "Unknown", status). The final reply (kind 1) is copied into
 * size, NDoc, OffPad, Cancellato, Occupato, bottomLevel, relaz, level and totDoc; db gets the name
 * followed by a NUL; rawData = new RawData(data, order), an empty array when dataLen is 0. In the
 * stream form the data of the final reply is left on the socket as serverReader.
 * <p>
 * The streams are taken from socket at each send, since the socket is replaced on reconnect. The
 * server writes nothing but the frames answering a request, so nothing is lost when a send
 * starts a new BufferedInputStream.
 */
public class ServerCommand {
	protected static Log log = LogFactory.getLogger(ServerCommand.class);

	/**
	 * Offsets 0 to 35; the name starts at 36.
	 */
	static final int headerSize = 36;

	static final byte kindRequest = 0;
	static final byte kindReply = 1;
	static final byte kindError = 2;
	static final byte kindProgress = 3;
	static final byte kindWarning = 4;

	public Socket socket;
	public byte command;
	private byte subcommand;
	private short status;
	/**
	 * Incremented before each send, so the first frame carries 1. It is a short, so after 32767 it
	 * wraps to -32768; the reply must echo it exactly.
	 */
	public short packetCounter = 0;
	public int size = 0;
	public int NDoc = 0;
	public int OffPad = 0;
	public byte Cancellato = 0;
	public byte Occupato = 0;
	public byte bottomLevel = 0;
	public byte relaz = 0;
	public short level = 0;
	public short totDoc = 0;
	private byte[] name;
	public byte[] db = null;
	public RawData rawData;
	public ServerObserver observer = null;
	public ServerReader serverReader = null;
	public StringBuffer warning = null;

	private boolean stream = false;
	private File content = null;

	public ServerCommand(Socket s, byte cmd, byte sub, short x, byte[] dbName, RawData rec) {
		socket = s;
		command = cmd;
		subcommand = sub;
		status = x;
		name = dbName;
		rawData = rec;
	}

	/**
	 * With stream true the data of the final reply is not read: it is left on the socket as
	 * serverReader, which must be closed before the next command.
	 */
	public ServerCommand(Socket s, byte cmd, byte sub, short x, byte[] dbName, RawData rec, boolean stream) {
		this(s, cmd, sub, x, dbName, rec);
		this.stream = stream;
	}

	/**
	 * The bytes of content are sent after rec, read from the file at send time.
	 */
	public ServerCommand(Socket s, byte cmd, byte sub, short x, byte[] dbName, RawData rec, File content) {
		this(s, cmd, sub, x, dbName, rec);
		this.content = content;
	}

	public void send(int connId, boolean logStream, boolean logCommand, byte byteOrdering) throws IOException, SQLException {
		// No rawData sends no data, and dataLen counts only the file.
		byte[] data = rawData != null ? rawData.data : new byte[0];
		// dataLen is fixed from this length, and the copy loop sends what the file holds when it
		// is read. The file must not change size in between.
		long fileLength = content != null ? content.length() : 0;
		InputStream fileIn = null;
		if (content != null)
			try {
				fileIn = new FileInputStream(content);
			} catch (IOException e) {
				throw new SQLException("ServerCommand.send(): " + e.getMessage(), "Unknown");
			}
		// Warnings of an earlier send are dropped.
		warning = null;

		RawData header = new RawData(headerSize, byteOrdering);
		header.writeByte(0, byteOrdering);
		header.writeByte(1, kindRequest);
		header.writeByte(2, command);
		header.writeByte(3, subcommand);
		header.writeShort(4, status);
		header.writeShort(6, ++packetCounter);
		header.writeInt(8, size);
		header.writeInt(12, NDoc);
		header.writeInt(16, OffPad);
		header.writeByte(20, Cancellato);
		header.writeByte(21, Occupato);
		header.writeByte(22, bottomLevel);
		header.writeByte(23, relaz);
		header.writeShort(24, level);
		header.writeShort(26, totDoc);
		header.writeInt(28, name != null ? name.length : 0);
		// The total must fit in an int; a larger one wraps to a negative dataLen.
		header.writeInt(32, (int) (data.length + fileLength));

		if (logCommand)
			log.info(Text.timeStamp(connId) + " " + ServerCommandLookupString(command) + " sub=" + subcommand + " counter=" + packetCounter
					+ " size=" + size + " NDoc=" + NDoc + " OffPad=" + OffPad + " dataLen=" + (data.length + fileLength));
		if (logStream)
			log.debug(Text.timeStamp(connId) + " request\n" + header.toString() + "\n" + new RawData(data).toString());

		// Not closed: closing a socket's output stream closes the socket. The flush below is what
		// pushes the frame out.
		OutputStream out = new BufferedOutputStream(socket.getOutputStream());
		try {
			out.write(header.data);
			if (name != null)
				out.write(name);
			out.write(data);
			if (fileIn != null) {
				byte[] buffer = new byte[65536];
				int count;
				// read returns -1 at end of file, which ends the copy.
				while ((count = fileIn.read(buffer)) > 0)
					out.write(buffer, 0, count);
			}
			out.flush();
		} finally {
			if (fileIn != null)
				fileIn.close();
		}

		BufferedInputStream bis = new BufferedInputStream(socket.getInputStream());
		DataInputStream in = new DataInputStream(bis);
		while (true) {
			byte[] hb = new byte[headerSize];
			in.readFully(hb);
			// Each reply is decoded in the order its own byte 0 names, not the request order.
			RawData reply = new RawData(hb, hb[0]);
			byte kind = reply.readByte(1);
			// Checked before the name and data are read, so after this IOException their bytes are
			// still on the socket.
			if (reply.readShort(6) != packetCounter)
				throw new IOException("ServerCommand.send(): packet counter " + reply.readShort(6) + " instead of " + packetCounter);
			// A negative nameLen throws NegativeArraySizeException.
			byte[] replyName = new byte[reply.readInt(28)];
			in.readFully(replyName);
			int dataLen = reply.readInt(32);

			// Only the final reply is streamed; error, progress and warning frames before it are
			// read whole.
			if (kind == kindReply && stream) {
				copyHeader(reply, replyName);
				// Empty, so no data of the previous reply stays visible.
				rawData = new RawData(new byte[0], hb[0]);
				// bis, not the socket stream: bis may already hold the first data bytes.
				serverReader = new ServerReader(bis, dataLen);
				if (logCommand)
					log.info(Text.timeStamp(connId) + " " + ServerCommandLookupString(command) + " streaming " + dataLen + " bytes");
				return;
			}
			// dataLen 0 gives an empty array.
			byte[] replyData = new byte[dataLen];
			in.readFully(replyData);
			if (logStream)
				log.debug(Text.timeStamp(connId) + " reply\n" + reply.toString() + "\n" + new RawData(replyData).toString());

			switch (kind) {
				case kindReply:
					copyHeader(reply, replyName);
					rawData = new RawData(replyData, hb[0]);
					if (logCommand)
						log.info(Text.timeStamp(connId) + " " + ServerCommandLookupString(command) + " done: size=" + size + " NDoc=" + NDoc
								+ " OffPad=" + OffPad + " dataLen=" + dataLen);
					return;
				case kindError:
					// SQLState "Unknown"; the vendor code is the reply's status field.
					throw new SQLException(new String(replyData, "ISO-8859-1"), "Unknown", reply.readShort(4));
				case kindProgress:
					// The frame's data is already read, so skipping it with no observer keeps the
					// stream in step.
					if (observer != null)
						progress(reply.readByte(3), reply.readInt(8), reply.readInt(12), new String(replyData, "ISO-8859-1"));
					break;
				case kindWarning:
					if (warning == null)
						warning = new StringBuffer();
					// Warnings are joined with no separator.
					warning.append(new String(replyData, "ISO-8859-1"));
					break;
				default:
					// The whole unknown frame has been read before this throws.
					throw new IOException("ServerCommand.send(): unknown frame kind " + kind);
			}
		}
	}

	private void copyHeader(RawData reply, byte[] replyName) {
		size = reply.readInt(8);
		NDoc = reply.readInt(12);
		OffPad = reply.readInt(16);
		Cancellato = reply.readByte(20);
		Occupato = reply.readByte(21);
		bottomLevel = reply.readByte(22);
		relaz = reply.readByte(23);
		level = reply.readShort(24);
		totDoc = reply.readShort(26);
		// One byte longer than the name. The last byte stays 0, so readers can find the end with a
		// NUL search, as QueryResult does.
		db = new byte[replyName.length + 1];
		System.arraycopy(replyName, 0, db, 0, replyName.length);
	}

	private void progress(byte event, int replySize, int replyNDoc, String text) {
		switch (event) {
			case 1: observer.openStat(replyNDoc); break;
			case 2: observer.updateDoc(replyNDoc); break;
			case 3: observer.updateKey(replyNDoc); break;
			case 4: observer.updateStep(replyNDoc); break;
			case 5: observer.updateStop(replySize, replyNDoc); break;
			case 6: observer.storeStatus(text); break;
			case 7: observer.closeStep(); break;
			default: log.warn("ServerCommand: unknown progress event " + event); break;
		}
	}

	/**
	 * Readable name of a command code, for the log.
	 */
	public static String ServerCommandLookupString(byte cmd) {
		// & 0xff makes codes above 0x7F match: (byte) 0xA9 is -87.
		switch (cmd & 0xff) {
			case 0x35: return "MSG_COMPACT";
			case 0x38: return "MSG_SELPOS";
			case 0x39: return "MSG_OPEN_DB";
			case 0x40: return "MSG_BTREE";
			case 0x41: return "MSG_VOCAB";
			case 0x43: return "MSG_MKINDEX";
			case 0x46: return "MSG_FIND";
			case 0x48: return "MSG_CHECK_VOCABULARY";
			case 0x4C: return "MSG_GETDOC";
			case 0x4E: return "MSG_SELREMOVE";
			case 0x53: return "MSG_SAVEDOC";
			case 0x55: return "MSG_UNLOCK";
			case 0x5A: return "MSG_REMOVEDOC";
			case 0x5E: return "MSG_CLOSE_DB";
			case 0x60: return "MSG_DBREL";
			case 0x61: return "MSG_RETITLE";
			case 0x64: return "MSG_SORT";
			case 0x67: return "MSG_IMPLIED_FILE_LIST";
			case 0x68: return "MSG_CREATE_DB";
			case 0x71: return "MSG_FINDPROJ";
			case 0x74: return "MSG_FINDHIER";
			case 0x75: return "MSG_INFO";
			case 0x77: return "MSG_FINDSONS";
			case 0x7A: return "MSG_RMINDEX";
			case 0x90: return "MSG_DOCREL_INSERT";
			case 0x91: return "MSG_DOCREL_DELETE";
			case 0x92: return "MSG_DOCREL_NAVIGATE";
			case 0x93: return "MSG_DOCREL_SETROOT";
			case 0x94: return "MSG_HIERLIST";
			case 0x95: return "MSG_TITLES";
			case 0x96: return "MSG_HIERPATH";
			case 0x97: return "MSG_DOCREL_EMPTY";
			case 0x98: return "MSG_TITLERULE";
			case 0x99: return "MSG_SELECTION";
			case 0x9A: return "MSG_LIB";
			case 0xA0: return "MSG_CHECK_USER";
			case 0xA5: return "MSG_SELDELETE";
			case 0xA7: return "MSG_NOTIFY_USER";
			case 0xA9: return "MSG_ATTACH";
			case 0xAC: return "MSG_XML";
			case 0xAD: return "MSG_COLLECTION";
			// toHexString writes lower case, e.g. "MSG_UNKNOWN(0xb0)".
			default: return "MSG_UNKNOWN(0x" + Integer.toHexString(cmd & 0xff) + ")";
		}
	}
}
