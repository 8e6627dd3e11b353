package it.quarozo.jdbc;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Result of DatabaseMetaData.getTypeInfo: the eighteen columns of the JDBC specification and one
 * row for each type jdbcResultSet returns, INTEGER (the document number) and VARCHAR (the field
 * contents). Neither is searchable through SQL (typePredNone), since queries are eXtraWay
 * queries.
 */
public class jdbcResultSetTypeInfo extends jdbcResultSetBase
{
	jdbcResultSetTypeInfo(jdbcConnection connection) throws SQLException
	{
		super(connection);
		columns = new String[] { "TYPE_NAME", "DATA_TYPE", "PRECISION", "LITERAL_PREFIX", "LITERAL_SUFFIX", "CREATE_PARAMS", "NULLABLE", "CASE_SENSITIVE", "SEARCHABLE",
			"UNSIGNED_ATTRIBUTE", "FIXED_PREC_SCALE", "AUTO_INCREMENT", "LOCAL_TYPE_NAME", "MINIMUM_SCALE", "MAXIMUM_SCALE", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "NUM_PREC_RADIX" };
		types = new int[] { Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.SMALLINT, Types.BOOLEAN, Types.SMALLINT,
			Types.BOOLEAN, Types.BOOLEAN, Types.BOOLEAN, Types.VARCHAR, Types.SMALLINT, Types.SMALLINT, Types.INTEGER, Types.INTEGER, Types.INTEGER };
		// Values follow the columns array in order. SMALLINT columns get shorts to match their
		// declared types; INTEGER has precision 10 and NUM_PREC_RADIX 10.
		rows.add(new Object[] { "INTEGER", Types.INTEGER, 10, null, null, null, (short) DatabaseMetaData.typeNoNulls, false, (short) DatabaseMetaData.typePredNone,
			false, true, false, "INTEGER", (short) 0, (short) 0, null, null, 10 });
		// VARCHAR has no declared length limit, hence precision Integer.MAX_VALUE; its literals
		// are quoted with single quotes.
		rows.add(new Object[] { "VARCHAR", Types.VARCHAR, Integer.MAX_VALUE, "'", "'", null, (short) DatabaseMetaData.typeNullable, true, (short) DatabaseMetaData.typePredNone,
			false, false, false, "VARCHAR", (short) 0, (short) 0, null, null, null });
	}
}
