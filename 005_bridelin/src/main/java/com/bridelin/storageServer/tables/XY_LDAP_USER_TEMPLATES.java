/*
 * Defines a tiny table of LDAP user templates that pairs a mapped value and a MAPPING_TYPE with a
 * TEMPLATE_NAME and a per-type SEQUENCE_NUMBER. VALUE and LDAP_VALUE hold the same role at
 * different versions: VALUE's six-part version ends at 4,3,31, where LDAP_VALUE begins. The index
 * pairs follow the same pattern.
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

public class XY_LDAP_USER_TEMPLATES extends TinyTable
	{
	public static final DbVersion TABLE_VERSION = new DbVersion(4,3,15);
	private static int colCtr=0;

	public static final IntColumn ID = new IntColumn(NOT_NULL,colCtr++,TABLE_VERSION);
	/**
	 * LDAP_VALUE takes ordinal 1 because of its position, even though its version is later than
	 * the columns around it.
	 */
	public static final AsciiColumn LDAP_VALUE = new AsciiColumn(NOT_NULL,colCtr++,new DbVersion(4,3,31));
	public static final AsciiColumn TEMPLATE_NAME = new AsciiColumn(NOT_NULL,colCtr++,TABLE_VERSION);
	public static final IntColumn SEQUENCE_NUMBER = new IntColumn(NOT_NULL,colCtr++,TABLE_VERSION);
	public static final AsciiColumn MAPPING_TYPE = new AsciiColumn(NOT_NULL,colCtr++,TABLE_VERSION);
	public static final AsciiColumn VALUE = new AsciiColumn(NOT_NULL, colCtr++, new DbVersion(4,3,15,4,3,31));

	public static final Index XY_LDAP_TMPLT_U1$1 = new Index(new Column[] { ID }, Index.UNIQUE, new DbVersion(4,3,15,4,3,25));
        /**
         * Same column shape as XY_LDAP_TMPLT_U2, but built on VALUE; its six-part version ends
         * where that index starts.
         */
        public static final Index XY_LDAP_TMPLT_U2$1 = new Index(VALUE, MAPPING_TYPE, Index.UNIQUE, new DbVersion(4,3,15,4,3,31));

	public static final PrimaryKeyConstraint XY_LDAP_TMPLT_U1 = new PrimaryKeyConstraint(ID,new DbVersion(4,3,25));
	/**
	 * A given LDAP_VALUE can map to only one row per MAPPING_TYPE.
	 */
	public static final Index XY_LDAP_TMPLT_U2 = new Index(LDAP_VALUE, MAPPING_TYPE, Index.UNIQUE, new DbVersion(4,3,31));
	/**
	 * Sequence numbers are unique within a mapping type only, so rows of two different types may
	 * both hold sequence number 1.
	 */
	public static final Index XY_LDAP_TMPLT_U3 = new Index(SEQUENCE_NUMBER, MAPPING_TYPE, Index.UNIQUE, TABLE_VERSION);

	public static SqlTable getInstance() { return new XY_LDAP_USER_TEMPLATES(); }
	static
		{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_LDAP_USER_TEMPLATES.java#14 $");
		}

	private XY_LDAP_USER_TEMPLATES()
		{}
	}
