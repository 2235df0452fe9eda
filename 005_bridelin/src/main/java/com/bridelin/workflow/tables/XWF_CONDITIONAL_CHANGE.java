/*
 * Describes a table of conditional changes. Each identity-keyed row links to a process, to a
 * parent row of the same table, to a target process and status for the condition, and to a status
 * for the change. Eleven columns are built in a static block together with a primary key, three
 * non-unique indexes and five foreign keys. Building the foreign keys calls getInstance on
 * XWF_PROCESS and XWF_STATUS, so initializing this class also initializes those two table classes.
 */
package com.bridelin.workflow.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.BooleanColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.IdentityColumn;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.SelfReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;

public class XWF_CONDITIONAL_CHANGE extends SmallTable
{
	public static final DbVersion TABLE_VERSION = new DbVersion(4,3,27);

	//primary key
	public static final IdentityColumn REALID;

	//columns
	public static final BooleanColumn PRECONDITION;
	public static final IntColumn CONDITIONTYPE;
	public static final IntColumn CHANGETYPE;
	public static final BigIntColumn PROCESS;
	public static final BigIntColumn PARENT;

	/**
	 * For this condition, the process of the "to" status
	 */
	public static final BigIntColumn CONDITIONTARGETPROCESS;

	/**
	 * For this condition, is it at the begin state, end state or process state?
	 */
	public static final IntColumn CONDITIONTARGETSTATE;

	/**
	 * For this condition, if it is a status change, the status if is changing to
	 */
	public static final BigIntColumn CONDITIONTARGETSTATUS;

	/**
	 * The status if the doc is changing to 
	 */
	public static final BigIntColumn CHANGESTATUS;

	/**
	 * For status change.  The state of the status if the doc is changing to.
	 */
	public static final IntColumn CHANGESTATE;

	//constraints
	public static final PrimaryKeyConstraint XWF_CONDCH_U1;

	public static final Index XWF_CONDCH_N1;
	public static final Index XWF_CONDCHE_N2;
	public static final Index XWF_CONDCH_N3;

	public static final ReferenceKeyConstraint XWF_CONDCH_FK1;
	public static final ReferenceKeyConstraint XWF_CONDCH_FK2;
	public static final ReferenceKeyConstraint XWF_CONDCH_FK3;
	public static final ReferenceKeyConstraint XWF_CONDCH_FK4;
	public static final SelfReferenceKeyConstraint XWF_CONDCH_FK5;

	//column positioning
	private static int colCtr = 0;

	//instantiate static columns
	static
	{
		// colCtr runs from 0 for REALID to 10 for CHANGESTATE; only REALID is declared NOT_NULL,
		// and every other column is built without it.
		REALID								= new IdentityColumn(NOT_NULL, colCtr++, TABLE_VERSION);
		PRECONDITION						= new BooleanColumn(colCtr++, TABLE_VERSION);
		CONDITIONTYPE						= new IntColumn(colCtr++, TABLE_VERSION);
		CHANGETYPE							= new IntColumn(colCtr++, TABLE_VERSION);
		PROCESS								= new BigIntColumn(colCtr++, TABLE_VERSION);
		PARENT								= new BigIntColumn(colCtr++, TABLE_VERSION);
		CONDITIONTARGETPROCESS				= new BigIntColumn(colCtr++, TABLE_VERSION);
		CONDITIONTARGETSTATE				= new IntColumn(colCtr++, TABLE_VERSION);
		CONDITIONTARGETSTATUS				= new BigIntColumn(colCtr++, TABLE_VERSION);
		CHANGESTATUS						= new BigIntColumn(colCtr++, TABLE_VERSION);
		CHANGESTATE							= new IntColumn(colCtr++, TABLE_VERSION);

		XWF_CONDCH_U1						= new PrimaryKeyConstraint(REALID, TABLE_VERSION);

		// The three indexes cover PARENT, PROCESS and CONDITIONTARGETPROCESS; CHANGESTATUS and
		// CONDITIONTARGETSTATUS, which get foreign keys below, have no index in this class.
		XWF_CONDCH_N1						= new Index(PARENT, Index.NOT_UNIQUE, TABLE_VERSION);
		XWF_CONDCHE_N2						= new Index(PROCESS, Index.NOT_UNIQUE, TABLE_VERSION);
		XWF_CONDCH_N3						= new Index(CONDITIONTARGETPROCESS, Index.NOT_UNIQUE, TABLE_VERSION);

		// FK1 and FK3 both point at XWF_PROCESS and FK2 and FK4 at XWF_STATUS, each passing true
		// as the flag argument; the two constraints on the same target table differ only in their
		// source column.
		XWF_CONDCH_FK1						= new ReferenceKeyConstraint(CONDITIONTARGETPROCESS, XWF_PROCESS.getInstance(), true, TABLE_VERSION);
		XWF_CONDCH_FK2						= new ReferenceKeyConstraint(CHANGESTATUS, XWF_STATUS.getInstance(), true, TABLE_VERSION);
		XWF_CONDCH_FK3						= new ReferenceKeyConstraint(PROCESS, XWF_PROCESS.getInstance(), true, TABLE_VERSION);
		XWF_CONDCH_FK4						= new ReferenceKeyConstraint(CONDITIONTARGETSTATUS, XWF_STATUS.getInstance(), true, TABLE_VERSION);
		// The self-reference names only PARENT and no target table, so a row's parent is another
		// row of this same table; PARENT is also indexed by XWF_CONDCH_N1.
		XWF_CONDCH_FK5						= new SelfReferenceKeyConstraint(PARENT, true, TABLE_VERSION);
	}

	/**
	 * The private constructor leaves getInstance as the only way to get a table object.
	 */
	private XWF_CONDITIONAL_CHANGE()
	{
	}

	public static SqlTable getInstance()
	{
		return new XWF_CONDITIONAL_CHANGE();
	}

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/tables/XWF_CONDITIONAL_CHANGE.java#11 $");
	}
}
