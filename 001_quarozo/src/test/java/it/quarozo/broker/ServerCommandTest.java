package it.quarozo.broker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import it.quarozo.util.RawData;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The frame of ServerCommand over a real socket, against a server written here from the frame
 * layout in ServerCommand's javadoc.
 */
public class ServerCommandTest {

	private ServerSocket server;
	private Socket client;
	private Socket accepted;

	@Before
	public void connect() throws IOException {
		server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		client = new Socket("127.0.0.1", server.getLocalPort());
		accepted = server.accept();
		accepted.setSoTimeout(5000);
		client.setSoTimeout(5000);
	}

	@After
	public void close() throws IOException {
		client.close();
		accepted.close();
		server.close();
	}

	/**
	 * A reply frame; ints in the given order.
	 */
	static byte[] frame(byte order, int kind, int cmd, int sub, int status, int counter, int size, int nDoc, int offPad, int totDoc,
			String name, byte[] data) {
		RawData f = new RawData(36 + name.length() + data.length, order);
		f.writeByte(0, order);
		f.writeByte(1, kind);
		f.writeByte(2, cmd);
		f.writeByte(3, sub);
		f.writeShort(4, (short) status);
		f.writeShort(6, (short) counter);
		f.writeInt(8, size);
		f.writeInt(12, nDoc);
		f.writeInt(16, offPad);
		f.writeByte(20, 1);
		f.writeByte(21, 2);
		f.writeByte(22, 3);
		f.writeByte(23, 4);
		f.writeShort(24, (short) 5);
		f.writeShort(26, (short) totDoc);
		f.writeInt(28, name.length());
		f.writeInt(32, data.length);
		f.write(36, name.getBytes());
		System.arraycopy(data, 0, f.data, 36 + name.length(), data.length);
		return f.data;
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			out.write(p, 0, p.length);
		return out.toByteArray();
	}

	/**
	 * Reads one request frame, then writes the reply bytes. The result is the whole request.
	 */
	private FutureTask<byte[]> serve(final byte[] reply) {
		FutureTask<byte[]> task = new FutureTask<byte[]>(new Callable<byte[]>() {
			public byte[] call() throws IOException {
				DataInputStream in = new DataInputStream(accepted.getInputStream());
				byte[] header = new byte[36];
				in.readFully(header);
				RawData h = new RawData(header, header[0]);
				byte[] rest = new byte[h.readInt(28) + h.readInt(32)];
				in.readFully(rest);
				accepted.getOutputStream().write(reply);
				accepted.getOutputStream().flush();
				return concat(header, rest);
			}
		});
		new Thread(task).start();
		return task;
	}

	@Test
	public void requestAndFinalReplyWithProgressAndWarning() throws Exception {
		byte[] data = { 'q', 0, 's', 0 };
		FutureTask<byte[]> request = serve(concat(
				frame((byte) 'm', 3, 0x46, 2, 0, 42, 0, 17, 0, 0, "", new byte[0]),
				frame((byte) 'm', 3, 0x46, 6, 0, 42, 0, 0, 0, 0, "", "half".getBytes()),
				frame((byte) 'm', 4, 0x46, 0, 0, 42, 0, 0, 0, 0, "", "careful".getBytes()),
				frame((byte) 'm', 1, 0x46, 0x10, 0, 42, 11, 7, 9, 2, "3se1", new byte[] { 1, 2, 3, 4 })));

		ServerCommand cmd = new ServerCommand(client, (byte) 0x46, (byte) 0x10, (short) -1, "db".getBytes(), new RawData(data));
		cmd.packetCounter = 41;
		cmd.size = -3;
		cmd.NDoc = 5;
		cmd.OffPad = 0x50001;
		cmd.Cancellato = 6;
		cmd.Occupato = (byte) 0xCD;
		cmd.totDoc = 300;
		cmd.observer = new ServerObserver(new Date(), "test");
		cmd.send(1, false, false, (byte) 'i');

		RawData sent = new RawData(request.get(5, TimeUnit.SECONDS), (byte) 'i');
		assertEquals('i', sent.readByte(0));
		assertEquals(0, sent.readByte(1));
		assertEquals(0x46, sent.readByte(2));
		assertEquals(0x10, sent.readByte(3));
		assertEquals(-1, sent.readShort(4));
		assertEquals(42, sent.readShort(6));
		assertEquals(-3, sent.readInt(8));
		assertEquals(5, sent.readInt(12));
		assertEquals(0x50001, sent.readInt(16));
		assertEquals(6, sent.readByte(20));
		assertEquals((byte) 0xCD, sent.readByte(21));
		assertEquals(300, sent.readShort(26));
		assertEquals(2, sent.readInt(28));
		assertEquals(4, sent.readInt(32));
		assertEquals("db", sent.readString(36, 2));
		assertArrayEquals(data, Arrays.copyOfRange(sent.data, 38, 42));
		assertEquals(42, sent.data.length);

		assertEquals(42, cmd.packetCounter);
		assertEquals(11, cmd.size);
		assertEquals(7, cmd.NDoc);
		assertEquals(9, cmd.OffPad);
		assertEquals(1, cmd.Cancellato);
		assertEquals(2, cmd.Occupato);
		assertEquals(3, cmd.bottomLevel);
		assertEquals(4, cmd.relaz);
		assertEquals(5, cmd.level);
		assertEquals(2, cmd.totDoc);
		assertArrayEquals(new byte[] { '3', 's', 'e', '1', 0 }, cmd.db);
		assertEquals('m', cmd.rawData.byteOrdering);
		assertEquals(0x01020304, cmd.rawData.readInt(0));
		assertEquals(17, cmd.observer.nDoc);
		assertEquals("half", cmd.observer.jobStatus.toString());
		assertEquals("careful", cmd.warning.toString());
	}

