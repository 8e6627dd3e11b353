/*
 * Drives ServerCommand.send over a loopback socket pair against a one-shot server thread. The
 * server reads one request frame and answers with prepared bytes. Frames have a 36-byte header,
 * then the name and the data, whose lengths sit at offsets 28 and 32. The tests check that
 * progress frames update the observer before the final reply fills the command, and that a reply
 * whose counter differs from the request's fails with an IOException.
 */
package it.quarozo.broker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import it.quarozo.util.RawData;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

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
		// Port 0 takes any free port, and the backlog of one queues the client's connect so accept
		// returns it. The five-second timeouts turn a stalled exchange into a failure instead of a
		// hang.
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
		// Example: name "3se1" with four data bytes gives 36 + 4 + 4 = 44 bytes. Bytes 20 to 25
		// hold fixed values that no test checks.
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
		// The data is copied raw rather than through the byte order, so only the header fields
		// depend on the order byte.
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
		// Runs on its own thread because send blocks until the reply arrives. The header's first
		// byte sets the order used to read the two lengths.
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
	public void progressFramesAndAFinalReplyInTheServerByteOrder() throws Exception {
		serve(concat(
				frame((byte) 'm', 3, 0x46, 2, 0, 1, 0, 17, 0, 0, "", new byte[0]),
				frame((byte) 'm', 3, 0x46, 6, 0, 1, 0, 0, 0, 0, "", "half".getBytes()),
				frame((byte) 'm', 1, 0x46, 0x10, 0, 1, 11, 7, 9, 2, "3se1", new byte[] { 1, 2, 3, 4 })));
		ServerCommand cmd = new ServerCommand(client, (byte) 0x46, (byte) 0x10, (short) -1, "db".getBytes(), null);
		cmd.observer = new ServerObserver(new Date(), "test");
		cmd.send(1, false, false, (byte) 'i');
		assertEquals(17, cmd.observer.nDoc);
		assertEquals("half", cmd.observer.jobStatus.toString());
		assertEquals(7, cmd.NDoc);
		// The data bytes 1, 2, 3, 4 read back as 0x01020304, most significant byte first.
		assertEquals(0x01020304, cmd.rawData.readInt(0));
	}

	@Test
	public void aReplyWithAnotherCounterIsAnIOException() throws Exception {
		serve(frame((byte) 'i', 1, 0x75, 0, 0, 9, 0, 0, 0, 0, "", new byte[0]));
		ServerCommand cmd = new ServerCommand(client, (byte) 0x75, (byte) 0, (short) -1, "".getBytes(), null);
		try {
			cmd.send(1, false, false, (byte) 'i');
			fail();
		} catch (IOException e) {
			// counter 9 instead of 1
		}
	}
}
