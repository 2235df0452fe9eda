/*
 * Index that is always UNIQUE and is clustered unless told otherwise, unlike a plain Index, which
 * defaults to non-clustered. The one-, two- and three-column constructors wrap their columns in an
 * array and pass it to the array-plus-flag constructor. One further constructor also passes
 * include columns on to Index.
 */
package com.bridelin.common.dbAbstract;

import com.bridelin.common.api.ClassVersionCache;

public class PrimaryKeyConstraint extends Index
    {
    static
    {
    ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbAbstract/PrimaryKeyConstraint.java#20 $" );
    }

    /**
     * Used by every constructor that has no clustered argument.
     */
    private static final boolean CLUSTERED_DEFAULT_VALUE = true;

    public PrimaryKeyConstraint( Column[] p_columnArray, DbVersion p_version )
	{
	this( p_columnArray, CLUSTERED_DEFAULT_VALUE, p_version );
	}

    public PrimaryKeyConstraint( Column p_column1, Column p_column2, Column p_column3,
     DbVersion p_version )
	{
	this( new Column[] { p_column1, p_column2, p_column3 }, CLUSTERED_DEFAULT_VALUE, p_version );
	}

    public PrimaryKeyConstraint( Column p_column1, Column p_column2, DbVersion p_version )
	{
	this( new Column[] { p_column1, p_column2 }, CLUSTERED_DEFAULT_VALUE, p_version );
	}

    public PrimaryKeyConstraint( Column p_column, DbVersion p_version )
	{
	this( new Column[] { p_column }, CLUSTERED_DEFAULT_VALUE, p_version );
	}

    public PrimaryKeyConstraint( Column p_column, boolean p_clustered, DbVersion p_version )
	{
	this( new Column[] { p_column }, p_clustered, p_version );
	}

    public PrimaryKeyConstraint( Column[] p_column, boolean p_clustered, DbVersion p_version )
	{
	// UNIQUE is fixed here, so no primary key can be built non-unique.
	super( p_column, UNIQUE, p_clustered, p_version );
	}

    public PrimaryKeyConstraint( Column[] p_column, com.bridelin.common.dbAbstract.IndexIncludeColumns p_includeColumns, boolean p_clustered, DbVersion p_version )
	{
	super( p_column, p_includeColumns, UNIQUE, p_clustered, p_version );
	}
    }
