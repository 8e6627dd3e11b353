/*
 * Extends the Saxon transformer factory so that stylesheets given as file-scheme stream sources
 * are compiled once into Templates and reused, keyed by absolute path. newTransformer(Source)
 * turns the system id into a URI and hands local files to newTransformer(File), while any other
 * source goes to the base factory. A cached entry is rebuilt when the file's modification time is
 * newer than the one recorded at compile time. Lookups raise a shared reader count, and storing a
 * new entry waits, yielding, until that count is back to zero.
 */
package it.quarozo.application;

import com.icl.saxon.TransformerFactoryImpl;

import it.quarozo.apps.generic.XmlReplacer;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;

public class CachingTransformerFactory extends TransformerFactoryImpl {
	private class TemplatesCacheEntry {
		/**
		 * Modification time read when the entry was built; it is compared with the file's current
		 * time to detect edits on disk.
		 */
		private long lastModified;
		private Templates templates;
		private File templatesFile;

		private TemplatesCacheEntry(Templates templates, File templatesFile) {
			super();
			this.templates = templates;
			this.templatesFile = templatesFile;
			this.lastModified = templatesFile.lastModified();
		}
	}

	private static Map templatesCache = new HashMap();
	private static int readersCount = 0;
	private static Object readersLock = new Object();
	private static Object writerLock = new Object();

	protected static Logger logger = Logger.getLogger(CachingTransformerFactory.class);

	public Transformer newTransformer(Source source) throws TransformerConfigurationException {
		if (source instanceof StreamSource) {
			try {
				String uriString = source.getSystemId();
				if (uriString != null) {
					// Backslashes become slashes and spaces are replaced with %20 so that
					// Windows-style paths and paths with spaces can be parsed as a URI.
					uriString = uriString.replace('\\', '/');
					uriString = XmlReplacer.replaceString(uriString, " ", "%20");
					URI uri = new URI(uriString);
					if ("file".equalsIgnoreCase(uri.getScheme()))
						return newTransformer(new File(uri));
				}
			} catch (URISyntaxException urise) {
				throw new TransformerConfigurationException(urise);
			}
		}
		return super.newTransformer(source);
	}

	protected Transformer newTransformer(File xslFile) throws TransformerConfigurationException {
		TemplatesCacheEntry templatesCacheEntry = null;
		synchronized(readersLock) {
			readersCount++;
		}
		// The map read is bracketed by the reader count so that the store below can wait until no
		// lookup is in progress.
		templatesCacheEntry = (TemplatesCacheEntry) templatesCache.get(xslFile.getAbsolutePath());
		synchronized(readersLock) {
			readersCount--;
		}

		// reload when the stylesheet changed on disk
		if (templatesCacheEntry != null && templatesCacheEntry.lastModified < templatesCacheEntry.templatesFile.lastModified())
			templatesCacheEntry = null;

		if (templatesCacheEntry == null) {
			logger.debug("Loading transformation [" + xslFile.getAbsolutePath() + "].");

			if (!xslFile.exists())
				throw new TransformerConfigurationException("Requested transformation [" + xslFile.getAbsolutePath() + "] does not exist.");
			templatesCacheEntry = new TemplatesCacheEntry(newTemplates(new StreamSource(xslFile)), xslFile);

			// wait until no reader is active before storing the entry
			boolean succeeded = false;
			// Loops, yielding the thread, until the reader count is zero, then puts the entry
			// while still holding readersLock so no new lookup can begin during the put.
			while (!succeeded) {
				synchronized(readersLock) {
					if (readersCount == 0)
						synchronized(writerLock) {
							templatesCache.put(xslFile.getAbsolutePath(), templatesCacheEntry);
							succeeded = true;
						}
				}
				if (!succeeded)
					Thread.yield();
			}
		}
		else
			logger.debug("Using cached transformation [" + xslFile.getAbsolutePath() + "].");

		// Each call gets a new Transformer from the shared Templates, so only the compiled
		// stylesheet is cached.
		return templatesCacheEntry.templates.newTransformer();
	}
}
