package it.quarozo.db;

import it.quarozo.util.RawData;

import java.util.Hashtable;

/**
 * One record type (table) of a database, with its Fields. The field descriptors are consecutive
 * in the database header, Db.FIELDDATA_Size bytes each. Field 0 is the table's own slot; the real
 * fields are 1..elements-1.
 */
public class Table {
	public final String name;
	public final int elements;
	public final int pos;
	private final Field[] fieldByPos;
	private final Hashtable fieldByName;

	Table(String name, int elements, RawData dbHeader, int offset, int pos) {
		this.name = name;
		this.elements = elements;
		this.pos = pos;
		fieldByPos = new Field[elements];
		fieldByName = new Hashtable(elements);
		for (int index = 0; index < elements; index++) {
			// Field index sits at offset + index * FIELDDATA_Size: field 2 is at offset + 2 *
			// FIELDDATA_Size.
			fieldByPos[index] = new Field(dbHeader, offset + index * Db.FIELDDATA_Size, index);
			// Names are upper-cased here and in the lookup, making it case-insensitive. Of two
			// fields with the same name, the map keeps the later one.
			fieldByName.put(fieldByPos[index].name.toUpperCase(), fieldByPos[index]);
		}
	}

	/**
	 * The field at position i, null when out of range.
	 */
	public Field fields(int i) {
		return (i >= 0 && i < elements) ? fieldByPos[i] : null;
	}

	/**
	 * The field with this name (case-insensitive), null when not found.
	 */
	public Field fields(String name) {
		// name must not be null.
		return (Field) fieldByName.get(name.toUpperCase());
	}
}
