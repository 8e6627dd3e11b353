/*
 * Stand-in for the eXtraWay server (proprietary, not available): tests of the query engine over a
 * small in-memory archive.
 */
package xway.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

public class QueryEngineTest
{
	private static final String[] XML = {
		"<struttura_interna cod_uff='SI01'><nome>Ufficio protocollo generale</nome></struttura_interna>",
		"<struttura_interna cod_uff='SI02'><nome>Ufficio del personale</nome></struttura_interna>",
		"<fascicolo numero='2007-AOO-03.01.0010' stato='aperto'><oggetto>Gara mense</oggetto><rif_interni>"
			+ "<rif diritto='RPA' cod_uff='SI01' cod_persona='P1'/><rif diritto='CC' cod_uff='SI02'/></rif_interni></fascicolo>",
		"<fascicolo numero='2007-AOO-03.01.0002' stato='chiuso'><rif_interni>"
			+ "<rif diritto='RPA' cod_uff='SI02' cod_persona='P2'/><rif diritto='CC' cod_uff='SI01'/></rif_interni></fascicolo>",
		"<doc xmlns:xw='http://www.3di.it/ns/xw-200303121136' nrecord='0001' data_prot='20071019'>"
			+ "<files><xw:file name='1.pdf'/></files><raccomandata num_prot=''/></doc>",
		"<doc nrecord='0002' data_prot='20080105'><impronta valore='abc'/><files><xw:file name='2.pdf'/></files></doc>",
	};

	private final Map<String, KeyDef> aliases = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	private final Corpus corpus = new Corpus()
	{
		public SortedSet<Integer> docNumbers()
		{
			SortedSet<Integer> s = new TreeSet<>();
			for (int i = 1; i <= XML.length; i++)
				s.add(i);
			return s;
		}

		public Document document(int n)
		{
			try
			{
				return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(XML[n - 1].getBytes("UTF-8")));
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		}

		public KeyDef alias(String a)
		{
			return aliases.get(a);
		}

		public List<KeyDef> keyDefs()
		{
			return new ArrayList<>(aliases.values());
		}

		public Set<String> stopWords()
		{
			return new TreeSet<>(Arrays.asList("del", "il"));
		}

		public int[] selection(String id)
		{
			return id.equals("S1") ? new int[] { 1, 3, 9 } : null;
		}
	};

	public QueryEngineTest()
	{
		key("/struttura_interna/nome", "STRUINT_NOME", KeyDef.ALFA | KeyDef.MULTI);
		key("/struttura_interna/@cod_uff", "STRUINT_CODUFF", KeyDef.MONO);
		key("/fascicolo/@numero", "FASC_NUMERO", KeyDef.MONO);
		key("/fascicolo/rif_interni/rif/@cod_uff", "FASC_RIFINTERNIRIFCODUFF", KeyDef.MONO);
		key("/fascicolo/rif_interni/rif/@diritto", "FASC_RIFINTERNIRIFDIRITTO", KeyDef.MONO);
		key("/fascicolo/rif_interni/rif/@diritto|@cod_persona|@cod_fasc", "FASC_RIFDIRITTOCODPERSONACODFASC", KeyDef.MONO);
		key("/doc/@data_prot", "DOC_DATAPROT", KeyDef.DATE);
	}

	private void key(String path, String alias, int mode)
	{
		aliases.put(alias, new KeyDef(path, Arrays.asList(alias), mode, aliases.size()));
	}

	private void check(String query, int... expected) throws XwException
	{
		assertArrayEquals(query, expected, QueryEngine.find(corpus, query));
	}

	@Test
	public void aliasWordPhraseWholeValue() throws XwException
	{
		check("[struint_nome]=protocollo", 1);
		check("[STRUINT_NOME]=generale ufficio", 1);
		check("[struint_nome]=\"ufficio generale\"");
		check("[struint_nome]=\"protocollo generale\"", 1);
		check("[struint_nome]=\" Ufficio protocollo generale\"", 1);
		check("[struint_nome]=\" Ufficio protocollo\"");
		check("[struint_coduff,fasc_rifinternirifcoduff]=\"SI01\"", 1, 3, 4);
		check("[fasc_rifdirittocodpersonacodfasc]=RPA|P2|", 4);
		assertEquals(Arrays.asList("ufficio", "protocollo", "generale", " Ufficio protocollo generale"),
			QueryEngine.keys(corpus.document(1), aliases.get("STRUINT_NOME")));
		assertEquals(Arrays.asList("20071019"), QueryEngine.keys(corpus.document(5), aliases.get("DOC_DATAPROT")));
	}

