package com.bridelin.common.dbAbstract;

import com.bridelin.HotfixVersion;
import com.bridelin.common.api.ClassVersionCache;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

/**
 * This class represents an SQL table used by Bridelin
 *
 */
public abstract class SqlTable
{
    /**
     * The name of this table.
     *
     * @return  the name of the table
     */
    public String getName()
    {
        // The table name is the simple class name, so renaming a table class renames the table.
        String l_fullName = getClass().getName();

        int l_indexPeriod = l_fullName.lastIndexOf(".");

        String l_tableName = l_fullName.substring(l_indexPeriod + 1);
        // Names over 30 characters are rejected with an Error rather than an exception, and this
        // happens on every call.
        if (l_tableName.length() > MAX_ORACLE_TABLE_NAME_LENGTH)
        {
            throw new Error("SqlTable:44  Table name " + l_tableName +
                            "is too long for Oracle");
        }


        return l_tableName;

    }

    /**
     * This gets all of the columns for this table for the current version of the product
     *
     * @return the columns
     */
    public Column[] getColumns()
    {
        return getColumns(HotfixVersion.getV1(), HotfixVersion.getV2(), HotfixVersion.getV3());
    }

    /**
     * Get the columns for a version of bridelin
     *
     * @return the columns
     */
    public Column[] getColumns(int v1, int v2, int v3)
    {
        Column l_col = null;
        // Columns are filtered in declaration-position order; only those whose version exists in
        // v1.v2.v3 are returned.
        List l_columnList = Arrays.asList(m_columns);
        List<Column> l_versionCols = new Vector<Column>();

        ListIterator l_itr = l_columnList.listIterator();
        while (l_itr.hasNext())
        {
            l_col = (Column) l_itr.next();
            if (l_col.getVersion().existsInVersion(v1, v2, v3))
            {
                l_versionCols.add(l_col);
            }
        }

        Column[] l_return = new Column[l_versionCols.size()];

        l_return = l_versionCols.toArray(l_return);

        return l_return;
    }
    /**
     * Gets the indexes for the current version of bridelin
     *
     * @return the indexes
     */
    public Index[] getIndexes()
    {
        return getIndexes(HotfixVersion.getV1(), HotfixVersion.getV2(), HotfixVersion.getV3());
    }

    /**
     * This gets the indexes for the given verison of bridelin
     *
     * @return the indexes
     */
    public Index[] getIndexes(int v1, int v2, int v3)
    {
        Index l_index = null;
        // Same version filter as columns, kept in field-reflection order.
        List l_indexList = Arrays.asList(m_indexes);
        List<Index> l_versionInds = new Vector<Index>();

        ListIterator l_itr = l_indexList.listIterator();
        while (l_itr.hasNext())
        {
            l_index = (Index) l_itr.next();
            if (l_index.getVersion().existsInVersion(v1, v2, v3))
            {
                l_versionInds.add(l_index);
            }
        }

        Index[] l_return = new Index[l_versionInds.size()];

        l_return = l_versionInds.toArray(l_return);

        return l_return;
    }

    /**
     * This gets all of the foreign key constraints in the current version
     *
     * @return the foreign key constraints
     */
    public ReferenceKeyConstraint[] getReferenceKeyConstraints()
    {
        return getReferenceKeyConstraints(HotfixVersion.getV1(), HotfixVersion.getV2(), HotfixVersion.getV3());
    }

    /**
     * This gets all of the foreign key constraints in the given verison
     *
     * @return the foreign key constraints
     */
    public ReferenceKeyConstraint[] getReferenceKeyConstraints(int v1, int v2, int v3)
    {
        ReferenceKeyConstraint l_fk = null;
        // Only constraints flagged isCreate were collected, so this filters an already reduced
        // set.
        List l_fkList = Arrays.asList(m_fks);
        List<ReferenceKeyConstraint> l_versionInds = new Vector<ReferenceKeyConstraint>();

        ListIterator l_itr = l_fkList.listIterator();
        while (l_itr.hasNext())
        {
            l_fk = (ReferenceKeyConstraint) l_itr.next();
            if (l_fk.getVersion().existsInVersion(v1, v2, v3))
            {
                l_versionInds.add(l_fk);
            }
        }

        ReferenceKeyConstraint[] l_return = new ReferenceKeyConstraint[l_versionInds.size()];

        l_return = l_versionInds.toArray(l_return);

        return l_return;
    }


    /**
    * This gets all of the value constraints for this table
    *
    * @return the value constraints
    */
    public ValueConstraint[] getValueConstraints()
    {
        // Unlike the other getters, this is not filtered by version and returns the internal array
        // itself.
        return m_valueConstraints;
    }

    /**
     * Returns the version of bridelin this table was first created in
     * @return the version
     */
    public DbVersion getVersion()
    {
        return m_version;
    }


    protected Column[]              m_columns;
    protected Index[]               m_indexes;
    protected ReferenceKeyConstraint[]           m_fks;
    protected ValueConstraint[]     m_valueConstraints;
    protected DbVersion        m_version;


