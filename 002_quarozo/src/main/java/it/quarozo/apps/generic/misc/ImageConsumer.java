package it.quarozo.apps.generic.misc;

import java.io.InputStream;

/**
 * Drains a process stdout into a growable byte buffer on its own thread, so the child never blocks
 * on a full pipe while the caller writes its stdin.
 */
public class ImageConsumer implements Runnable {
	private InputStream	 			consumedStream;
	private StringBuffer			mycontent;
	private int			 			count;
	private byte []					image;
	private int						bufsize;
	
	private int ch;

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
	
	protected ImageConsumer(InputStream inputStream, int dimension) {
		this(inputStream, dimension, false);
	}
	protected ImageConsumer(InputStream inputStream, int dimension, boolean exactSize) {
		this.consumedStream=inputStream;	
		this.mycontent=new StringBuffer();
		

		this.count=0;
		
		// se il parametro exactSize e' true la dim del buffer e' quella indicata
		// (cosi posso evitare ricopiature inutili)
		if (exactSize) {
		    this.bufsize = dimension;
		} else {
		    // Without exactSize the initial capacity is 2*dimension*dimension, e.g. dimension 100
		    // gives 20000 bytes, a rough bound for a thumbnail of that side.
		    this.bufsize = 2*dimension *dimension;
		}
		this.image = new byte[this.bufsize];
	}

	/**
	 * Consume
   	 * @throws Exception exc
	 */
 	
	protected void consume() throws Exception {
		try {
			// Read errors end consumption silently; whatever arrived so far stays in the buffer
			// and count.
			while((this.ch=this.consumedStream.read())>=0) {
				this.addToImage((byte) this.ch);
				this.count++;
			}
		} catch (Exception e) {
			// do nothing
		} finally {
			this.consumedStream.close();
		}
	}
	
	/**
	 * 
	 * @return image
	 */
	public byte[] getImage() {
	    return cleanImage();
	}
	
	/**
	 * Cleans image from extra bytes
	 * @return image
	 */
	protected byte[] cleanImage() {
	    // Copies only the bytes actually read; call after the reader thread has finished or the
	    // result may be partial.
	    byte [] result = new byte[this.count];

    System.out.println("sto pulendo la immagine con buffer con count "+count);

		for (int k = 0; k < this.count; k++) {
		    result[k] = this.image[k];
		}
		return result;
	}

	/**
	 * Extends the buffer   
	 * @return image
	 */
	protected byte[] doublesize(byte [] input) {

System.out.println("sto raddoppiando dim buffer");

	    this.bufsize = 2*input.length;
	    byte [] result = new byte[this.bufsize];
		for (int k = 0; k < input.length; k++) {
		    result[k] = input[k];
		}
		return result;
	}

	/**
	 *  add a byte tp the image
	 * the image must be increased if necessary  
	 * @param value
	 */
	
	protected void addToImage(byte value){
		// Growth doubles the capacity when full, so a stream larger than the initial size costs
		// one copy per doubling.
		if(this.count==this.bufsize){
		    this.image= doublesize(this.image);
		}
		image[this.count] = value;
	}	
		
			
}
