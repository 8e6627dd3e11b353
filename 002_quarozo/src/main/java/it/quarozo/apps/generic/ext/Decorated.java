/*
 * Starts as its own decorator until setDecorator replaces it.
 */
package it.quarozo.apps.generic.ext;

public class Decorated 
extends Decorator 
implements IDecorated 
{
	public IDecorator decorator = null;
	
	public Decorated()
	{
		this.decorator = this;
	}
	
	
	public void setDecorator(IDecorator o) 
	{
		this.decorator = o;
	}
	
}