	@Test
	public void errorFrameAndCounterMismatch() throws Exception {
		serve(frame((byte) 'i', 2, 0x38, 16, 804, 1, 0, 0, 0, 0, "", "selezione scaduta".getBytes()));
		ServerCommand cmd = new ServerCommand(client, (byte) 0x38, (byte) 16, (short) -1, "db".getBytes(), null);
		try {
			cmd.send(1, true, true, (byte) 'i');
			fail();
		} catch (SQLException e) {
			assertEquals(804, e.getErrorCode());
			assertEquals("selezione scaduta", e.getMessage());
		}

		serve(frame((byte) 'i', 1, 0x75, 0, 0, 9, 0, 0, 0, 0, "", new byte[0]));
		cmd = new ServerCommand(client, (byte) 0x75, (byte) 0, (short) -1, "".getBytes(), null);
		try {
			cmd.send(1, false, false, (byte) 'i');
			fail();
		} catch (IOException e) {
			// counter 9 instead of 1
		}
	}

	@Test
	public void fileUploadAndStreamedReply() throws Exception {
		File file = File.createTempFile("attach", ".bin");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[] { 'x', 'y', 'z' });
		out.close();
		FutureTask<byte[]> request = serve(frame((byte) 'i', 1, 0xA9, 1, 0, 1, 0, 0, 0, 0, "", "12.pdf\0".getBytes()));
		ServerCommand cmd = new ServerCommand(client, (byte) 0xA9, (byte) 1, (short) -1, "db".getBytes(), new RawData(".pdf\0"), file);
		cmd.OffPad = 3;
		cmd.send(1, false, false, (byte) 'i');
		byte[] sent = request.get(5, TimeUnit.SECONDS);
		assertEquals(8, new RawData(sent).readInt(32));
		assertEquals(".pdf\0xyz", new String(sent, 38, 8, "ISO-8859-1"));
		assertEquals("12.pdf", cmd.rawData.readString(0, cmd.rawData.indexOf(0)));

		serve(frame((byte) 'i', 1, 0xA9, 2, 0, 1, 0, 0, 3, 0, "", ".txt\0abc".getBytes()));
		cmd = new ServerCommand(client, (byte) 0xA9, (byte) 2, (short) -1, "db".getBytes(), new RawData("12.txt\0"), true);
		cmd.send(1, false, false, (byte) 'i');
		assertEquals(0, cmd.rawData.data.length);
		InputStream reader = new AttachReader(cmd.serverReader, cmd.OffPad);
		assertEquals('a', reader.read());
		reader.close();
		assertEquals(true, cmd.serverReader.isClosed());
		// the next reply is read intact after the drained one
		serve(frame((byte) 'i', 1, 0x75, 0, 0, 2, 0, 0, 0, 0, "", new byte[0]));
		cmd = new ServerCommand(client, (byte) 0x75, (byte) 0, (short) -1, "".getBytes(), null);
		cmd.packetCounter = 1;
		cmd.send(1, false, false, (byte) 'i');
		assertNull(cmd.warning);
	}

	@Test
	public void browseStatusRoundTrip() {
		BrowseExtras x = new BrowseExtras("0", 0);
		assertEquals(0, x.status[0]);
		assertEquals("0", x.readStatus());
		x = new BrowseExtras("2,15,40", 3, "3se1");
		assertArrayEquals(new int[] { 2, 15, 40 }, x.status);
		assertEquals("2,15,40", x.readStatus());
		assertNull(x.startTitle);
	}
}
