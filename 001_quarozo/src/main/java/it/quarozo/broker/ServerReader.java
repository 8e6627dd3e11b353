/*
 * Limits reads from a shared buffered stream to a fixed byte count, counting size down as bytes
 * arrive and reporting end of stream once it reaches zero.
 */
package it.quarozo.broker;

/**
 * The ServerReader class implements an InputStream reading
 * at most size bytes from a buffered input stream.
 */
public class ServerReader extends java.io.InputStream {
    protected java.io.BufferedInputStream in;
    protected int size;

    protected ServerReader(java.io.BufferedInputStream in, int size)
    {
        this.in = in;
        this.size = size;
    }

    public int read() throws java.io.IOException
    {
        if(size <= 0)
            return -1;

        int res = in.read();

        if(res != -1)
            size--;

        return res;
    }

    public int read(byte[] b, int off, int len) throws java.io.IOException
    {
        if(size <= 0)
            return -1;

        if(len > size)
            len = size;

        int n;
        int nread = 0;

        // Loops until the clamped len is filled, so a short read from the underlying stream does
        // not end the call early; if that stream ends midway, the bytes already read are returned.
        while(len > 0) {
            n = in.read(b, off, len);

            if(n < 0)
                return nread == 0 ? -1 : nread;

            size -= n;
            len -= n;
            off += n;
            nread += n;
        }
        return nread;		
    }

    public void close() throws java.io.IOException
    {
        // Closing drains the remaining bytes instead of closing the underlying stream, leaving it
        // positioned just after this block.
        while(size > 0) {
            if(read() == -1) {
                size = 0;
                break;
            }
        }
    }

    protected boolean isClosed()
    {
        if(size <= 0)
            return true;

        return false;
    }
}
