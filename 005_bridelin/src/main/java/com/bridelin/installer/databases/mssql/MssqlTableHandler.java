package com.bridelin.installer.databases.mssql;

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
import com.bridelin.common.dbAbstract.RawColumn;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.StringColumn;
import com.bridelin.common.dbAbstract.TimestampColumn;
import com.bridelin.common.dbAbstract.TimestampPreciseColumn;
import com.bridelin.common.dbAbstract.WorkflowClobColumn;
import com.bridelin.installer.databases.TableHandler;

/**
 * MSSQL dialect of the table and index statements. Tables and indexes are put in the given
 * filegroups when these are set.
 */
public class MssqlTableHandler extends TableHandler
{
    /**
     * Either filegroup may be null or empty. The statement then gets no ON clause and lands in the
     * database's default filegroup.
     */
    public MssqlTableHandler(String p_tableFilegroup, String p_indexFilegroup)
    {
        m_tableFilegroup = p_tableFilegroup;
        m_indexFilegroup = p_indexFilegroup;
    }

    /**
     * A primary key is added with ALTER TABLE, any other index with CREATE [UNIQUE] INDEX; both
     * go to the index storage when one is set.
     */
    @Override
    public String getCreateIndexStatement(Index p_index, SqlTable p_table, String p_versionPrefix)
    {
        StringBuffer l_statement = getCreateIndexStatementWithoutStorage(p_index, p_table, p_versionPrefix);
        // For example, index filegroup IDX appends ' ON [IDX]'. The brackets quote the filegroup
        // name as an identifier.
        if (m_indexFilegroup != null && m_indexFilegroup.length() > 0)
            l_statement.append(" ON [").append(m_indexFilegroup).append("]");
        return l_statement.toString();
    }

    @Override
    public String getCreateReferenceKeyConstraintStatement(ReferenceKeyConstraint p_constraint, SqlTable p_table)
    {
        return getPlainReferenceKeyConstraintStatement(p_constraint, p_table);
    }

    /**
     * Strings of unlimited size (-1) get the largest size MSSQL allows for them.
     */
    @Override
    public String getColumnTypeString(Column p_type)
    {
        // The first matching instanceof decides the type, so a more specific column class must be
        // tested before any class it extends.
        if (p_type instanceof StringColumn)
        {
            StringColumn l_col = (StringColumn) p_type;
            // Any negative size counts as unlimited. For example, size 255 with UTF-8 gives
            // NVARCHAR(255), and size -1 without it gives VARCHAR(MAX).
            String l_size = (l_col.getSize() < 0) ? "MAX" : String.valueOf(l_col.getSize());
            return (l_col.isUTF8() ? "NVARCHAR(" : "VARCHAR(") + l_size + ")";
        }
        if (p_type instanceof IntColumn)              return "INT";
        if (p_type instanceof BigIntColumn)           return "BIGINT";
        if (p_type instanceof TimestampColumn)        return "DATETIME";
        if (p_type instanceof TimestampPreciseColumn) return "DATETIME2";
        if (p_type instanceof RawColumn)              return "VARBINARY(" + ((RawColumn) p_type).getSize() + ")";
        if (p_type instanceof DataColumn)             return "VARBINARY(MAX)";
        // Checked before BlobColumn: the blob itself is stored elsewhere, this is its ID.
        if (p_type instanceof BridelinBlobColumn)     return "INT";
        if (p_type instanceof BlobColumn)             return "VARBINARY(MAX)";
        // Eighteen digits in all with 9 after the point leaves at most 9 digits before it.
        if (p_type instanceof DecimalColumn)          return "NUMERIC(18,9)";
        if (p_type instanceof ClobColumn)             return "NVARCHAR(MAX)";
        // IDENTITY makes the database assign the column's values on insert.
        if (p_type instanceof IdentityColumn)         return "INT IDENTITY";
        if (p_type instanceof BooleanColumn)          return "BIT";
        if (p_type instanceof WorkflowClobColumn)     return "NVARCHAR(MAX)";
        // A column class not listed here fails the whole statement rather than getting a guessed
        // type.
        throw new IllegalArgumentException("MssqlTableHandler: Unknown Column Type encountered " + p_type.getName());
    }

    @Override
    protected String getCreateStatement(SqlTable p_table, String p_columnList)
    {
        // p_columnList is appended unchanged, so it must already be the parenthesised list of
        // column definitions.
        StringBuffer l_statement = new StringBuffer("CREATE TABLE ").append(p_table.getName()).append(" ").append(p_columnList);
        if (m_tableFilegroup != null && m_tableFilegroup.length() > 0)
            l_statement.append(" ON [").append(m_tableFilegroup).append("]");
        return l_statement.toString();
    }

    private final String m_tableFilegroup;
    private final String m_indexFilegroup;
}