	@Test
	public void xmlPathAndUnitType() throws XwException
	{
		check("[xml,/fascicolo/@stato]=\"chiuso\"", 4);
		check("[/fascicolo/oggetto]=mense", 3);
		check("(not([xml,/*/impronta/@valore]=*)) and ([xml,/*/xw:file/@name]=*)", 5);
		check("[UD,/xw/@UdType]=struttura_interna OR fascicolo", 1, 2, 3, 4);
		check("[?SEL]=\"S1\" AND [UD,/xw/@UdType]=fascicolo", 3);
	}

	@Test
	public void operators() throws XwException
	{
		check("([fasc_rifinternirifcoduff]=SI01) ADJ ([fasc_rifinternirifdiritto]=RPA)", 3);
		check("(([fasc_rifinternirifcoduff]={SI01,SI09}) adj ([fasc_rifinternirifdiritto]=RPA)) AND ([xml,/fascicolo/@stato]=aperto)", 3);
		check("[fasc_rifinternirifcoduff]=SI01 AND NOT([xml,/fascicolo/@stato]=\"aperto\")", 4);
		check("([UD,/xw/@UdType]=doc)AND ([xml,/doc/@nrecord]=\"0002\") or [struint_coduff]=SI02", 2, 6);
		check("NOT([UD,/xw/@UdType]=fascicolo OR [UD,/xw/@UdType]=doc)", 1, 2);
	}

	@Test
	public void wildcardsRangesLists() throws XwException
	{
		check("[fasc_numero]=2007-AOO-03.01.*", 3, 4);
		check("[fasc_numero]=\"2007-AOO-03.01.000?\"", 4);
		check("[struint_nome]=protoc*", 1);
		check("[doc_dataprot]={|20071231}", 5);
		check("[doc_dataprot]={20080101|}", 6);
		check("[doc_dataprot]={20070101|20091231}", 5, 6);
		check("[struint_coduff]={SI02,\"SI01\"}", 1, 2);
		check("[xml,/doc/raccomandata/@num_prot]=\"\" AND [UD,/xw/@UdType]=doc", 5, 6);
	}

	@Test
	public void sort()
	{
		assertArrayEquals(new int[] { 4, 3 }, QueryEngine.sort(corpus, new int[] { 3, 4 }, "XML(xpart:/fascicolo/@numero)"));
		assertArrayEquals(new int[] { 2, 1 }, QueryEngine.sort(corpus, new int[] { 1, 2 }, "xml(xpart:/struttura_interna/nome)"));
		assertArrayEquals(new int[] { 1, 2 }, QueryEngine.sort(corpus, new int[] { 2, 1 }, "xml(xpart:/x/y),xml(xpart:/struttura_interna/@cod_uff)"));
		assertArrayEquals(new int[] { 1, 2, 5 }, QueryEngine.sort(corpus, new int[] { 5, 2, 1 }, ""));
	}

	@Test
	public void errors()
	{
		for (String q : new String[] { "[struint_nome]=", "([struint_nome]=x", "[nosuchalias]=x", "[struint_nome]=x AND", "[struint_nome]=\"x" })
			error(q, 800);
		error("[struint_nome]=ufficio del personale", 895);
		error("[struint_nome]={personale,\"il\"}", 895);
	}

	private void error(String q, int code)
	{
		try
		{
			QueryEngine.find(corpus, q);
			fail(q);
		}
		catch (XwException e)
		{
			assertEquals(q, code, e.code);
			assertEquals(q, code == 895, e.getMessage().indexOf("parola di Stoplist") > 0);
		}
	}
}
