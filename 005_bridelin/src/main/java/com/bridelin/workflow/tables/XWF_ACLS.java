/*
 * Defines an access-list table keyed by the pair of a template id and a principal id, with two
 * required flag columns. A foreign-key constraint ties the principal id to a column of the
 * principal lookup table. Columns and constraints are built once in a static block, and
 * getInstance hands out a table object.
 */
package com.bridelin.workflow.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.UTF8Column;
import com.bridelin.common.dbAbstract.BridelinBooleanColumn;
import com.bridelin.storageServer.tables.XYF_PRINCIPAL_LOOKUPS;
import com.bridelin.storageServer.tables.XY_PRINCIPAL_LOOKUPS;

public class XWF_ACLS extends MediumTable
{
	public static final DbVersion TABLE_VERSION = new DbVersion(7,0,27);

	//columns
	public static final UTF8Column TEMPLATE_ID;
	public static final IntColumn PRINCIPAL_ID;
	public static final BridelinBooleanColumn PUBLISHED_PRIV;
	public static final BridelinBooleanColumn ADMIN_PRIV;

	//constraints
	public static final PrimaryKeyConstraint XWF_ACLS_U1;
	public static final ReferenceKeyConstraint XWF_ACLS_FK2;

	//column positioning
	private static int colCtr = 0;

	//instantiate static columns
	static
	{
		// All four columns are declared NOT_NULL and get positions 0 to 3 from colCtr in the order
		// written here.
		TEMPLATE_ID							= new UTF8Column(NOT_NULL, colCtr++, TABLE_VERSION);
		PRINCIPAL_ID						= new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
		PUBLISHED_PRIV						= new BridelinBooleanColumn(NOT_NULL, colCtr++, TABLE_VERSION);
		ADMIN_PRIV							= new BridelinBooleanColumn(NOT_NULL, colCtr++, TABLE_VERSION);

		// The two-column key allows at most one row per template and principal pair, so a
		// principal holds one set of the two flags per template.
		XWF_ACLS_U1							= new PrimaryKeyConstraint(TEMPLATE_ID, PRINCIPAL_ID, TABLE_VERSION);
		XWF_ACLS_FK2						= new ReferenceKeyConstraint(PRINCIPAL_ID, XY_PRINCIPAL_LOOKUPS.getInstance(), XYF_PRINCIPAL_LOOKUPS.INTERNAL_PRINCIPAL_ID, false, TABLE_VERSION);
	}

	private XWF_ACLS()
	{
	}

	public static SqlTable getInstance()
	{
		return new XWF_ACLS();
	}

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWF_ACLS.java#8 $");
	}
}
