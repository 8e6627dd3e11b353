package it.quarozo.apps.generic;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Immagini built on a document alone, with neither request nor connection.
 */
public class ImmaginiTest {

	@Test
	public void anAttachmentWithoutAConnectionIsRefused() throws Exception {
		assertFalse(new Immagini(new XMLDocumento("<doc/>")).addAttach("foto.png", "foto.png", new byte[] { 1 }));
	}
}
