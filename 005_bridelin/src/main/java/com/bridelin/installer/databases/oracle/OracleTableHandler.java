package com.bridelin.installer.databases.oracle;

import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.BlobColumn;
import com.bridelin.common.dbAbstract.BooleanColumn;
import com.bridelin.common.dbAbstract.BridelinBlobColumn;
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
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.StringColumn;
import com.bridelin.common.dbAbstract.TimestampColumn;
import com.bridelin.common.dbAbstract.TimestampPreciseColumn;
import com.bridelin.common.dbAbstract.WorkflowClobColumn;
import com.bridelin.installer.databases.TableHandler;

/**
 * Oracle dialect of the table and index statements. Tables, indexes and LOBs are put in the
 * given tablespaces when these are set.
 */
public class OracleTableHandler extends TableHandler
{
    /**
     * Any tablespace may be null or empty. Its clause is then left out and the user's default
     * tablespace applies.
     */
    public OracleTableHandler(String p_tableTablespace, String p_indexTablespace, String p_blobTablespace)
    {
        m_tableTablespace = p_tableTablespace;
        m_indexTablespace = p_indexTablespace;
        m_blobTablespace = p_blobTablespace;
    }

    /**
     * A primary key is added with ALTER TABLE, any other index with CREATE [UNIQUE] INDEX; both
     * go to the index storage when one is set.
     */
    @Override
    public String getCreateIndexStatement(Index p_index, SqlTable p_table, String p_versionPrefix)
    {
        StringBuffer l_statement = getCreateIndexStatementWithoutStorage(p_index, p_table, p_versionPrefix);
        if (m_indexTablespace != null && m_indexTablespace.length() > 0)
            l_statement.append((p_index instanceof PrimaryKeyConstraint) ? " USING INDEX TABLESPACE " : " TABLESPACE ").append(m_indexTablespace);
        return l_statement.toString();
    }

    @Override
    public String getCreateReferenceKeyConstraintStatement(ReferenceKeyConstraint p_constraint, SqlTable p_table)
    {
        return getPlainReferenceKeyConstraintStatement(p_constraint, p_table);
    }

    /**
     * Strings of unlimited size (-1) get the largest size Oracle allows for them.
     */
    @Override
    public String getColumnTypeString(Column p_type)
    {
        if (p_type instanceof StringColumn)
        {
            StringColumn l_col = (StringColumn) p_type;
            // 4000 bytes is the limit of a character column, 2000 characters in the national set.
            int l_size = (l_col.getSize() < 0) ? (l_col.isUTF8() ? 2000 : 4000) : l_col.getSize();
            return (l_col.isUTF8() ? "NVARCHAR2(" : "VARCHAR2(") + l_size + ")";
        }
        // NUMBER(10) holds every Java int (2147483647 has 10 digits), and NUMBER(19) every long
        // (9223372036854775807 has 19).
        if (p_type instanceof IntColumn)              return "NUMBER(10)";
        if (p_type instanceof BigIntColumn)           return "NUMBER(19)";
        // DATE keeps whole seconds only. Columns that need fractions of a second use TIMESTAMP.
        if (p_type instanceof TimestampColumn)        return "DATE";
        if (p_type instanceof TimestampPreciseColumn) return "TIMESTAMP";
        if (p_type instanceof RawColumn)              return "RAW(" + ((RawColumn) p_type).getSize() + ")";
        if (p_type instanceof DataColumn)             return "BLOB";
        // Checked before BlobColumn: the blob itself is stored elsewhere, this is its ID.
        if (p_type instanceof BridelinBlobColumn)     return "NUMBER(10)";
        if (p_type instanceof BlobColumn)             return "BLOB";
        if (p_type instanceof DecimalColumn)          return "NUMBER";
        if (p_type instanceof ClobColumn)             return "NCLOB";
        if (p_type instanceof IdentityColumn)         return "NUMBER(19)";
        // A single digit is enough for the stored 0 and 1.
        if (p_type instanceof BooleanColumn)          return "NUMBER(1)";
        if (p_type instanceof WorkflowClobColumn)     return "NCLOB";
        throw new IllegalArgumentException("OracleTableHandler: Unknown Column Type encountered " + p_type.getName());
    }

    @Override
    public String getSubstringOperator()
    {
        // Oracle names its substring function SUBSTR.
        return "SUBSTR";
    }

    @Override
    protected String getCreateStatement(SqlTable p_table, String p_columnList)
    {
        StringBuffer l_statement = new StringBuffer("CREATE TABLE ").append(p_table.getName()).append(" ").append(p_columnList);
        if (m_tableTablespace != null && m_tableTablespace.length() > 0)
            l_statement.append(" TABLESPACE ").append(m_tableTablespace);
        // Each BLOB or data column gets its own LOB clause, after the table's TABLESPACE clause.
        // For example, blob tablespace LOBS and column CONTENT add ' LOB (CONTENT) STORE AS
        // (TABLESPACE LOBS)'.
        if (m_blobTablespace != null && m_blobTablespace.length() > 0)
        {
            for (Column l_column : p_table.getColumns())
            {
                if (l_column instanceof BlobColumn || l_column instanceof DataColumn)
                    l_statement.append(" LOB (").append(l_column.getName()).append(") STORE AS (TABLESPACE ").append(m_blobTablespace).append(")");
            }
        }
        return l_statement.toString();
    }

    private final String m_tableTablespace;
    private final String m_indexTablespace;
    private final String m_blobTablespace;
}
