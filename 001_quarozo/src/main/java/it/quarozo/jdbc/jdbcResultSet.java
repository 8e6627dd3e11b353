package it.quarozo.jdbc;

import it.quarozo.db.Doc;
import it.quarozo.db.DocField;
import it.quarozo.db.QueryResult;
import it.quarozo.db.Table;

import java.sql.SQLException;
import java.sql.Types;

/**
 * Result of a query. The statement's text is not SQL: it is an eXtraWay query, run with
 * Broker.find (no sort, mode 0) on the connection's archive, and each document found is a row,
 * in selection order. The columns are the fields of the archive's table TABELLA, in table order
 * (e.g. UD and XML), all VARCHAR, preceded by NUMDOC (INTEGER), the physical document number.
 * A field's value is its content, except XML, which is the document's XML without the record
 * wrapper (Doc.XML()); a field the document's table lacks is null. Documents are read with
 * Broker.getDoc when next() reaches them.
 * <p>
 * The selection is kept by the connection as its current set: the constructor without a query
 * (used by jdbcStatement.getResultSet) reads that set again from the start, or gives no rows
 * when no query was run yet.
 */
public class jdbcResultSet extends jdbcResultSetBase
{
	/** name of the table whose fields are the columns */
	final static String tableName = "TABELLA";
	/** name of the physical document number column */
	final static String numDocColumn = "NUMDOC";
	private QueryResult qr;

	jdbcResultSet(jdbcConnection connection, String sql) throws SQLException
	{
		super(connection);
		// The set is stored on the connection before initialize, so a later getResultSet reads
		// this query again. If find throws, the previous set stays.
		connection.currentSet = connection.broker.find(connection.connId, connection.db, sql, "", 0, 0, 0);
		initialize(connection.currentSet);
	}

	jdbcResultSet(jdbcConnection connection) throws SQLException
	{
		super(connection);
		// currentSet is null before any query: qr stays null and next() returns false at once.
		initialize(connection.currentSet);
	}

	private void initialize(QueryResult qr) throws SQLException
	{
		this.qr = qr;
		// Position 0 of a table is its name slot, so it takes the document number here.
		Table table = conn.broker.getDb(conn.connId, conn.db).tables(tableName);
		columns = new String[table.elements];
		types = new int[table.elements];
		columns[0] = numDocColumn;
		types[0] = Types.INTEGER;
		for (int i = 1; i < table.elements; i++) {
			columns[i] = table.fields(i).name;
			types[i] = Types.VARCHAR;
		}
	}

	/**
	 * Reads the next document of the selection into rows before moving on.
	 */
	public boolean next() throws SQLException
	{
		// Loads one document only when the cursor is on the last loaded row. With two rows read
		// (row 1), the next call reads selection position 2.
		if (qr != null && row + 1 == rows.size() && rows.size() < qr.elements) {
			Doc doc = conn.broker.getDoc(conn.connId, conn.db, qr, rows.size(), 0);
			Object[] values = new Object[columns.length];
			values[0] = doc.numDoc;
			for (int i = 1; i < columns.length; i++) {
				DocField field = doc.fields(columns[i]);
				values[i] = field == null ? null : columns[i].equals("XML") ? doc.XML() : field.getContent();
			}
			rows.add(values);
		}
		return super.next();
	}
}
