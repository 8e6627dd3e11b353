/*
 * Supplies an Object array of constructor arguments, possibly failing with IOException.
 */
package it.quarozo.apps.generic.ext;

import java.io.IOException;

public interface IXdocwaydoc_query
{
	public Object[] trasferimentoMassivoConstructorArgs() throws IOException;
}
