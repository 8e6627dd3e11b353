/*
 * Contract for saving an edited document, writing its attributes, and running the edit with or
 * without saving.
 */
package it.quarozo.apps.generic.ext;

import it.quarozo.application.IResponse;

import java.io.IOException;
import java.io.Writer;

public interface IDocedit 
{
	public void salva(boolean showPage) throws Exception;
	public void doceditSendAttributes(Writer w) throws IOException;
	public IResponse doceditExec(boolean toSave) throws Exception;
}
