/*
 * Answers JDBC metadata queries for the driver's jdbcConnection. Most methods throw the exception
 * object that jdbcTrace.printStackTrace() returns, so callers get an SQLException or an unchecked
 * throwable instead of a value. A smaller group passes a fixed answer (a boolean, 0, an empty
 * string or a double quote) to an overload of jdbcTrace.printStackTrace and returns what comes
 * back. getTables, getTableTypes and getTypeInfo build a dedicated result set over the stored
 * connection and pass it through the same call. The driver version pair and every method from
 * isWrapperFor on return false, null or a number directly, without jdbcTrace. The only state is
 * the connection given to the constructor.
 */
package it.quarozo.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

/**
 * Database Metadata
 * 
 */
public class jdbcDatabaseMetaData implements DatabaseMetaData {
    /**
     * Starting point of this class's error-number range; the constant below is derived from it.
     */
    private static final int jdbcDatabaseMetaData_BASEERROR = 250;

    /**
     * Equal to the base itself, an offset of zero, so changing the base moves this number with it.
     */
    private static final int jdbcDatabaseMetaData_NOTIMPLEMENTED = jdbcDatabaseMetaData_BASEERROR;

    /**
     * Handed to each catalog result set that getTables, getTableTypes and getTypeInfo build; the
     * constructor is the only place in this class that assigns it.
     */
    private jdbcConnection connection;

    /**
     * Package-private, so only code in it.quarozo.jdbc can create the metadata object;
     * theConnection is stored as given, with no null check, so a null would reach the result set
     * constructors later.
     */
    jdbcDatabaseMetaData(jdbcConnection theConnection) {
        connection = theConnection;
    }
    
