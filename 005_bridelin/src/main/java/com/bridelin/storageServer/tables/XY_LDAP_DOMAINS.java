/*
 * Defines a tiny table of LDAP domains keyed by DOMAIN_NAME, with a description, a DN and a DN
 * type flag. Columns are numbered from colCtr in declaration order. The primary key carries its
 * own version, later than TABLE_VERSION.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.AsciiColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TinyTable;
import com.bridelin.common.dbAbstract.UTF8Column;

public class XY_LDAP_DOMAINS extends TinyTable
	{
	public static final DbVersion TABLE_VERSION = new DbVersion(4,1,0);
	private static int colCtr=0;

	public static final UTF8Column DOMAIN_NAME = new UTF8Column(NOT_NULL,colCtr++,TABLE_VERSION);
	/**
	 * DOMAIN_DESC is the only column here built without NOT_NULL, through the two-argument
	 * constructor.
	 */
	public static final UTF8Column DOMAIN_DESC = new UTF8Column(colCtr++,TABLE_VERSION);
	public static final AsciiColumn DN = new AsciiColumn(NOT_NULL,colCtr++,TABLE_VERSION);
	public static final AsciiColumn DN_TYPE_FLAG = new AsciiColumn(NOT_NULL,colCtr++,TABLE_VERSION);

	/**
	 * Keying on DOMAIN_NAME means each domain name can appear in only one row.
	 */
	public static final PrimaryKeyConstraint XY_LDAP_DOMAINS_U1 = new PrimaryKeyConstraint(DOMAIN_NAME,new DbVersion(4,3,25));

	public static SqlTable getInstance() { return new XY_LDAP_DOMAINS(); }
	static
		{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_LDAP_DOMAINS.java#23 $");
		}

	private XY_LDAP_DOMAINS()
		{}
	}
