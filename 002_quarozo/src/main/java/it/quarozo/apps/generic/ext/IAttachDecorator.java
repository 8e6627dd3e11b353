/*
 * Underscore-prefixed twin of IAttach; BaseAttach casts its decorated target to this type before
 * each call.
 */
package it.quarozo.apps.generic.ext;

import it.quarozo.application.IResponse;
import it.quarozo.broker.BinData;

public interface IAttachDecorator 
{
	public BinData _getAttachData(String theId) throws Exception;
	public String _toValidFileName(String name);
	public void _attachSend() throws Exception;
	public IResponse _attachExec() throws Exception;
	public String _attachId2Mime(String theId);
}
