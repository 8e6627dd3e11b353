/*
 * Underscore-prefixed twin of IDocedit; BaseDocedit casts its decorated target to this type.
 */
package it.quarozo.apps.generic.ext;

import it.quarozo.application.IResponse;

import java.io.IOException;
import java.io.Writer;

public interface IDoceditDecorator 
{
	public void _salva(boolean showPage) throws Exception;
	public void _doceditSendAttributes(Writer w) throws IOException;
	public IResponse _doceditExec(boolean toSave) throws Exception;
}
