/*
 * Hooks to rewrite a title string with parameters or adjust a lookup title element.
 */
package it.quarozo.apps.generic;

import java.util.Map;

import org.dom4j.Element;

public interface TitlesProcessor
{
	public abstract String processTitle(String title, Map<String, Object> params);
	public abstract void processLookupTitleXML(Element eDoc, Element titolo);
}
