package it.quarozo.apps.generic.misc;

import org.dom4j.Element;

//Contiene i dati su un XwFile e il suo XFileThumb (che puo appartenere o no al contesto di origine)
//inoltre contiene il tipo di operazione che va fatto (aggiunta, rimozione, nessuna operazione)
//in base a questa info verra aggiunto o rimosso dal documento che si sta costruendo l'xml dell'xwfile assieme al relativo xfilethumb
//se infine questo e' da rimuovere assieme all'xwfile e se non e' nell'xml di origine puo essere completamente ignorato
public class XwFileChange
{
	protected int position;
	protected Element xwfileNode;
	protected Element xfilethumbNode;
	protected int status;
	
	/**
	 * These codes are public and non-final, so they can be reassigned at runtime and the
	 * constructor check follows the new values.
	 */
	public static int S_UNKNOWN = -1;
	public static int S_NOCHANGE = 0;
	public static int S_CHANGE = 1;
	public static int S_DELETE = 2;
	
	public XwFileChange(int theposition, int thestatus, Element thexwfileNode, Element thexfilethumbNode)
	{
		position = theposition;
		xwfileNode = thexwfileNode;
		xfilethumbNode = thexfilethumbNode;
		
		// Any status other than S_NOCHANGE, S_CHANGE or S_DELETE is stored as S_UNKNOWN, so
		// callers never see an out-of-range code.
		if (thestatus != S_NOCHANGE && thestatus != S_CHANGE && thestatus != S_DELETE)
			thestatus = S_UNKNOWN;
		status = thestatus;
	}
	
	/**
	 * Only the thumb node can be replaced after construction; position, status and the xwfile node
	 * stay fixed.
	 */
	public void setthumbElement(Element thexfilethumbNode)
	{
		xfilethumbNode = thexfilethumbNode;
	}
	
	public int getPosition()
	{
		return position;
	}

	public int getStatus()
	{
		return status;
	}
	
	public Element getxwfileNode()
	{
		return xwfileNode;
	}
	
	public Element getxfilethumbNode()
	{
		return xfilethumbNode;
	}
}
