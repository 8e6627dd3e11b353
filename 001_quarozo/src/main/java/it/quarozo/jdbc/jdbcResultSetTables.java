package it.quarozo.jdbc;

import it.quarozo.db.Db;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Result of DatabaseMetaData.getTables: one row for each table (record type) of the connection's
 * archive, read from its Db header, in header order. The columns are the ten of the JDBC
 * specification, all VARCHAR; only TABLE_NAME (the table name) and TABLE_TYPE ("TABLE", the only
 * type, see jdbcResultSetTableTypes) are filled, the others are null. The name pattern is matched
 * ignoring case, with % and _ as in SQL LIKE (no escape); null patterns or types match all.
 */
public class jdbcResultSetTables extends jdbcResultSetBase
{
	jdbcResultSetTables(jdbcConnection connection, String tableNamePattern, String[] tableTypes) throws SQLException
	{
		super(connection);
		columns = new String[] { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS", "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "SELF_REFERENCING_COL_NAME", "REF_GENERATION" };
		types = new int[columns.length];
		Arrays.fill(types, Types.VARCHAR);
		// A non-null types list without "TABLE" (case-sensitive, an empty array included) gives no
		// rows, with the columns still set.
		if (tableTypes != null && !Arrays.asList(tableTypes).contains(jdbcResultSetTableTypes.tableType)) return;
		Pattern pattern = null;
		if (tableNamePattern != null) {
			StringBuilder regex = new StringBuilder();
			for (char c : tableNamePattern.toCharArray())
				regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
			pattern = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
		}
		Db db = conn.broker.getDb(conn.connId, conn.db);
		for (int i = 0; i < db.elements; i++) {
			String name = db.tables(i).name;
			// matches() needs the whole name to match, as LIKE does, not just a part of it.
			if (pattern == null || pattern.matcher(name).matches())
				rows.add(new Object[] { null, null, name, jdbcResultSetTableTypes.tableType, null, null, null, null, null, null });
		}
	}
}
