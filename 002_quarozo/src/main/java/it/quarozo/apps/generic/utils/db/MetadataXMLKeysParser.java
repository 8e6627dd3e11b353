/*
 * Builds, from an archive's XML key definitions, a document listing the metadata search channels
 * for query pages. The constructor finds the metadata keys under the "/doc//xw:file/" path of the
 * XML field and throws if they are absent. It then turns each pathelem into a channel element
 * under a metadataXmlKeys root. Channels are grouped into category containers created on demand
 * and cached in mainCategoriesElements. Two extra attachment keys from extraChannelsList are
 * appended first. For the old metadata structure, without a parser attribute, the result is null.
 */
package it.quarozo.apps.generic.utils.db;

import it.quarozo.apps.generic.Connessione;
import it.quarozo.apps.generic.XMLDocumento;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class MetadataXMLKeysParser extends ArchiveXMLKeysParser {
	
	private Element metadataXmlKeysInfo = null;
	private XMLDocumento parsedMetadataXmlKeysInfo4QueryPages = null;
	
	/**
	 * Order matters: matching takes the first entry found in the value, so the nested image paths
	 * must come before the bare "imageMetadata".
	 */
	private String[] mainCategories =
		{
			"documentMetadata",
			"imageMetadata/exifData",
			"imageMetadata/iptcData",
			"imageMetadata",
			"avMetadata"
		};
	/**
	 * Parallel to mainCategories. It holds each container once created, so later channels of the
	 * same category reuse it.
	 */
	private Element[] mainCategoriesElements = new Element[mainCategories.length];
	
	/**
	 * Each entry is "value suffix|display name". The first suffix the channel value ends with
	 * supplies the channel name.
	 */
	private String[] channelsNames =
		{
			"/imageMetadata/exifData/tag/|exif tag value",
			"/imageMetadata/exifData/tag/@name/|exif tag name",
			"/imageMetadata/exifData/tag/@type/|exif tag type",
			"/imageMetadata/iptcData/tag/|iptc tag value",
			"/imageMetadata/iptcData/tag/@name/|iptc tag name",
			"/imageMetadata/iptcData/tag/@type/|iptc tag type",
			"/doc//xw:file/@title/|descrizione allegato",
			"/doc//xw:file/@name/|id allegato"
		};
	
	/**
	 * Each entry is "field|pathelem value", naming keys outside the metadata subtree that are
	 * added as channels too.
	 */
	private String[] extraChannelsList =
		{
			"XML|/doc//xw:file/@title/",
			"XML|/doc//xw:file/@name/"
		};
	
	/**
	 * @param conn Connessione
	 * @throws Exception
	 */
	public MetadataXMLKeysParser(Connessione conn) throws Exception {
		super(conn);
		
		log.info("MetadataXMLKeysParser(): looking for metadata xml keys of archive \"" + archiveName + "\"...");
		Element xwFileXmlKeys = getPathElement("XML", "/doc//xw:file/");
		if (xwFileXmlKeys != null) {
			metadataXmlKeysInfo = getPathElement(xwFileXmlKeys, "/doc//xw:file/metadata/", false);
		}
		if (metadataXmlKeysInfo == null) {
			log.error("MetadataXMLKeysParser(): metadata xml keys not found in archive \"" + archiveName + "\"!");
			throw new Exception("Metadata xml keys not found in archive \"" + archiveName + "\"!");
		}
		
		parsedMetadataXmlKeysInfo4QueryPages = parseMetadataXmlKeysInfo4QueryPages(metadataXmlKeysInfo);
	}
	
	
	private XMLDocumento parseMetadataXmlKeysInfo4QueryPages(Element keysInfo) {
		// The presence of a parser attribute path element marks the new metadata structure.
		if (getPathElement(keysInfo, "metadata/@parser", true) != null) { // new metadata structure
			Document tmpDoc = DocumentHelper.createDocument();
			tmpDoc.setXMLEncoding(xmlKeysInfo.getXMLEncoding());
			Element parsedMetadataRootEl = DocumentHelper.createElement("metadataXmlKeys");
			tmpDoc.setRootElement(parsedMetadataRootEl);
			XMLDocumento result = new XMLDocumento(tmpDoc);
			
			log.debug("MetadataXMLKeysParser.parseMetadataXmlKeysInfo4QueryPages(): looking for 'pathelem' elements...");
			// Skips pathelems for namespace, schema-instance and parser attributes, which are not
			// searchable channels.
			String pathElementsXPath = ".//pathelem[not(starts-with(@name,'@xmlns'))][not(starts-with(@name,'@xsi'))][@name!='@parser'][@name!='@parserVersion']";
			List pathElements = keysInfo.selectNodes(pathElementsXPath);
			
			// The extra keys are appended to the same list, so they are processed after the
			// metadata pathelems.
			addExtraXmlKeys(pathElements);
			
			log.debug("MetadataXMLKeysParser.parseMetadataXmlKeysInfo4QueryPages(): found " + pathElements.size() + " elements");
			for (int j=0; j<pathElements.size(); j++) {
				Element pathElement = (Element) pathElements.get(j);
				
				String pathElementValue = pathElement.attributeValue("value", "");
				if (pathElementValue.length() > 0) {
					int mainCategoriesIndex = -1;
					// For example, a value containing "imageMetadata/exifData/tag" matches index 1
					// and stops there, before "imageMetadata" at index 3. A value matching no
					// category keeps -1 and goes to the root.
					for (int k=0; k<mainCategories.length; k++) {
						if (pathElementValue.indexOf(mainCategories[k]) != -1) {
							mainCategoriesIndex = k;
							break;
						}
					}
					Element destRootEl = getChannelContainer(mainCategoriesIndex, result);
					insertChannelInfo(destRootEl, pathElement);
				}
				else {
					log.warn("MetadataXMLKeysParser.parseMetadataXmlKeysInfo4QueryPages(): 'pathelem' without value! Skipping: " + pathElement.asXML());
				}
			}
			return result;
		}
		else { // old metadata structure
			log.warn("MetadataXMLKeysParser.parseMetadataXmlKeysInfo4QueryPages(): old metadata structure --> not able to generate a DOM for query pages!");
			return null;
		}
	}
	
	/**
	 * For index -1 it returns the root element. Otherwise it returns the cached container, or
	 * creates the category path with insertXPath, looks it up and caches it. On an insertXPath
	 * exception it returns null.
	 */
	private Element getChannelContainer(int mainCategoriesIndex, XMLDocumento parsedMetadataXmlKeys) {
		Element channelContainer = null;
		if (mainCategoriesIndex != -1) {
			channelContainer = mainCategoriesElements[mainCategoriesIndex];
			if (channelContainer == null) {
				try {
					parsedMetadataXmlKeys.insertXPath(mainCategories[mainCategoriesIndex], "");
				} catch (Exception ex) {
					log.error("MetadataXMLKeysParser.parseMetadataXmlKeysInfo4QueryPages(): got exception creating main category \"" + mainCategories[mainCategoriesIndex] + "\"", ex);
					return null;
				}
				channelContainer = (Element) parsedMetadataXmlKeys.selectSingleNode("//" + mainCategories[mainCategoriesIndex]);
				mainCategoriesElements[mainCategoriesIndex] = channelContainer;
			}
		}
		else {
			channelContainer = parsedMetadataXmlKeys.getRootElement();
		}
		return channelContainer;
	}
	
	private void insertChannelInfo(Element channelContainer, Element pathElement) {
		// insert channel and its value
		Element channel = DocumentHelper.createElement("channel");
		channelContainer.add(channel);
		// The channel text is the pathelem value, for example "/doc//xw:file/@title/" for an extra
		// key.
		String channelValue = pathElement.attributeValue("value", "");
		channel.setText(channelValue);
		
		// add channel info based on 'pathelem' attributes, except 'name', 'value' and 'alias's' one
		List attrList = pathElement.selectNodes("@*[name()!='name'][name()!='value'][not(starts-with(name(),'alias'))]");
		for (int k=0; k<attrList.size(); k++) {
			Attribute attr = (Attribute) attrList.get(k);
			channel.addAttribute(attr.getQualifiedName(), attr.getText());
		}
		try {
			// An exception while describing idxmode is only logged, so the channel is still built
			// without idxModeDescription.
			String idxModeDescr = getComposedIdxModeDescription(pathElement.attributeValue("idxmode", ""));
			if (idxModeDescr != null) {
				channel.addAttribute("idxModeDescription", idxModeDescr);
			}
		} catch (Exception ex) {
			log.warn("MetadataXMLKeysParser.insertChannelInfo(): got exception converting 'idxmode' to string: " + ex.getMessage());
		}
		
		
		// looking for channel name in known channels list
		String pathElemName = "";
		for (int k=0; k<channelsNames.length; k++) {
			int sepPos = channelsNames[k].indexOf("|");
			String keyEnd = channelsNames[k].substring(0, sepPos);
			String name = channelsNames[k].substring(sepPos+1);
			if (channelValue.endsWith(keyEnd)) {
				pathElemName = name;
				break;
			}
		}
		
		// if channel name not found in known one, use 'pathelem' name attribute
		if (pathElemName.length() == 0) {
			pathElemName = pathElement.attributeValue("name", "");
			if (pathElemName.startsWith("@")) {
				// An attribute key is named after its owning element. For example, a pathelem
				// "@type" whose parent is named "tag" becomes "tag - type".
				pathElemName = pathElement.getParent().attributeValue("name", "") + " - " + pathElemName.substring(1);
			}
		}
		
		if (pathElemName.length() > 0) {
			channel.addAttribute("name", pathElemName);
		}
		
		// handle alias (if any)
		List aliasList = pathElement.selectNodes("@*[starts-with(name(),'alias')]");
		String aliasListStr = "";
		for (int k=0; k<aliasList.size(); k++) {
			String alias = ((Attribute) aliasList.get(k)).getText();
			if (alias.length() > 0) {
				aliasListStr += alias + ",";
			}
		}
		if (aliasListStr.length() > 0) {
			aliasListStr = aliasListStr.substring(0, aliasListStr.length()-1);
			channel.addAttribute("idxAlias", aliasListStr);
		}
	}
	
	private void addExtraXmlKeys(List pathElements) {
		for (int j=0; j<extraChannelsList.length; j++) {
			int sepPos = extraChannelsList[j].indexOf("|");
			String field = extraChannelsList[j].substring(0, sepPos);
			String channel = extraChannelsList[j].substring(sepPos+1);
			// A field that getField does not find, or a channel value with no matching pathelem,
			// is skipped silently.
			Element xmlField = getField(field);
			if (xmlField != null) {
				Element pathElement = (Element) xmlField.selectSingleNode(".//pathelem[@value=\"" + channel + "\"]");
				if (pathElement != null) {
					pathElements.add(pathElement);
				}
			}
		}
	}
	
	/**
	 * @return XML document containing metadata xml keys parsed from archive info.
	 */
	public XMLDocumento getParsedMetadataXmlKeysInfo4QueryPages() {
		// Null when the archive uses the old metadata structure.
		return parsedMetadataXmlKeysInfo4QueryPages;
	}
}
