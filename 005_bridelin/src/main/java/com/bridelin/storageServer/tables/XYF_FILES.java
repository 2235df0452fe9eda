/*
 * Describes the files table as static descriptors: 29 columns, unique indexes, primary keys,
 * foreign keys to XYF_PRINCIPAL_LOOKUPS and value checks. Every descriptor is built once, during
 * class initialization, in textual order, and that order gives the columns their positions. Other
 * table classes point their foreign keys at FILE_ID through getInstance.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.AsciiColumn;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.BooleanConstraint;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IndexIncludeColumns;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.LargeTable;
import com.bridelin.common.dbAbstract.PathColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.ShortAsciiColumn;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TimestampColumn;
import com.bridelin.common.dbAbstract.ValueConstraint;
import com.bridelin.common.dbAbstract.BridelinBooleanColumn;

public class XYF_FILES extends LargeTable
{

	/**
	 * DbVersion shared by the columns declared with it; LIFECYCLE_STATE, ENTRY_ID and every index
	 * and key pass their own DbVersion instead.
	 */
	public static final DbVersion TABLE_VERSION = new DbVersion(4,1,0);

	/**
	 * Each column takes the current value through colCtr++, so CREATION_DATE gets 0, FILE_ID 4 and
	 * ENTRY_ID 28. This declaration has to stay above the columns, and inserting a column anywhere
	 * but the end shifts every later position.
	 */
	private static int colCtr=0;

	//General creation fields
	
	public static final TimestampColumn CREATION_DATE = new TimestampColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	public static final IntColumn CREATED_BY = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	public static final TimestampColumn LAST_UPDATE_DATE = new TimestampColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	public static final IntColumn LAST_UPDATED_BY = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	
	//Common fields
	public static final IntColumn FILE_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	public static final IntColumn OWNER_PRINCIPAL_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	public static final ShortAsciiColumn FILE_TYPE_CODE = new ShortAsciiColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	/**
	 * MIME_TYPE and CONTENT_LANGUAGE are the first columns built without NOT_NULL. So are
	 * HAS_SUBSCRIPTIONS, LATEST_VERSION, QUOTA and every column from PRE_MOVE_NAME through
	 * LIFECYCLE_STATE.
	 */
	public static final AsciiColumn MIME_TYPE = new AsciiColumn(colCtr++, TABLE_VERSION);
	public static final AsciiColumn CONTENT_LANGUAGE = new AsciiColumn(colCtr++, TABLE_VERSION);
	public static final BridelinBooleanColumn REVISIONABLE_FLAG = new BridelinBooleanColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	public static final BridelinBooleanColumn OWNER_DELETE_FLAG = new BridelinBooleanColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	public static final BridelinBooleanColumn OWNER_WRITE_FLAG = new BridelinBooleanColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	public static final BridelinBooleanColumn OWNER_INHERIT_DELETE_FLAG = new BridelinBooleanColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	public static final BridelinBooleanColumn OWNER_INHERIT_WRITE_FLAG = new BridelinBooleanColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	public static final BridelinBooleanColumn LOGGING_FLAG = new BridelinBooleanColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	public static final BridelinBooleanColumn HAS_LOCKS = new BridelinBooleanColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	public static final BridelinBooleanColumn HAS_DEAD_PROPERTIES = new BridelinBooleanColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    public static final BridelinBooleanColumn HAS_SUBSCRIPTIONS = new BridelinBooleanColumn(colCtr++, TABLE_VERSION);
	public static final BridelinBooleanColumn QUOTA_LOCKED = new BridelinBooleanColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	public static final IntColumn LATEST_VERSION = new IntColumn(colCtr++, TABLE_VERSION);
	public static final BigIntColumn FILE_SIZE = new BigIntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	public static final BigIntColumn QUOTA = new BigIntColumn(colCtr++, TABLE_VERSION);
	public static final PathColumn PRE_MOVE_NAME = new PathColumn(colCtr++, TABLE_VERSION);
	public static final PathColumn TRASHCAN_PATH = new PathColumn(colCtr++, TABLE_VERSION);

    public static final IntColumn HIGHEST_VERSION = new IntColumn(colCtr++, TABLE_VERSION);

    public static final IntColumn VERSIONING_FLAGS = new IntColumn(colCtr++, TABLE_VERSION);
	public static final BridelinBooleanColumn CHILD_INHERIT_ON_CREATE = new BridelinBooleanColumn( colCtr++, TABLE_VERSION);
		
	/**
	 * LIFECYCLE_STATE and ENTRY_ID carry later DbVersions than TABLE_VERSION, yet their positions,
	 * 27 and 28, still follow declaration order alone.
	 */
	public static final ShortAsciiColumn LIFECYCLE_STATE = new ShortAsciiColumn( colCtr++, new DbVersion(4,3,33) );

	/**
	 * ENTRY_ID is NOT_NULL, and XYF_FILES_U2 makes it unique under the same version 5,0,3.
	 */
	public static final IntColumn ENTRY_ID = new IntColumn(NOT_NULL, colCtr++, new DbVersion(5, 0, 3));

	/**
	 * FILE_ID is keyed three times under different DbVersions. This index's six numbers end in
	 * 4,3,25, where XYF_FILES_U1 begins, and XYF_FILES_U1's end in 7,2,103, where XYF_FILES_U3
	 * begins.
	 */
	public static final Index XYF_FILES_U1$1 = new Index(new Column[] {FILE_ID},Index.UNIQUE, new DbVersion(4,1,0,4,3,25));
	public static final PrimaryKeyConstraint XYF_FILES_U1 = new PrimaryKeyConstraint(FILE_ID, false, new DbVersion(4,3,25,7,2,103));
	public static final Index XYF_FILES_U2 = new Index(new Column[] {ENTRY_ID}, Index.UNIQUE, new DbVersion(5,0,3));

	/**
	 * Lists every column except FILE_ID and CHILD_INHERIT_ON_CREATE as include columns. A column
	 * added to the table appears here only if it is added to this list.
	 */
	public static final PrimaryKeyConstraint XYF_FILES_U3 = new PrimaryKeyConstraint(
			new Column[] {FILE_ID}, 
			new IndexIncludeColumns (new Column[] {
					LATEST_VERSION,
					CREATION_DATE,
					CREATED_BY,
					LAST_UPDATE_DATE,
					LAST_UPDATED_BY,
					OWNER_PRINCIPAL_ID,
					FILE_TYPE_CODE,
					MIME_TYPE,
					CONTENT_LANGUAGE,
					REVISIONABLE_FLAG,
					OWNER_DELETE_FLAG,
					OWNER_WRITE_FLAG,
					OWNER_INHERIT_DELETE_FLAG,
					OWNER_INHERIT_WRITE_FLAG,
					LOGGING_FLAG,
					HAS_LOCKS,
					HAS_DEAD_PROPERTIES,
					HAS_SUBSCRIPTIONS,
					QUOTA_LOCKED,
					FILE_SIZE,
					QUOTA,
					PRE_MOVE_NAME,
					TRASHCAN_PATH,
					HIGHEST_VERSION,
					VERSIONING_FLAGS,
					LIFECYCLE_STATE,
					ENTRY_ID
			}),
			false,
			new DbVersion(7,2,103));

	public static final Index XYF_FILES_U4 = new Index(new Column[] {FILE_ID, FILE_TYPE_CODE},Index.UNIQUE, new DbVersion(7,2,145)); 

	/**
	 * Each of the three principal columns references XYF_PRINCIPAL_LOOKUPS.INTERNAL_PRINCIPAL_ID,
	 * so initializing this class also initializes XYF_PRINCIPAL_LOOKUPS.
	 */
	public static final ReferenceKeyConstraint XYF_FILES_FK1 = new ReferenceKeyConstraint(OWNER_PRINCIPAL_ID, XYF_PRINCIPAL_LOOKUPS.getInstance(), XYF_PRINCIPAL_LOOKUPS.INTERNAL_PRINCIPAL_ID, false, new DbVersion(4, 3, 25));
	public static final ReferenceKeyConstraint XYF_FILES_FK2 = new ReferenceKeyConstraint(CREATED_BY, XYF_PRINCIPAL_LOOKUPS.getInstance(), XYF_PRINCIPAL_LOOKUPS.INTERNAL_PRINCIPAL_ID, false, new DbVersion(4, 3, 25));
	public static final ReferenceKeyConstraint XYF_FILES_FK3 = new ReferenceKeyConstraint(LAST_UPDATED_BY, XYF_PRINCIPAL_LOOKUPS.getInstance(), XYF_PRINCIPAL_LOOKUPS.INTERNAL_PRINCIPAL_ID, false, new DbVersion(4, 3, 25));

	/**
	 * Codes allowed in FILE_TYPE_CODE, read by XYF_FILES_C1; the array is declared above C1 so
	 * that it is filled before C1 is built.
	 */
	static String[] l_FileTypeValues= {"D","F","N","L"};
	public static final ValueConstraint XYF_FILES_C1 = new ValueConstraint(FILE_TYPE_CODE, l_FileTypeValues);
	/**
	 * Only REVISIONABLE_FLAG, OWNER_DELETE_FLAG and OWNER_WRITE_FLAG get a BooleanConstraint here;
	 * the other boolean columns have none in this class.
	 */
	public static final ValueConstraint XYF_FILES_C2 = new BooleanConstraint(REVISIONABLE_FLAG);
	public static final ValueConstraint XYF_FILES_C3 = new BooleanConstraint(OWNER_DELETE_FLAG);
	public static final ValueConstraint XYF_FILES_C4 = new BooleanConstraint(OWNER_WRITE_FLAG);

	/**
	 * Builds a new descriptor on every call. The constructor is private, so this is how other
	 * classes, such as XYF_FILE_LOCKS for its foreign key, get one.
	 */
	public static SqlTable getInstance() {
		return new XYF_FILES();
	}

	/**
	 * Runs after the static fields above, once per class initialization, and registers this
	 * class's identifier string with ClassVersionCache.
	 */
	static 
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XYF_FILES.java#33 $");
	}

	private XYF_FILES()
	{
	}

}
