/*
 * Underscore-prefixed twin of the single IXdocwaydoc_query method; unlike the other decorators
 * here, it extends nothing.
 */
package it.quarozo.apps.generic.ext;

import java.io.IOException;

public interface IXdocwaydoc_queryDecorator {
	public Object[] _trasferimentoMassivoConstructorArgs() throws IOException;
}
