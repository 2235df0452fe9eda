/*
 * Declares a private groups table schema as static column, index and primary-key descriptors, each
 * tagged with a DbVersion, and hands out table objects through getInstance. Several descriptors
 * come in groups over the same columns whose version numbers chain, one descriptor's last triple
 * equalling another's first, and the static block registers the class only after all of them
 * exist.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.PrincipalIdColumn;
import com.bridelin.common.dbAbstract.ShortAsciiColumn;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TimestampColumn;
import com.bridelin.common.dbAbstract.UTF8Column;

public class XY_PRIVATE_GROUPS extends SmallTable 
{
	public static final DbVersion TABLE_VERSION = new DbVersion(4,2,4);

	/**
	 * Numbers the twelve columns 0 to 11 in declaration order, from GROUP_PRINCIPAL_ID to
	 * SHORT_ID; adding a column anywhere but the end renumbers those after it.
	 */
	private static int colCtr = 0;
		
	public static final IntColumn				GROUP_PRINCIPAL_ID				= new IntColumn(NOT_NULL, colCtr++, new DbVersion(5,1,16));
	public static final UTF8Column				DISPLAY_NAME					= new UTF8Column(NOT_NULL, colCtr++, TABLE_VERSION);
	public static final IntColumn				OWNER_PRINCIPAL_ID				= new IntColumn(NOT_NULL, colCtr++, new DbVersion(5,1,16));
	public static final TimestampColumn			CREATION_DATE					= new TimestampColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	/**
	 * Its DbVersion 4,3,31 is the same triple that ends the six-number version of PASSWORD below.
	 */
	public static final UTF8Column				GROUP_PASSWORD					= new UTF8Column(colCtr++, new DbVersion(4,3,31));
	public static final ShortAsciiColumn		GROUP_KEY						= new ShortAsciiColumn(NOT_NULL, colCtr++, TABLE_VERSION);
	public static final TimestampColumn       	EXPIRATION_DATE					= new TimestampColumn(colCtr++, TABLE_VERSION);
	public static final ShortAsciiColumn        PG_TYPE                         = new ShortAsciiColumn(NOT_NULL,colCtr++, new DbVersion(7,0,28));	
    public static final UTF8Column              PASSWORD                        = new UTF8Column(colCtr++, new DbVersion(4,2,4,4,3,31));
    /**
     * Both $1 columns are PrincipalIdColumns whose six-number versions end with 5,1,16, the triple
     * the IntColumns GROUP_PRINCIPAL_ID and OWNER_PRINCIPAL_ID use; no index or key here names the
     * $1 columns.
     */
    public static final PrincipalIdColumn       GROUP_PRINCIPAL_ID$1            = new PrincipalIdColumn(NOT_NULL,colCtr++, new DbVersion(4,2,4,5,1,16));
    public static final PrincipalIdColumn       OWNER_PRINCIPAL_ID$1            = new PrincipalIdColumn(NOT_NULL,colCtr++, new DbVersion(4,2,4,5,1,16));
    public static final ShortAsciiColumn        SHORT_ID                        = new ShortAsciiColumn(NOT_NULL,colCtr++, new DbVersion(4,2,4,7,1,10));

	/**
	 * Shares GROUP_PRINCIPAL_ID with the primary key XY_PR_GRPS_U1, and the last triple of its
	 * version, 4,3,25, is that key's version.
	 */
	public static final Index					XY_PR_GRPS_U1$1					= new Index(new Column[] {GROUP_PRINCIPAL_ID}, Index.UNIQUE, new DbVersion(4,2,4,4,3,25));

	public static final Index                   XY_PR_GRPS_N2                   = new Index(OWNER_PRINCIPAL_ID, Index.NOT_UNIQUE, new DbVersion(5,0,17,5,1,13));

	public static final Index                   XY_PR_GRPS_U3$1                 = new Index(SHORT_ID, Index.UNIQUE, new DbVersion(4,2,4,7,1,10));

	/**
	 * Three descriptors cover OWNER_PRINCIPAL_ID and DISPLAY_NAME: this one's version ends at
	 * 7,1,10, where XY_PR_GRPS_U3$2 starts, and U3$2 ends at 7,1,42, where XY_PR_GRPS_U3 starts
	 * and adds PG_TYPE as a third column.
	 */
	public static final Index					XY_PR_GRPS_U4					= new Index(OWNER_PRINCIPAL_ID, DISPLAY_NAME, Index.UNIQUE, new DbVersion(5,1,13,7,1,10));	

	public static final PrimaryKeyConstraint 	XY_PR_GRPS_U1					= new PrimaryKeyConstraint(GROUP_PRINCIPAL_ID, new DbVersion(4,3,25));

	public static final Index					XY_PR_GRPS_U2					= new Index(GROUP_KEY, Index.UNIQUE, TABLE_VERSION);	
		
	public static final Index                   XY_PR_GRPS_U3$2                 = new Index(OWNER_PRINCIPAL_ID, DISPLAY_NAME, Index.UNIQUE, new DbVersion(7,1,10,7,1,42));

    public static final Index                   XY_PR_GRPS_U3                   = new Index(OWNER_PRINCIPAL_ID, DISPLAY_NAME, PG_TYPE, Index.UNIQUE, new DbVersion(7,1,42));

	/** An index on the expiration date */
	public static final Index					XY_PR_GRPS_N1					= new Index(EXPIRATION_DATE, Index.NOT_UNIQUE, TABLE_VERSION);

	/**
	 * This is to get a database object for the table
	 * @return The PrivateGroups DB object
	 */
	public static SqlTable getInstance() { return new XY_PRIVATE_GROUPS(); }
    
	/** Creates a new instance of XY_PRIVATE_GROUPS */
	private XY_PRIVATE_GROUPS() { }

	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_PRIVATE_GROUPS.java#25 $");
	}
}
