/*
 * Stand-in for com.tredi.extraway.ir (proprietary, not available): a relation rule of the
 * archive's thesaurus.
 */
package com.tredi.extraway.ir;

/**
 * A thesaurus relation rule, read from the comma-separated text
 * "type,number,name,inverseName[,type]" (THTools builds it as "1," + the dval of the server's
 * relation table, e.g. "1,2,BT,NT,-1"): a fifth field, when there is one, is the type instead of
 * the first. Missing fields are empty.
 */
public class ThesaurusRule {
	private String type;
	private String key;
	private String name;
	private String relation;

	public ThesaurusRule(String rule) {
		String[] f = (rule + ",,,,").split(",", -1);
		type = f[0].trim();
		key = f[1].trim();
		name = f[2].trim();
		relation = f[3].trim();
		if (f[4].trim().length() > 0)
			type = f[4].trim();
	}

	/**
	 * @return the rule type ("-1" for a rule that does not lead to narrower terms, such as BT: Showthes
	 *         deletes a term only when all its relations are of such rules)
	 */
	public String getRelationType() {
		return type;
	}

	/**
	 * @return the rule number, e.g. "1"
	 */
	public String getKey() {
		return key;
	}

	/**
	 * @return the rule name, e.g. "BT"
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the name of the inverse rule, e.g. "NT"
	 */
	public String getRelation() {
		return relation;
	}
}
