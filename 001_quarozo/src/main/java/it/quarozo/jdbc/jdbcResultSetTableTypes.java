package it.quarozo.jdbc;

import java.sql.SQLException;
import java.sql.Types;

/**
 * Result of DatabaseMetaData.getTableTypes: the single column TABLE_TYPE (VARCHAR) and the single
 * row "TABLE", the type of every table of an archive in jdbcResultSetTables.
 */
public class jdbcResultSetTableTypes extends jdbcResultSetBase
{
	/** type of the archive's tables */
	final static String tableType = "TABLE";

	jdbcResultSetTableTypes(jdbcConnection connection) throws SQLException
	{
		super(connection);
		columns = new String[] { "TABLE_TYPE" };
		types = new int[] { Types.VARCHAR };
		// The only row. jdbcResultSetTables checks requested types against this same constant, so
		// changing it changes both results.
		rows.add(new Object[] { tableType });
	}
}
