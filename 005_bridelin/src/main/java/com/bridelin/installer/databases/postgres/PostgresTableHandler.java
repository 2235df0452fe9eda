package com.bridelin.installer.databases.postgres;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.BlobColumn;
import com.bridelin.common.dbAbstract.BooleanColumn;
import com.bridelin.common.dbAbstract.ClobColumn;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DataColumn;
import com.bridelin.common.dbAbstract.DecimalColumn;
import com.bridelin.common.dbAbstract.IdentityColumn;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.RawColumn;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.SelfReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.StringColumn;
import com.bridelin.common.dbAbstract.TimestampColumn;
import com.bridelin.common.dbAbstract.TimestampPreciseColumn;
import com.bridelin.common.dbAbstract.WorkflowClobColumn;
import com.bridelin.common.dbAbstract.BridelinBlobColumn;
import com.bridelin.installer.databases.TableHandler;
import com.bridelin.installer.util.InstallerUtil;

/**
 * Table definitions and construction for the PostgreSQL dbabstract layer.
 */
public class PostgresTableHandler extends TableHandler {

	/**
	 * Registers this file's revision string with ClassVersionCache when the class loads.
	 */
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/databases/postgres/PostgresTableHandler.java#16 $");
	}

	public PostgresTableHandler() {
	}

	/**
	 * Gets the create index statement.
	 *
	 * @param p_index the index
	 * @param p_table the table
	 * @param p_versionPrefix the version prefix
	 * @return the create index statement
	 */
	//also used for primary key (alter table) statments
	@Override
	public String getCreateIndexStatement(Index p_index, SqlTable p_table, String p_versionPrefix)
	{
		// One builder serves two statement forms: a primary key is added to an existing table with
		// ALTER TABLE, and any other index becomes CREATE [UNIQUE] INDEX. Both end in the same
		// parenthesised column list.
		StringBuffer l_statement = new StringBuffer();
		String l_tableName = p_table.getName();
		String l_indexName = p_index.getName();
		// Null and empty prefixes both leave the table and index names exactly as the model gives
		// them. Only a non-empty prefix makes both names go through the InstallerUtil truncation
		// helpers.
		if (p_versionPrefix != null && !p_versionPrefix.equals(""))
		{
			l_tableName = InstallerUtil.truncateTableName(p_table.getName(), p_versionPrefix);
			l_indexName = InstallerUtil.truncateIndexName(p_index.getName(), p_versionPrefix);
		}

		// PrimaryKeyConstraint is tested before isUnique, so a primary key never takes the CREATE
		// UNIQUE INDEX form, whatever its unique flag says.
		if (p_index instanceof PrimaryKeyConstraint) {
			l_statement.append("ALTER TABLE ");
			l_statement.append(l_tableName);
			l_statement.append(" ADD CONSTRAINT ");
			l_statement.append(l_indexName);
			l_statement.append(" PRIMARY KEY ");
		}
		else {
			l_statement.append("CREATE");
			if (p_index.isUnique())
				l_statement.append(" UNIQUE");
			l_statement.append(" INDEX ");
			l_statement.append(l_indexName);
			l_statement.append(" ON ");
			l_statement.append(l_tableName);
		}

		// Example: a unique index "IX_A" on table "T" with column list "C1, C2" and no prefix
		// gives "CREATE UNIQUE INDEX IX_A ON T (C1, C2)".
		l_statement.append(" (");
		l_statement.append(p_index.getColumnList());
		l_statement.append(")");

		return l_statement.toString();
	}


	/**
	 * Gets the creates the reference key constraint statement.
	 *
	 * @param p_constraint the constraint
	 * @param p_table the table
	 * @return the creates the reference key constraint statement
	 */
	@Override
	public String getCreateReferenceKeyConstraintStatement(ReferenceKeyConstraint p_constraint, SqlTable p_table)
	{
		// No version prefix is applied here, so the constraint and table names are used exactly as
		// the model gives them.
		StringBuffer l_statement = new StringBuffer();

		l_statement.append("ALTER TABLE ");
		l_statement.append(p_table.getName());
		l_statement.append(" ADD CONSTRAINT ");
		l_statement.append(p_constraint.getName());
		l_statement.append(" FOREIGN KEY ");
		l_statement.append(" (");
		l_statement.append(p_constraint.getConstrainedColumn());
		l_statement.append(") REFERENCES ");
		// A self reference points back at the owning table, so the referenced table name on the
		// constraint is not consulted.
		if(p_constraint instanceof SelfReferenceKeyConstraint)
		{
			l_statement.append(p_table.getName());
		}
		else
		{
			l_statement.append(p_constraint.getReferencedTable());
		}
		// With a null referenced column the column list is left out after REFERENCES, which makes
		// PostgreSQL use the primary key of the referenced table.
		if (p_constraint.getReferencedColumn() != null) {
			l_statement.append(" (");
			l_statement.append(p_constraint.getReferencedColumn());
			l_statement.append(")");
		}

		return l_statement.toString();
	}

	/**
	 * Returns the string value corresponding to the Column description passed in.
	 * Supports the standard types as well as custom types (eg. BridelinBlobColumn).
	 *
	 * @param p_type the type
	 * @return the column type string
	 */
	@Override
	public String getColumnTypeString(Column p_type)
	{
		//Represent strings by default as a "text" data type, instead of "varchar".
		if (p_type instanceof StringColumn) 	return "TEXT";
		// The order of these checks matters if one column class extends another, because the first
		// matching instanceof wins. Reordering could change the SQL type a column gets.
		if (p_type instanceof IntColumn)			return "INTEGER";
		if (p_type instanceof BigIntColumn)			return "BIGINT";
		if (p_type instanceof TimestampColumn)  return "TIMESTAMPTZ";
		if (p_type instanceof TimestampPreciseColumn)  return "TIMESTAMPTZ";
		if (p_type instanceof RawColumn)				return "BYTEA";
		if (p_type instanceof DataColumn) 			return "BYTEA";
		// BridelinBlobColumn maps to INTEGER, not BYTEA. It is checked before BlobColumn, so if it
		// is a subtype of BlobColumn this earlier test is what keeps it INTEGER.
		if (p_type instanceof BridelinBlobColumn)	return "INTEGER";
		if (p_type instanceof BlobColumn)			return "BYTEA";
		if (p_type instanceof DecimalColumn)		return "NUMERIC";
		if (p_type instanceof ClobColumn)			return "TEXT";
		// SERIAL makes PostgreSQL generate the column values from a sequence.
		if (p_type instanceof IdentityColumn)		return "SERIAL";
		if (p_type instanceof BooleanColumn)		return "BOOL";
		if (p_type instanceof WorkflowClobColumn)		return "TEXT";
		// Any Column subtype not listed above fails here, so a new column type needs its own
		// mapping line.
		throw new IllegalArgumentException("PostgresTableHandler:111, Unknown Column Type encountered " + p_type.getName());
	}

	/**
	 * Gets the substring from separator.
	 *
	 * @return the substring from separator
	 */
	@Override
	public String getSubstringFromSeparator()
	{
		// Together with " FOR " this forms PostgreSQL's SUBSTRING(x FROM start FOR length) syntax.
		return " FROM ";
	}

	/**
	 * Gets the substring for separator.
	 *
	 * @return the substring for separator
	 */
	@Override
	public String getSubstringForSeparator()
	{
		return " FOR ";
	}

	/**
	 * Gets the creates the statement.
	 *
	 * @param p_table the table
	 * @param p_columnList the column list
	 * @return the creates the statement
	 */
	@Override
	protected String getCreateStatement(SqlTable p_table, String p_columnList)
	{
		// The column list is appended as given, so the caller has to supply the surrounding
		// parentheses.
		StringBuffer l_statement = new StringBuffer();
		l_statement.append("CREATE TABLE ");
		l_statement.append(p_table.getName());
		l_statement.append(" ");
		l_statement.append(p_columnList);

		return l_statement.toString();
	}
}
