/*
 * Accepts the IDecorated target that later calls are forwarded to.
 */
package it.quarozo.apps.generic.ext;

public interface IDecorator {
	public void decorate(IDecorated o);
}
