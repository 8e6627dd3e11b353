package it.quarozo.apps.generic.utils.db;

import it.quarozo.apps.generic.Connessione;
import it.quarozo.broker.Broker;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Wraps the management of the xml tree returned by XMLKeys command 
 *
 */
public class ArchiveXMLKeysParser {
	protected static Log log = LogFactory.getLogger(ArchiveXMLKeysParser.class);
	
	protected Document xmlKeysInfo = null;
	protected String archiveName = null;
	
	/**
	 * Parallel arrays: baseIdxModes[j] is described by baseIdxModesDescr[j], so both must be
	 * edited together. Each value is one bit: bits 0 to 11, then bits 25 to 30, and
	 * Integer.MIN_VALUE is bit 31.
	 */
	private int[] baseIdxModes = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 33554432, 67108864, 134217728, 268435456, 536870912, 1073741824, Integer.MIN_VALUE};
	private String[] baseIdxModesDescr = {"alfa", "num", "date", "mono", "multi", "skip", "expert_system", "attr_cat", "attr_sp", "attr_rule", "extra_cat", "also", "instance", "alias", "relative", "container", "container_child", "transparent", "conf_not_declared"};
	
	public ArchiveXMLKeysParser(Connessione conn) throws Exception {
		//get the xml
		archiveName = conn.getDb();
		int connId = conn.getConnection();
		Broker broker = conn.getBroker();
		log.info("ArchiveXMLKeysParser(): refreshing info of archive \"" + archiveName + "\" using connection " + connId + "...");
		// The keys are invalidated before XMLKeys is called, so the info read next is refreshed,
		// as the log says.
		broker.invalidateXMLKeys(connId, archiveName);
		log.info("ArchiveXMLKeysParser(): looking for xml keys of archive \"" + archiveName + "\" using connection " + connId + "...");
		byte[] keysInfo = broker.XMLKeys(connId, archiveName);
		
		//create parse object
		log.info("ArchiveXMLKeysParser(): parsing xml keys of archive \"" + archiveName + "\"...");
		ByteArrayInputStream bais = new ByteArrayInputStream(keysInfo);
		SAXReader reader = new SAXReader();
		xmlKeysInfo = reader.read(bais);
	}
	
	/**
	 * Get the field with the given name
	 * @param fieldName
	 * @return
	 */
	public Element getField(String fieldName) {
		log.debug("ArchiveXMLKeysParser.getField(): fieldName: " + fieldName);
		return (Element) xmlKeysInfo.selectSingleNode("//field[@name=\"" + fieldName + "\"]");
	}
	
	/**
	 * Get the path of the given path element with specified value for the field with given name
	 * @param fieldName
	 * @param pathElementValue
	 * @return
	 */
	public Element getPathElement(String fieldName, String pathElementValue) {
		return getPathElement(fieldName, pathElementValue, false);
	}
	
	/**
	 * Get the path of the given path element with specified value for the field with given name, performing a deep search if specified
	 * @param fieldName
	 * @param pathElementValue
	 * @param deepSearch
	 * @return
	 */
	public Element getPathElement(String fieldName, String pathElementValue, boolean deepSearch) {
		log.debug("ArchiveXMLKeysParser.getPathElement(): fieldName: " + fieldName );
		log.debug("ArchiveXMLKeysParser.getPathElement(): pathElementValue: " + pathElementValue );
		log.debug("ArchiveXMLKeysParser.getPathElement(): deepSearch: " + deepSearch );
		Element field = getField(fieldName);
		if(field != null) {
			// With deepSearch the path becomes "./paths//pathelem", which matches at any depth.
			// Without it, only direct children of paths are matched.
			return (Element)field.selectSingleNode("./paths/" + (deepSearch ? "/" : "") + "pathelem[@value=\"" + pathElementValue + "\"]");
		} else {
			log.warn("ArchiveXMLKeysParser.getPathElement(): fieldName \"" + fieldName + "\" not found!");
		}
		return null;
	}
	
	/**
	 * Get the path of the given value using the specified root element  
	 * @param root
	 * @param pathElementValue
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	public Element getPathElement(Element root, String pathElementValue, boolean isPartialValue) {
		log.debug("ArchiveXMLKeysParser.getPathElement(): root: " + root);
		log.debug("ArchiveXMLKeysParser.getPathElement(): pathElementValue: " + pathElementValue );
		log.debug("ArchiveXMLKeysParser.getPathElement(): isPartialValue: " + isPartialValue );
		String xpath = "./pathelem[";
		if(isPartialValue) {
			// A partial value matches the first direct child whose value contains the given text.
			// For example, "ab" matches "xaby".
			xpath += "contains(@value,'" + pathElementValue + "')]";
		} else {
			xpath += "@value=\"" + pathElementValue + "\"]";
		}
		return (Element)root.selectSingleNode(xpath);
	}
	
	/**
	 * Get the full path elements of the given value using the specified root element  
	 * @param root
	 * @param pathElementValue
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	public List getPathElements(Element root, String pathElementValue, boolean isPartialValue) {
		log.debug("ArchiveXMLKeysParser.getPathElements(): root: " + root);
		log.debug("ArchiveXMLKeysParser.getPathElements(): pathElementValue: " + pathElementValue );
		log.debug("ArchiveXMLKeysParser.getPathElements(): isPartialValue: " + isPartialValue );
		String xpath = "./pathelem[";
		if(isPartialValue) {
			xpath += "contains(@value,'" + pathElementValue + "')]";
		} else {
			xpath += "@value=\"" + pathElementValue + "\"]";
		}
		// This returns every matching direct child of root, not only the first. The list is empty
		// when nothing matches.
		return root.selectNodes(xpath);
	}
	
	/**
	 * Get the name of the archive to which this instance refers
	 * @return
	 */
	public String getArchiveName() {
		return archiveName;
	}
	
	
	/**
	 * Translate a base index mode string to the corresponding description
	 * @param String representing one of the base index mode flags ({@link #baseIdxModes}) 
	 * @return
	 * @throws NumberFormatException if idxMode could not be converted to a valid index mode flag 
	 */
	public String getBaseIdxModeDescription(String idxModeStr) throws NumberFormatException {
		// An empty string gives null, and a null string throws a NullPointerException.
		if(idxModeStr.length() > 0) {
			int radix = 10;
			// The "0x" prefix is case-insensitive and switches to hex. For example, "0x10" gives
			// 16, which is "multi".
			if(idxModeStr.toLowerCase().startsWith("0x")) {
				radix = 16;
				idxModeStr = idxModeStr.substring(2);
			}
			// The value is parsed as a long and then cut to an int, so values up to 0xFFFFFFFF are
			// accepted. For example, "0x80000000" gives 2147483648L, which becomes
			// Integer.MIN_VALUE and so "conf_not_declared".
			Long idxMode = new Long(Long.parseLong(idxModeStr, radix));
			return getBaseIdxModeDescription(idxMode.intValue());
		} else {
			return null;
		}		
	}

	/**
	 * Translate a base index mode to the corresponding description
	 * @param idxMode flag representing the base index mode ({@link #baseIdxModes}) 
	 * @return
	 */
	public String getBaseIdxModeDescription(int idxMode){
		// Only exact single-flag values match. A compound value like 3 gives "Unknown index mode";
		// use getComposedIdxModeDescription for those.
		String descr = "Unknown index mode";
		for(int j = 0 ; j < baseIdxModes.length ; j++) {
			if(idxMode == baseIdxModes[j]) {
				descr = baseIdxModesDescr[j];
				break;
			}
		}
		return descr;
	}
	
	/**
	 * Translate a compound (and base) index mode string to the related base description
	 * @param idxModeStr string representing a subset of the index mode flags ({@link #baseIdxModes}) 
	 * @return space separated string representing the matching base index modes ({@link #baseIdxModesDescr})
	 * @throws NumberFormatException if idxMode could not be converted to a valid index mode flag 
	 */
	public String getComposedIdxModeDescription(String idxModeStr) throws NumberFormatException {
		if(idxModeStr.length() > 0) {
			int radix = 10;
			if(idxModeStr.toLowerCase().startsWith("0x")) {
				radix = 16;
				idxModeStr = idxModeStr.substring(2);
			}
			Long idxModeLong = new Long(Long.parseLong(idxModeStr, radix));
			int idxMode = idxModeLong.intValue();
			String descr = "";
			for(int j = 0 ; j < baseIdxModes.length ; j++) {
				// Each flag whose bit is set adds its description, in array order. For example,
				// "0x11" is 17 = 1|16 and gives "alfa multi". Zero gives an empty string, and bits
				// that are not listed are ignored.
				if((idxMode & baseIdxModes[j]) == baseIdxModes[j]) {
					descr += baseIdxModesDescr[j] + " ";
				}
			}
			return descr.trim();
		} else {
			return null;
		}		
		
	}
}
