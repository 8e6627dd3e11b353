/*
 * Stand-in for the eXtraWay server (proprietary, not available): what the query engine reads of an
 * archive. Implemented by the server's archive class.
 */
package xway.server;

import java.util.List;
import java.util.Set;
import java.util.SortedSet;

public interface Corpus
{
	/** the live physical document numbers, ascending */
	SortedSet<Integer> docNumbers();

	/** the document (its root element is the unit type), or null when there is none */
	org.w3c.dom.Document document(int physDoc);

	/** the key definition of an alias (case-insensitive), or null */
	KeyDef alias(String alias);

	/** all key definitions of the archive */
	List<KeyDef> keyDefs();

	/** stop words, lower case */
	Set<String> stopWords();

	/** the documents of a selection (for [?SEL]), or null if the id is unknown */
	int[] selection(String selId);
}
