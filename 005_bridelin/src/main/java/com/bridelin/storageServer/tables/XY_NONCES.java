/*
 * Defines a small table of nonces, keyed by nonce and IP address, with a NONCE_TIME value indexed
 * non-uniquely. Each of the three fields appears twice. The unsuffixed columns are NOT_NULL and
 * versioned 4,3,25. The $1 columns have no NOT_NULL flag, and their six-part versions end at
 * 4,3,25.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ShortAsciiColumn;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;

public class XY_NONCES extends SmallTable
	{
	public static final DbVersion TABLE_VERSION = new DbVersion(4,1,0);
	private static int colCtr=0;

	/**
	 * The three unsuffixed columns take ordinals 0 to 2, so the $1 columns get 3 to 5 by
	 * declaration order.
	 */
	public static final ShortAsciiColumn NONCE = new ShortAsciiColumn(NOT_NULL,colCtr++,new DbVersion(4,3,25));
	public static final ShortAsciiColumn IPADDRESS = new ShortAsciiColumn(NOT_NULL,colCtr++,new DbVersion(4,3,25));
	public static final BigIntColumn NONCE_TIME = new BigIntColumn(NOT_NULL,colCtr++,new DbVersion(4,3,25));
	/**
	 * NONCE_TIME$1 is ordinal 3, IPADDRESS$1 is 4 and NONCE$1 is 5. This is the reverse of their
	 * unsuffixed counterparts.
	 */
	public static final BigIntColumn NONCE_TIME$1 = new BigIntColumn(colCtr++,new DbVersion(4,1,0,4,3,25));
	public static final ShortAsciiColumn IPADDRESS$1 = new ShortAsciiColumn(colCtr++,new DbVersion(4,1,0,4,3,25));
	public static final ShortAsciiColumn NONCE$1 = new ShortAsciiColumn(colCtr++,new DbVersion(4,1,0,4,3,25));

	public static final PrimaryKeyConstraint XY_NONCES_U1 = new PrimaryKeyConstraint(NONCE,IPADDRESS,new DbVersion(4,3,25));
	/**
	 * The index is NOT_UNIQUE, so many nonces may share a NONCE_TIME.
	 */
	public static final Index XY_NONCES_N1 = new Index(NONCE_TIME, Index.NOT_UNIQUE, new DbVersion(4,3,25));

	public static SqlTable getInstance() { return new XY_NONCES(); }
	static
		{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_NONCES.java#23 $");
		}

	private XY_NONCES()
		{}
	}
