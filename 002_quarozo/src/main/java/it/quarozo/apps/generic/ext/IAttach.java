/*
 * Contract for fetching attachment data by id, mapping an id to a MIME string, sanitising file
 * names, and sending and executing attachments.
 */
package it.quarozo.apps.generic.ext;

import it.quarozo.application.IResponse;
import it.quarozo.broker.BinData;

public interface IAttach 
{
	public BinData getAttachData(String theId) throws Exception;
	public String toValidFileName(String name);
	public void attachSend() throws Exception;
	public IResponse attachExec() throws Exception;
	public String attachId2Mime(String theId);
}
