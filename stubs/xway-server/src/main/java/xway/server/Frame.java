/*
 * Stand-in for the eXtraWay server (proprietary, not available): one frame of the wire protocol
 * (ServerCommand of module 001), the same layout in both directions. A 36-byte header whose integers use the
 * order named by byte 0 ('i' little-endian, 'm' big-endian), then the name bytes, then the data.
 */
package xway.server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

class Frame
{
	static final int HEADER = 36;
	static final byte REQUEST = 0, REPLY = 1, ERROR = 2;

	byte order = 'i', kind, command, sub, cancellato, occupato, bottomLevel, relaz;
	short status, counter, level, totDoc;
	int size, nDoc, offPad;
	byte[] name = new byte[0], data = new byte[0];

	/** reads a frame, null at the end of the stream */
	static Frame read(DataInputStream in) throws IOException
	{
		byte[] h = new byte[HEADER];
		try {
			in.readFully(h);
		} catch (EOFException e) {
			return null;
		}
		Frame f = new Frame();
		f.order = h[0];
		ByteBuffer b = f.wrap(h);
		f.kind = h[1];
		f.command = h[2];
		f.sub = h[3];
		f.status = b.getShort(4);
		f.counter = b.getShort(6);
		f.size = b.getInt(8);
		f.nDoc = b.getInt(12);
		f.offPad = b.getInt(16);
		f.cancellato = h[20];
		f.occupato = h[21];
		f.bottomLevel = h[22];
		f.relaz = h[23];
		f.level = b.getShort(24);
		f.totDoc = b.getShort(26);
		f.name = new byte[b.getInt(28)];
		f.data = new byte[b.getInt(32)];
		in.readFully(f.name);
		in.readFully(f.data);
		return f;
	}

	void write(OutputStream out) throws IOException
	{
		ByteBuffer b = wrap(new byte[HEADER]);
		b.put(order).put(kind).put(command).put(sub).putShort(status).putShort(counter);
		b.putInt(size).putInt(nDoc).putInt(offPad);
		b.put(cancellato).put(occupato).put(bottomLevel).put(relaz).putShort(level).putShort(totDoc);
		b.putInt(name.length).putInt(data.length);
		out.write(b.array());
		out.write(name);
		out.write(data);
		out.flush();
	}

	/** the reply to this request: the header echoed, kind 1, status 0, the same name, no data */
	Frame reply()
	{
		Frame r = new Frame();
		r.order = order;
		r.kind = REPLY;
		r.command = command;
		r.sub = sub;
		r.counter = counter;
		r.size = size;
		r.nDoc = nDoc;
		r.offPad = offPad;
		r.cancellato = cancellato;
		r.occupato = occupato;
		r.bottomLevel = bottomLevel;
		r.relaz = relaz;
		r.level = level;
		r.totDoc = totDoc;
		r.name = name;
		return r;
	}

	/** the error frame for this request: status = vendor code, data = message */
	Frame error(int code, String message)
	{
		Frame r = reply();
		r.kind = ERROR;
		r.status = (short)code;
		r.data = String.valueOf(message).getBytes(StandardCharsets.ISO_8859_1);
		return r;
	}

	ByteBuffer wrap(byte[] b)
	{
		return ByteBuffer.wrap(b).order(order == 'm' ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
	}

	int getInt(int off)
	{
		return wrap(data).getInt(off);
	}

	/** the index of the first NUL of b at or after off, b.length if there is none */
	static int nul(byte[] b, int off)
	{
		while (off < b.length && b[off] != 0)
			off++;
		return off;
	}

	/** the NUL-terminated ISO-8859-1 string of the data at off */
	String string(int off)
	{
		return new String(data, off, nul(data, off) - off, StandardCharsets.ISO_8859_1);
	}

	String nameString()
	{
		return new String(name, 0, nul(name, 0), StandardCharsets.ISO_8859_1);
	}

	/** a payload builder in the frame's byte order */
	Out out()
	{
		return new Out();
	}

	class Out extends ByteArrayOutputStream
	{
		Out putInt(int v)
		{
			byte[] b = wrap(new byte[4]).putInt(v).array();
			write(b, 0, 4);
			return this;
		}

		/** the string in ISO-8859-1, NUL-terminated */
		Out putString(String s)
		{
			byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
			write(b, 0, b.length);
			write(0);
			return this;
		}
	}
}
