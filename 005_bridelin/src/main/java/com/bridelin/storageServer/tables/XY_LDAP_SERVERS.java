/*
 * Defines a tiny table of LDAP server entries: ID, SERVER, PORT, SSL_ENABLED_FLAG and
 * SEQUENCE_NUMBER, all NOT_NULL. Besides the primary key on ID, two unique indexes forbid a
 * repeated server/port/SSL combination and a repeated sequence number. Ordinals run from 0 for ID
 * to 4 for SEQUENCE_NUMBER.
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

public class XY_LDAP_SERVERS extends TinyTable
	{
	public static final DbVersion TABLE_VERSION = new DbVersion(4,2,13);
	private static int colCtr=0;

	public static final IntColumn ID = new IntColumn(NOT_NULL,colCtr++,TABLE_VERSION);
	public static final AsciiColumn SERVER = new AsciiColumn(NOT_NULL,colCtr++,TABLE_VERSION);
	public static final IntColumn PORT = new IntColumn(NOT_NULL,colCtr++,TABLE_VERSION);
	public static final BridelinBooleanColumn SSL_ENABLED_FLAG = new BridelinBooleanColumn(NOT_NULL,colCtr++,TABLE_VERSION);
	public static final IntColumn SEQUENCE_NUMBER = new IntColumn(NOT_NULL,colCtr++,TABLE_VERSION);

	/**
	 * The last three numbers of this index's six-part version match the start of XY_LDAP_SVRS_U1,
	 * which covers the same ID column.
	 */
	public static final Index XY_LDAP_SVRS_U1$1 = new Index(new Column[] { ID }, Index.UNIQUE, new DbVersion(4,2,13,4,3,25));

	public static final PrimaryKeyConstraint XY_LDAP_SVRS_U1 = new PrimaryKeyConstraint(ID,new DbVersion(4,3,25));
	/**
	 * Uniqueness spans all three columns together, so one server and port may occur twice only if
	 * one row has SSL enabled and the other does not.
	 */
	public static final Index XY_LDAP_SVRS_U2 = new Index(SERVER, PORT, SSL_ENABLED_FLAG, Index.UNIQUE, TABLE_VERSION);
	/**
	 * No two rows may share a SEQUENCE_NUMBER, whichever server they name.
	 */
	public static final Index XY_LDAP_SVRS_U3 = new Index(SEQUENCE_NUMBER, Index.UNIQUE, TABLE_VERSION);

	public static SqlTable getInstance() { return new XY_LDAP_SERVERS(); }
	static
		{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_LDAP_SERVERS.java#18 $");
		}

	private XY_LDAP_SERVERS()
		{}
	}
