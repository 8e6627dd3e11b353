package it.quarozo.broker;

/**
 * Objects of this class are used as parameters for hierarchy browse requests (hierList).
 *
 * The object collects the following information
 * <ul>
 * <li>status</li>      the open nodes: status[0] is the count n, status[1..n] their document
 *                      numbers (0 is ignored); the reply gives the new status
 * <li>docToggle</li>   document whose node is opened or closed before browsing (0 none)
 * <li>selId</li>       selection restricting the browse (null or "" none)
 * <li>startTitle</li>  title of the first node, set by the browse only if not null
 * </ul>
 * The string form of the status is decimal "n,s1,...,sn"; "0" (the request default), "" and null
 * mean no status.
 */
public class BrowseExtras {
	int[] status = null;
	int[] tables = null;
	String selId = null;
	int docToggle;
	int mode = 0;
	public String startTitle = null;

	public BrowseExtras(String hierStatus, int docToggle) {
		this(hierStatus, docToggle, null);
	}

	public BrowseExtras(String hierStatus, int docToggle, String selId) {
		this.docToggle = docToggle;
		this.selId = selId;
		// null and "" leave status null, which readStatus writes back as "0".
		if (hierStatus != null && hierStatus.length() > 0) {
			String[] items = hierStatus.split(",");
			status = new int[items.length];
			for (int index = 0; index < items.length; index++)
				status[index] = Integer.parseInt(items[index].trim());
		}
	}

	/**
	 * The status in the string form the constructor reads, e.g. "2,15,40".
	 */
	public String readStatus() {
		// A count of 0 reads like no status at all.
		if (status == null || status[0] == 0)
			return "0";
		StringBuffer result = new StringBuffer();
		// Writes status[0] + 1 items, so status[0] must be at most status.length - 1. Items past
		// the count are dropped: {1,15,40} gives "1,15".
		for (int index = 0; index <= status[0]; index++) {
			if (index != 0)
				result.append(',');
			result.append(status[index]);
		}
		return result.toString();
	}
}