    @Override
    public boolean allProceduresAreCallable() throws SQLException {
        // Throws whatever jdbcTrace.printStackTrace() builds instead of answering. Because the
        // method declares only SQLException, that object must be an SQLException or an unchecked
        // throwable. Every other method written this way behaves the same.
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean allTablesAreSelectable() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean deletesAreDetected(int type) throws SQLException {
        // The type argument is never read; any result set type, valid or not, gets the same
        // exception.
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
        // None of the five arguments is read, so no argument checking happens before the
        // exception.
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public ResultSet getCatalogs() throws SQLException {
        // Catalogs cannot be listed, so a caller that browses catalogs before tables must handle
        // the exception here.
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public String getCatalogSeparator() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public String getCatalogTerm() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        // Column metadata is not available; all four patterns are ignored and the call always
        // throws.
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public Connection getConnection() throws SQLException {
        // Throws instead of returning a connection, so the metadata object gives callers no route
        // back to its jdbcConnection.
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public ResultSet getCrossReference(String primaryCatalog, String primarySchema, String primaryTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public String getDatabaseProductName() throws SQLException {
        // Product name, product version and the database major and minor versions all throw, so
        // this class gives callers no way to identify the server.
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public String getDatabaseProductVersion() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public int getDefaultTransactionIsolation() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    /**
     * Returned directly, not through jdbcTrace, and with no throws clause; together with
     * getDriverMinorVersion this reports driver version 1.0.
     */
    @Override
    public int getDriverMajorVersion() {
        return 1;
    }
    
    @Override
    public int getDriverMinorVersion() {
        // Paired with the major version above; getDriverVersion and getDriverName throw, so this
        // number pair is the only driver identity available.
        return 0;
    }
    
    @Override
    public String getDriverName() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public String getDriverVersion() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public String getExtraNameCharacters() {
        // The empty string goes through jdbcTrace.printStackTrace and the result is cast to
        // String. Under JDBC an empty answer means no characters beyond letters, digits and
        // underscore may appear in unquoted names. There is no throws clause, so that overload
        // cannot throw a checked exception here.
        return (String) jdbcTrace.printStackTrace("");
    }
    
    @Override
    public String getIdentifierQuoteString() throws SQLException {
        // A double quote is the value handed to jdbcTrace; because of the String cast, a result of
        // any other type would fail with ClassCastException on this line.
        return (String) jdbcTrace.printStackTrace("\"");
    }
    
    @Override
    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
        // Index info is not reported; the unique and approximate flags are never read.
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public int getMaxBinaryLiteralLength() throws SQLException {
        // Each getMax limit from here to getMaxUserNameLength throws, except getMaxStatements, so
        // callers get no size limit other than that one.
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public int getMaxCatalogNameLength() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public int getMaxCharLiteralLength() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public int getMaxColumnNameLength() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public int getMaxColumnsInGroupBy() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public int getMaxColumnsInIndex() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public int getMaxColumnsInOrderBy() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public int getMaxColumnsInSelect() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public int getMaxColumnsInTable() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public int getMaxConnections() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public int getMaxCursorNameLength() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public int getMaxIndexLength() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public int getMaxProcedureNameLength() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public int getMaxRowSize() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public int getMaxSchemaNameLength() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public int getMaxStatementLength() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public int getMaxStatements() {
        // Zero goes to the int overload of jdbcTrace; under JDBC, 0 means no limit or an unknown
        // limit on open statements. No throws clause here.
        return jdbcTrace.printStackTrace(0);
    }
    
    @Override
    public int getMaxTableNameLength() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public int getMaxTablesInSelect() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public int getMaxUserNameLength() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public String getNumericFunctions() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        // Primary keys, imported and exported keys and cross references all throw, which agrees
        // with supportsIntegrityEnhancementFacility answering false further down.
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
        // Procedures and their columns are not listed. getFunctions and getFunctionColumns near
        // the end cover similar ground but return null instead of throwing.
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public String getProcedureTerm() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public ResultSet getSchemas() throws SQLException {
        // The no-argument form throws, while the two-argument getSchemas near the end returns
        // null, so callers must handle both outcomes.
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public String getSchemaTerm() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public String getSearchStringEscape() throws SQLException {
        // No search escape is published, so callers cannot escape underscore or percent in the
        // pattern arguments of getTables.
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public String getSQLKeywords() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public String getStringFunctions() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public String getSystemFunctions() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
        
        // Builds a jdbcResultSetTables from the connection, the table-name pattern and the types
        // array. catalog and schemaPattern are never read, so catalog and schema filters have no
        // effect. The result set is constructed before jdbcTrace sees it, so a constructor failure
        // surfaces from here, and the returned object is cast back to ResultSet.
        return (ResultSet) jdbcTrace.printStackTrace(new jdbcResultSetTables(connection, tableNamePattern, types));
    }
    
    @Override
    public ResultSet getTableTypes() throws SQLException {
        // Same pattern with jdbcResultSetTableTypes: a new result set over the stored connection
        // on each call, with no arguments to filter by.
        return (ResultSet) jdbcTrace.printStackTrace(new jdbcResultSetTableTypes(connection));
    }
    
    @Override
    public String getTimeDateFunctions() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public ResultSet getTypeInfo() throws SQLException {
        // A new jdbcResultSetTypeInfo is built over the connection on every call; this class keeps
        // no copy between calls.
        return (ResultSet) jdbcTrace.printStackTrace(new jdbcResultSetTypeInfo(connection));
    }
    
    @Override
    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
        // User-defined types are not reported; the types array is never read.
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public String getURL() throws SQLException {
        // URL and user name both throw, so neither can be read back through the metadata.
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public String getUserName() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean insertsAreDetected(int type) throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean isCatalogAtStart() {
        // true, routed through jdbcTrace; under JDBC this says a catalog name comes first in a
        // fully qualified table name.
        return jdbcTrace.printStackTrace(true);
    }
    
    @Override
    public boolean isReadOnly() throws SQLException {
        // Reports the database as writable; the answer is fixed and does not consult the
        // connection.
        return jdbcTrace.printStackTrace(false);
    }
    
    @Override
    public boolean nullPlusNonNullIsNull() throws SQLException {
        // The null-sorting and null-concatenation questions all throw, so callers cannot learn
        // from this class how null values order or combine.
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean nullsAreSortedAtEnd() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean nullsAreSortedAtStart() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean nullsAreSortedHigh() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean nullsAreSortedLow() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean othersDeletesAreVisible(int type) throws SQLException {
        // Visibility of changes made by other transactions and by the result set itself is
        // unanswered; in each of these six methods the type argument is never read.
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean othersInsertsAreVisible(int type) throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean othersUpdatesAreVisible(int type) throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean ownDeletesAreVisible(int type) throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean ownInsertsAreVisible(int type) throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean ownUpdatesAreVisible(int type) throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean storesLowerCaseIdentifiers() {
        // Identifier case: the lower and mixed forms answer false while both upper-case forms
        // answer true, so unquoted and quoted names are both reported as stored in upper case.
        return jdbcTrace.printStackTrace(false);
    }
    
    @Override
    public boolean storesLowerCaseQuotedIdentifiers() {
        return jdbcTrace.printStackTrace(false);
    }
    
    @Override
    public boolean storesMixedCaseIdentifiers() {
        return jdbcTrace.printStackTrace(false);
    }
    
    @Override
    public boolean storesMixedCaseQuotedIdentifiers() {
        return jdbcTrace.printStackTrace(false);
    }
    
    @Override
    public boolean storesUpperCaseIdentifiers() {
        // One of the two true answers in this group; a caller comparing names against getTables
        // output would, by this answer, expect them in upper case.
        return jdbcTrace.printStackTrace(true);
    }
    
    @Override
    public boolean storesUpperCaseQuotedIdentifiers() {
        return jdbcTrace.printStackTrace(true);
    }
    
    @Override
    public boolean supportsAlterTableWithAddColumn() throws SQLException {
        // Adding and dropping columns by ALTER TABLE are both reported as unsupported, with the
        // fixed answer routed through jdbcTrace.
        return jdbcTrace.printStackTrace(false);
    }
    
    @Override
    public boolean supportsAlterTableWithDropColumn() throws SQLException {
        return jdbcTrace.printStackTrace(false);
    }
    
    @Override
    public boolean supportsANSI92EntryLevelSQL() throws SQLException {
        // None of the three ANSI-92 levels is answered; each call throws.
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean supportsANSI92FullSQL() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean supportsANSI92IntermediateSQL() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean supportsBatchUpdates() throws SQLException {
        // Batch support throws instead of answering false, so a caller probing it before using
        // batches sees an exception.
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean supportsCatalogsInDataManipulation() throws SQLException {
        // The five supportsCatalogsIn methods all answer false, as do the five matching
        // supportsSchemasIn methods, so statements are reported as taking neither catalog nor
        // schema qualifiers.
        return jdbcTrace.printStackTrace(false);
    }
    
    @Override
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
        return jdbcTrace.printStackTrace(false);
    }
    
    @Override
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
        return jdbcTrace.printStackTrace(false);
    }
    
    @Override
    public boolean supportsCatalogsInProcedureCalls() throws SQLException {
        return jdbcTrace.printStackTrace(false);
    }
    
    @Override
    public boolean supportsCatalogsInTableDefinitions() throws SQLException {
        return jdbcTrace.printStackTrace(false);
    }
    
    @Override
    public boolean supportsColumnAliasing() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean supportsConvert() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean supportsConvert(int fromType, int toType) throws SQLException {
        // Neither fromType nor toType is read; every conversion pair throws alike.
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean supportsCoreSQLGrammar() throws SQLException {
        // The only grammar level answered here, and it is true; the minimum and extended grammar
        // queries throw.
        return jdbcTrace.printStackTrace(true);
    }
    
    @Override
    public boolean supportsCorrelatedSubqueries() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
        // Transaction questions throw here, in supportsTransactions and in
        // supportsTransactionIsolationLevel, so nothing about transaction support can be learned
        // from this class.
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean supportsDifferentTableCorrelationNames() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean supportsExpressionsInOrderBy() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean supportsExtendedSQLGrammar() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean supportsFullOuterJoins() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean supportsGroupBy() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean supportsGroupByBeyondSelect() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean supportsGroupByUnrelated() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean supportsIntegrityEnhancementFacility() throws SQLException {
        return jdbcTrace.printStackTrace(false);
    }
    
    @Override
    public boolean supportsLikeEscapeClause() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean supportsLimitedOuterJoins() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean supportsMinimumSQLGrammar() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean supportsMixedCaseIdentifiers() throws SQLException {
        // These two throw, unlike storesMixedCaseIdentifiers and storesMixedCaseQuotedIdentifiers
        // above, which answer false through jdbcTrace.
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean supportsMultipleResultSets() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean supportsMultipleTransactions() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean supportsNonNullableColumns() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean supportsOrderByUnrelated() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean supportsOuterJoins() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean supportsPositionedDelete() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean supportsPositionedUpdate() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
        // Both arguments are ignored; no result set type or concurrency is confirmed or denied.
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean supportsResultSetType(int type) throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean supportsSchemasInDataManipulation() throws SQLException {
        // Schema qualification is reported unsupported in all five contexts, matching the catalog
        // answers above.
        return jdbcTrace.printStackTrace(false);
    }
    
    @Override
    public boolean supportsSchemasInIndexDefinitions() throws SQLException {
        return jdbcTrace.printStackTrace(false);
    }
    
    @Override
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
        return jdbcTrace.printStackTrace(false);
    }
    
    @Override
    public boolean supportsSchemasInProcedureCalls() throws SQLException {
        return jdbcTrace.printStackTrace(false);
    }
    
    @Override
    public boolean supportsSchemasInTableDefinitions() throws SQLException {
        return jdbcTrace.printStackTrace(false);
    }
    
    @Override
    public boolean supportsSelectForUpdate() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean supportsStoredProcedures() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean supportsSubqueriesInComparisons() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean supportsSubqueriesInExists() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean supportsSubqueriesInIns() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean supportsSubqueriesInQuantifieds() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean supportsTableCorrelationNames() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
        // The level argument is never read.
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean supportsTransactions() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean supportsUnion() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean supportsUnionAll() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean updatesAreDetected(int type) throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean usesLocalFilePerTable() throws SQLException {
        // Both local-file questions answer false through jdbcTrace.
        return jdbcTrace.printStackTrace(false);
    }
    
    @Override
    public boolean usesLocalFiles() throws SQLException {
        return jdbcTrace.printStackTrace(false);
    }
    
    @Override
    public boolean supportsSavepoints() throws SQLException {
        // Savepoints, named parameters, multiple open results and generated keys all answer false
        // through jdbcTrace.
        return jdbcTrace.printStackTrace(false);
    }
    
    @Override
    public boolean supportsNamedParameters() throws SQLException {
        return jdbcTrace.printStackTrace(false);
    }
    
    @Override
    public boolean supportsMultipleOpenResults() throws SQLException {
        return jdbcTrace.printStackTrace(false);
    }
    
    @Override
    public boolean supportsGetGeneratedKeys() throws SQLException {
        return jdbcTrace.printStackTrace(false);
    }
    
    @Override
    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean supportsResultSetHoldability(int holdability) throws SQLException {
        // Holdability queries throw, as do the JDBC major and minor versions and the SQL state
        // type, so none of these values can be read.
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public int getResultSetHoldability() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public int getDatabaseMajorVersion() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public int getDatabaseMinorVersion() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public int getJDBCMajorVersion() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public int getJDBCMinorVersion() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public int getSQLStateType() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean locatorsUpdateCopy() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean supportsStatementPooling() throws SQLException {
        throw jdbcTrace.printStackTrace();
    }
    
    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        
         // Answers false for every interface, without checking whether this object already
         // implements it.
         return false;
    }
    
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
         // Returns null for any requested interface, so callers must check the result before using
         // it.
         return null;
    }
    
    @Override
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
         // Returned directly; false means an auto-commit failure is not reported as closing all
         // open result sets.
         return false;
    }
    
    @Override
    public ResultSet getClientInfoProperties() throws SQLException {
         // Null instead of an empty result set, so callers that iterate the result must test for
         // null first.
         return null;
    }
    
    @Override
    public ResultSet getFunctionColumns(String arg0, String arg1,
            String arg2, String arg3) throws SQLException {
         // None of the four arguments is read.
         return null;
    }
    
    @Override
    public ResultSet getFunctions(String arg0, String arg1,
            String arg2) throws SQLException {
         return null;
    }
    
    @Override
    public RowIdLifetime getRowIdLifetime() throws SQLException {
         // Null instead of a RowIdLifetime value, so callers must check for null before comparing
         // the answer against the enum values.
         return null;
    }
    
    @Override
    public ResultSet getSchemas(String arg0, String arg1)
            throws SQLException {
         // Unlike the no-argument getSchemas, which throws, this form returns null whatever
         // catalog and pattern are given.
         return null;
    }
    
    @Override
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
         // false means the procedure call escape syntax is not reported as usable for stored
         // functions.
         return false;
    }
    
    @Override
    public boolean generatedKeyAlwaysReturned() throws SQLException {
         // false: generated keys are not promised for every statement, which agrees with
         // supportsGetGeneratedKeys answering false.
         return false;
    }
    
    @Override
    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
         // Pseudo-columns are not listed; as with the other null-returning methods, none of the
         // four arguments is read.
         return null;
    }
}
