/*
 * Stand-in for it.tredi.SAPWSClient (proprietary, not available): the business partners found by
 * a reading.
 */
package it.tredi.SAPWSClient;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The partners found, kept in the HttpSession between the pages of a lookup.
 */
public class ReadingResult implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final AtomicLong counter = new AtomicLong();

	private List partners;
	private String objectUniqueId;

	ReadingResult(List partners) {
		this.partners = partners;
		this.objectUniqueId = System.currentTimeMillis() + "-" + counter.incrementAndGet();
	}

	public int elements() {
		return partners.size();
	}

	/**
	 * @return an id telling this result from any other of the running application
	 */
	public String getObjectUniqueId() {
		return objectUniqueId;
	}

	/**
	 * @param index 0-based
	 */
	public BusinessPartner getBusinessPartner(int index) {
		return (BusinessPartner)partners.get(index);
	}
}
