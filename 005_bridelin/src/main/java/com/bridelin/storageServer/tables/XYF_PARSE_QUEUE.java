/*
 * Declares the columns, primary key and indexes of a queue table keyed by REQUEST_ID, each tied to
 * a DbVersion. The static block numbers columns from a shared counter in creation order and builds
 * each index after the columns it uses. Three non-unique indexes have ranges ending at 7.2.143,
 * the version where U7 and U8 start, so the index set changes at that version while the columns
 * stay the same.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TimestampPreciseColumn;

public class XYF_PARSE_QUEUE extends MediumTable
  {
	/**
	 * Columns and constraints tagged with this exist from the table's first version; later
	 * additions carry their own versions.
	 */
	public static final DbVersion TABLE_VERSION = new DbVersion(7,2,129);
	private static int colCtr = 0;
	public static final IntColumn        REQUEST_ID;
	public static final IntColumn        PATH_ID;
	public static final IntColumn        OPERATION;
  public static final IntColumn        OWNER;
  public static final TimestampPreciseColumn   INSERTED;
  public static final TimestampPreciseColumn   ACQUIRED; 
	public static final IntColumn        SOURCE_OPERATION;
  public static final IntColumn        PRIMARY_INDEX_ID;
  public static final IntColumn        SECONDARY_INDEX_ID;
  
	public static final Index            XYF_PARSE_QUEUE_U3; 
	public static final Index            XYF_PARSE_QUEUE_U4;
  public static final Index            XYF_PARSE_QUEUE_U5;
	public static final PrimaryKeyConstraint  XYF_PARSE_QUEUE_U1; 
  public static final Index            XYF_PARSE_QUEUE_U2; 
  
	public static final Index             XYF_PARSE_QUEUE_U6;
	public static final Index             XYF_PARSE_QUEUE_U7;
	public static final Index             XYF_PARSE_QUEUE_U8;

	public static SqlTable getInstance(){return new XYF_PARSE_QUEUE();}
	private XYF_PARSE_QUEUE(){}
  
	static
    {
    REQUEST_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    PATH_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    OPERATION = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    OWNER = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    INSERTED = new TimestampPreciseColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    // ACQUIRED is the only column among the first six built without NOT_NULL.
    ACQUIRED = new TimestampPreciseColumn(colCtr++, TABLE_VERSION);
    // The three columns added at 7.2.139 take positions 6 to 8; SOURCE_OPERATION and
    // PRIMARY_INDEX_ID are NOT_NULL, while SECONDARY_INDEX_ID is not.
    SOURCE_OPERATION = new IntColumn(NOT_NULL, colCtr++, new DbVersion(7,2,139));
    PRIMARY_INDEX_ID = new IntColumn(NOT_NULL, colCtr++, new DbVersion(7,2,139));
    SECONDARY_INDEX_ID = new IntColumn(colCtr++, new DbVersion(7,2,139));
    
		XYF_PARSE_QUEUE_U3 = new Index(OWNER, Index.NOT_UNIQUE, new DbVersion(7,2,129,7,2,143));   
		// Starts at 7.2.140, one step after its two columns appear at 7.2.139, and ends at 7.2.143
		// together with U3 and U5.
		XYF_PARSE_QUEUE_U4 = new Index(SOURCE_OPERATION, PRIMARY_INDEX_ID, Index.NOT_UNIQUE, new DbVersion(7,2,140,7,2,143));
    XYF_PARSE_QUEUE_U5 = new Index(PRIMARY_INDEX_ID, Index.NOT_UNIQUE, new DbVersion(7,2,139,7,2,143));
    
		XYF_PARSE_QUEUE_U1 = new PrimaryKeyConstraint(REQUEST_ID, TABLE_VERSION);
    // The only index declared UNIQUE here: no two rows may share both PATH_ID and OPERATION, on
    // top of the REQUEST_ID primary key.
    XYF_PARSE_QUEUE_U2 = new Index(PATH_ID, OPERATION, Index.UNIQUE, TABLE_VERSION);

    XYF_PARSE_QUEUE_U6 = new Index(SECONDARY_INDEX_ID, Index.NOT_UNIQUE, new DbVersion(7,2,139));
    // From 7.2.143 this index covers PRIMARY_INDEX_ID, SOURCE_OPERATION and OWNER, the columns of
    // U3, U4 and U5, whose ranges end at that version.
    XYF_PARSE_QUEUE_U7 = new Index(PRIMARY_INDEX_ID, SOURCE_OPERATION, OWNER,Index.NOT_UNIQUE, new DbVersion(7,2,143));
	
    // INSERTED gets an index only from 7.2.143, although the column exists from 7.2.129.
    XYF_PARSE_QUEUE_U8 = new Index(INSERTED, Index.NOT_UNIQUE, new DbVersion(7,2,143));
    
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XYF_PARSE_QUEUE.java#7 $");
		}	
	}
