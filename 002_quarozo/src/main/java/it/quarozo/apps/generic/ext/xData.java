/*
 * Mutable holder that wraps one arbitrary object in a public field, set by the constructor.
 */
package it.quarozo.apps.generic.ext;

public class xData {
	public Object data = null;
	public xData( Object o ) {
		data = o;
	}
}
