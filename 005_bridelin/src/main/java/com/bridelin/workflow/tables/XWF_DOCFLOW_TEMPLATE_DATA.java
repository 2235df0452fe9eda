/*
 * Defines a table that stores template content as ordered rows; each row carries a template id, a
 * long text chunk and an order number, all declared NOT_NULL.
 */
package com.bridelin.workflow.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.LongUTF8Column;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.UTF8Column;

public class XWF_DOCFLOW_TEMPLATE_DATA extends MediumTable
{
	public static final DbVersion TABLE_VERSION = new DbVersion(7,0,27);

	//columns
	public static final UTF8Column TEMPLATE_ID;
	public static final LongUTF8Column TEMPLATE_DATA;
	public static final IntColumn TEMPLATE_ORDER;

	public static final int LONG_UTF8_COLUMN_SIZE = 900;

	//constraints
	public static final PrimaryKeyConstraint XWF_DF_T_D_U1;

	//column positioning
	private static int colCtr = 0;

	//instantiate static columns
	static
	{
		TEMPLATE_ID							= new UTF8Column(NOT_NULL, colCtr++, TABLE_VERSION);
		TEMPLATE_DATA						= new LongUTF8Column(NOT_NULL, colCtr++, TABLE_VERSION);
		TEMPLATE_ORDER						= new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

		// The key is the pair of template id and order, so one template may span several rows such
		// as (T,0) and (T,1), while a second (T,0) row breaks the key.
		XWF_DF_T_D_U1						= new PrimaryKeyConstraint(TEMPLATE_ID, TEMPLATE_ORDER, TABLE_VERSION);
	}

	private XWF_DOCFLOW_TEMPLATE_DATA()
	{
	}

	/**
	 * Each call returns a new table object, and all of them share the static column fields.
	 */
	public static SqlTable getInstance()
	{
		return new XWF_DOCFLOW_TEMPLATE_DATA();
	}

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWF_DOCFLOW_TEMPLATE_DATA.java#8 $");
	}
}
