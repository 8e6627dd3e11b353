/*
 * Stand-in for com.tredi.extraway.ir (proprietary, not available): a relation rule of the
 * archive's thesaurus.
 */
package com.tredi.extraway.ir;

/**
 * A thesaurus relation rule, read from the comma-separated text "type,number,name,inverseName"
 * (THTools builds it as "1," + the dval of the server's relation table, e.g. "1,1,BT,NT").
 * Missing fields are empty.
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
	}

	/**
	 * @return the rule type, the first field ("-1" for a rule that does not link a term to others)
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
