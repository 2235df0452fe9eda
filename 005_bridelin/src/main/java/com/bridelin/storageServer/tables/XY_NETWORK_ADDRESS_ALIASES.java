/*
 * Defines a tiny table mapping a host and port, along with a protocol number, to a
 * VIRTUAL_SERVER_ID and a PRIMARY_FLAG, with every column NOT_NULL. HOST and PORT together form
 * the key, so each host/port pair resolves to one row. Ordinals run from 0 for PROTOCOL to 4 for
 * PRIMARY_FLAG.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.AsciiColumn;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TinyTable;
import com.bridelin.common.dbAbstract.BridelinBooleanColumn;

public class XY_NETWORK_ADDRESS_ALIASES extends TinyTable
	{
	public static final DbVersion TABLE_VERSION = new DbVersion(4,1,0);
	private static int colCtr=0;

	public static final IntColumn PROTOCOL = new IntColumn(NOT_NULL,colCtr++,TABLE_VERSION);
	public static final AsciiColumn HOST = new AsciiColumn(NOT_NULL,colCtr++,TABLE_VERSION);
	public static final IntColumn PORT = new IntColumn(NOT_NULL,colCtr++,TABLE_VERSION);
	public static final IntColumn VIRTUAL_SERVER_ID = new IntColumn(NOT_NULL,colCtr++,TABLE_VERSION);
	public static final BridelinBooleanColumn PRIMARY_FLAG = new BridelinBooleanColumn(NOT_NULL,colCtr++,TABLE_VERSION);

	/**
	 * This index covers the same two columns as XY_NWK_ADD_ALS_U1; the last three numbers of its
	 * six-part version equal that key's starting version.
	 */
	public static final Index XY_NWK_ADD_ALS_U1$1 = new Index(new Column[] { HOST, PORT }, Index.UNIQUE, new DbVersion(4,1,0,4,3,25));

	/**
	 * PROTOCOL is not part of the key, so the same host and port cannot be stored twice even with
	 * different protocols.
	 */
	public static final PrimaryKeyConstraint XY_NWK_ADD_ALS_U1 = new PrimaryKeyConstraint(HOST,PORT,new DbVersion(4,3,25));

	public static SqlTable getInstance() { return new XY_NETWORK_ADDRESS_ALIASES(); }
	static
		{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_NETWORK_ADDRESS_ALIASES.java#28 $");
		}

	private XY_NETWORK_ADDRESS_ALIASES()
		{}
	}