    /**
     * Collects the table's schema members from the static fields
     * declared by the subclass.
     */
    protected SqlTable()
    {
        // Runs in the base constructor, so it reads only static fields; instance fields of the
        // subclass are not yet set and get(null) would fail on them.
        fillMemberInfo();
    }


    // Automatically set values
    static {
        ClassVersionCache.addClass(
                "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbAbstract/SqlTable.java#32 $");
    }

    protected static final Nullable NOT_NULL = Column.NOT_NULL;
    private static final int MAX_ORACLE_TABLE_NAME_LENGTH = 30;

    private void fillMemberInfo()
    {
        // getDeclaredFields covers only the concrete class, not inherited fields, and its order is
        // unspecified, which is why columns are placed by position instead.
        Field[] l_classFields = getClass().getDeclaredFields();
        List<Column>           l_columnVector            = new Vector<Column>(l_classFields.length);
        List<Index>            l_indexVector             = new Vector<Index>();
        List<ValueConstraint>     l_valueConstraintVector   = new Vector<ValueConstraint>();
        List<ReferenceKeyConstraint>       l_referenceConstraintVector     = new Vector<ReferenceKeyConstraint>();



        // TODO wish: make this easier to extend
        for(int i = 0; i < l_classFields.length; i++)
        {
            try {

                Class l_class = l_classFields[i].getType();

                String l_name = l_classFields[i].getName();

                // everything from the first '$' on is not part of the schema name
                if(l_name.indexOf("$") > -1)
                {
                	// For example a field named "NAME$2" yields the schema name "NAME", letting
                	// two fields map to one name.
                	l_name = l_name.substring(0, l_name.indexOf("$"));
                }

                if(Column.class.isAssignableFrom(l_class))
                {
                    // get(null) requires the field to be static; a null value would throw
                    // NullPointerException at setName.
                    Column l_column = (Column)l_classFields[i].get(null);
                    l_column.setName(l_name);
                    l_columnVector.add(l_column);
                }
                else if(Index.class.isAssignableFrom(l_class))
                {
                    Index l_index  = (Index)l_classFields[i].get(null);
                    l_index.setName(l_name);
                    l_indexVector.add(l_index);
                }
                else if(ValueConstraint.class.isAssignableFrom(l_class))
                {
                    ValueConstraint l_valueConstraint = (ValueConstraint)l_classFields[i].get(null);
                    l_valueConstraint.setName(l_name);
                    l_valueConstraintVector.add(l_valueConstraint);
                }
                else if(DbVersion.class.isAssignableFrom(l_class))
                {
                    // we only have one version
                    m_version = (DbVersion)l_classFields[i].get(null);
                }
                else if(ReferenceKeyConstraint.class.isAssignableFrom(l_class))
                {
                    ReferenceKeyConstraint l_refConstraint = (ReferenceKeyConstraint)l_classFields[i].get(null);
                    l_refConstraint.setName(l_name);
                    if(l_refConstraint.isCreate())
                    {
	                    l_referenceConstraintVector.add(l_refConstraint);
                    }
                }
            }

            catch(IllegalAccessException l_iae)
            {
                throw new RuntimeException("SqlTable:96  Variable ("
                                           + l_classFields[i].getName() +
                                           ") does not have expected type or other characteristics.  "
                                           + "Variable type = " + l_classFields[i].getType(), l_iae);
            }
        }

        // Positions must be exactly 0..n-1 with no gaps; a position at or beyond n throws
        // ArrayIndexOutOfBounds, and a duplicate silently overwrites and then leaves a null slot.
        m_columns     = new Column[l_columnVector.size()];
        for(int i = 0; i < l_columnVector.size(); i++)
        {
            Column l_column = l_columnVector.get(i);
            m_columns[l_column.getColumnPosition()] = l_column;
        }
        // TODO switch to throwing an exception at compile time (somehow...)
        for(int i = 0; i < m_columns.length; i++)
        {
            // A null slot means positions skipped a number or repeated one; construction fails
            // naming the table.
            if(m_columns[i] == null)
            {
                throw new RuntimeException("SqlTable:108  Column index " + i + " is null for table "
                                           + getName());
            }
        }
        m_indexes             = new Index[l_indexVector.size()];
        for(int i = 0; i < l_indexVector.size(); i++)
        {
            m_indexes[i] = l_indexVector.get(i);
        }

        m_valueConstraints = new ValueConstraint[l_valueConstraintVector.size()];
        for(int i = 0; i < l_valueConstraintVector.size(); i++)
        {
            m_valueConstraints[i] = l_valueConstraintVector.get(i);
        }

        m_fks = new ReferenceKeyConstraint[l_referenceConstraintVector.size()];
        for(int i = 0; i < l_referenceConstraintVector.size(); i++)
        {
            m_fks[i] = l_referenceConstraintVector.get(i);
        }

        // every table must declare its DbVersion
        if(m_version == null)
        {
                throw new RuntimeException("SqlTable:189 DbVersion is not specified for table "
                                           + getName());
        }

    }
}
