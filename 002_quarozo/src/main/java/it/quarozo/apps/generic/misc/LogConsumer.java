/*
 * Reads a stream to its end on its own thread and writes the collected text to the log at error
 * level; ImageMagick uses it to drain the stderr of its child processes. Each byte is turned into
 * a char directly, read errors are swallowed so the thread ends quietly, and the stream is closed
 * either way.
 */
package it.quarozo.apps.generic.misc;

import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import java.io.InputStream;

public class LogConsumer implements Runnable {
	private static Log log = LogFactory.getLogger(LogConsumer.class);
	private InputStream	 			consumedStream;
	private StringBuffer			mycontent;
	private int						ch;

	public void run() {
        try {
			this.consume();
		} catch (Exception e) {
			
		}
    }

	/**
	 * Constructor
	 * @param inputStream Stream purge
	 */
	protected LogConsumer(InputStream inputStream){
		this.consumedStream=inputStream;	
		this.mycontent=new StringBuffer();
	}



	/**
	 * Consume
   	 * @throws Exception exc
	 */
	protected void consume() throws Exception {
		try {
			while((this.ch=this.consumedStream.read())>=0) {
				this.mycontent.append((char)this.ch);
			}
			// Blank output, such as from a tool that succeeded silently, produces no log entry;
			// the text is logged once, after end of stream.
			if (!this.mycontent.toString().trim().equals("")) {
					log.error(this.mycontent.toString());
			}
		} catch (Exception e) {
			// do nothing
		} finally {
			this.consumedStream.close();
		}
	}	
		
			
}
