/*
 * Holds the single decorated target that forwarding subclasses cast and call; decorate replaces
 * it, null included.
 */
package it.quarozo.apps.generic.ext;

import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

public class Decorator 
implements IDecorator 
{
	protected final static Log log = LogFactory.getLogger(Decorator.class);
	protected IDecorated decorated = null;
	
	public void decorate(IDecorated o) 
	{
		this.decorated = o;
	}
	
}
