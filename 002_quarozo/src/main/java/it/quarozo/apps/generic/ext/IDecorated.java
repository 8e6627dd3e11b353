/*
 * A decorator that can also be told which decorator wraps it.
 */
package it.quarozo.apps.generic.ext;

public interface IDecorated 
extends IDecorator
{
	public void setDecorator(IDecorator o);
}
