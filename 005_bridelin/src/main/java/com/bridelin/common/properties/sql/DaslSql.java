/*
 * Builds PostgreSQL WHERE, FROM and ORDER BY fragments for DASL searches. It appends text to the
 * where, from and order-by buffers of a DaslSqlConstructor and pushes matching bind values onto
 * its where-bind list. There are three families of routines. Built-in WebDAV properties map to
 * columns on the XF and XU aliases through columnLookupByPropertyID. Dead properties are rows of
 * XYF_PROPERTIES matched through correlated EXISTS or NOT IN sub-selects. Indexed properties are
 * read from XFIP columns named by data type and column number. Because binds are positional, each
 * routine pushes its bind values in the same order as the '?' markers it writes, so callers must
 * invoke routines in the order their fragments should appear.
 */
package com.bridelin.common.properties.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCUtil;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.util.BigDecimalValueParser;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.api.BadRequestException;
import com.bridelin.webdav.dasl.DaslSqlConstructor;
import com.bridelin.webdav.properties.AccessLoggingProperty;
import com.bridelin.webdav.properties.ContentLengthProperty;
import com.bridelin.webdav.properties.CreatedByProperty;
import com.bridelin.webdav.properties.CreationDateProperty;
import com.bridelin.webdav.properties.DisplayNameProperty;
import com.bridelin.webdav.properties.FullPathProperty;
import com.bridelin.webdav.properties.GetContentLanguageProperty;
import com.bridelin.webdav.properties.GetContentTypeProperty;
import com.bridelin.webdav.properties.LastModifiedByProperty;
import com.bridelin.webdav.properties.LastModifiedProperty;
import com.bridelin.webdav.properties.LatestVersionProperty;
import com.bridelin.webdav.properties.OwnerProperty;
import com.bridelin.webdav.properties.QuotaAvailableBytesProperty;
import com.bridelin.webdav.properties.QuotaProperty;
import com.bridelin.webdav.properties.QuotaUsedBytesProperty;
import com.bridelin.webdav.properties.ResourceTypeProperty;
import com.bridelin.webdav.properties.VersionProperty;
import com.bridelin.webdav.properties.VersioningProperty;
import com.bridelin.webdav.properties.XGetContentTypeProperty;

import java.text.ParseException;

/**
 * Holds no instance state; every routine writes only into the DaslSqlConstructor it is given, so
 * one instance can serve many queries as long as each query gets its own constructor.
 */
public class DaslSql
{
	/**
	 * Selectors for the XYF_PROPERTIES value column that a dead property is compared or sorted on,
	 * resolved by getColumnName and getWhereColumnName; for example 1 gives .NUMBER_VALUE.
	 */
	public static final int DEAD_PROP_STRING_COLUMN = 0;
	public static final int DEAD_PROP_LONG_COLUMN = 1;
	public static final int DEAD_PROP_TIMESTAMP_COLUMN = 2;
	public static final int DEAD_PROP_SHORT_STRING_COLUMN = 3;
	public static final int DEAD_PROP_BIG_DECIMAL_COLUMN = 4;

	/**
	 * Values of the "defined on" argument: 0 leaves resources unfiltered, 1 limits to rows with
	 * FILE_TYPE_CODE 'F', 2 to rows with 'D'.
	 */
	public static final int DEFINED_ALL_RESOURCES = 0;
	public static final int DEFINED_FILES_ONLY = 1;
	public static final int DEFINED_DIRS_ONLY = 2;

	//File version table aliases
	private static final String ETAG_ORDERBY_TABLE_ALIAS = "XFVEOB";
	/**
	 * Each join that adds XYF_FILE_VERSIONS uses its own alias, so an eTag order-by, an eTag
	 * condition and a version condition can share one FROM clause without clashing. Because the
	 * alias is fixed, each of those joins can appear once per query.
	 */
	private static final String ETAG_WHERE_TABLE_ALIAS = "XFVEW";
	private static final String VERSION_WHERE_TABLE_ALIAS = "XFVVW";

	static {ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/properties/sql/DaslSql.java#28 $");}

	/**
	 * Both unsupported routines throw BadRequestException before touching the constructor, so a
	 * rejected property leaves the query text unchanged.
	 */
	public void unsupportedOrderBySql(DaslSqlConstructor p_sqlConstr) throws ParseException, BadRequestException {throw new BadRequestException("DaslSql:318  This property does not support orderby");}	
	public int unsupportedWhereSql(DaslSqlConstructor p_sqlConstr, String p_value, int p_operator, boolean p_isCaseSensitive, boolean p_isNot) throws ParseException, BadRequestException {throw new BadRequestException("DaslSql:327  Property not supported in where clause");}
	/**
	 * Returned for the caller to append after an order-by expression; none of the order-by
	 * routines here add a direction themselves.
	 */
	public String getDescending(){return " DESC ";}
	
	/**
	 * Appends a stand-alone predicate: 0 yields the always-true "1 = 1" so the caller can keep
	 * chaining with AND, 1 and 2 test the file type code, and any other value appends nothing.
	 */
	public void webdavPropertyIsDefinedSql(DaslSqlConstructor p_sqlConstr, int p_isDefined) throws ParseException
	{
		if (p_isDefined==DEFINED_ALL_RESOURCES)
			p_sqlConstr.getWhere().append("1 = 1 ");
		else if (p_isDefined==DEFINED_FILES_ONLY)
			p_sqlConstr.getWhere().append("XF.FILE_TYPE_CODE = 'F' ");
		else if (p_isDefined==DEFINED_DIRS_ONLY)
			p_sqlConstr.getWhere().append("XF.FILE_TYPE_CODE = 'D' ");
	}

	/************************************************************************************************************************************************
		Query builder for WebDAV properties.  These routines should NOT be used with dead 
		properties or indexed properties.
	************************************************************************************************************************************************/

	public void webdavPropertyIsNonNullDefinedSql(DaslSqlConstructor p_sqlConstr, int p_isDefined, PropertyID p_propID) throws ParseException, InternalException
	{
		// The type predicate comes first so the following "AND" has a left operand; for example,
		// with 1 and the content length property the text reads "XF.FILE_TYPE_CODE = 'F' AND
		// XF.FILE_SIZE IS NOT NULL ".
		webdavPropertyIsDefinedSql(p_sqlConstr, p_isDefined);
		p_sqlConstr.getWhere().append("AND ");
		p_sqlConstr.getWhere().append(columnLookupByPropertyID(p_propID));
		p_sqlConstr.getWhere().append(" IS NOT NULL ");	
	}
	
	/**
	 * Appends only the sort expression, wrapped in UPPER when case-insensitive, such as "
	 * UPPER(XU.FILE_NAME) " for the display name; separators between keys and the direction are
	 * left to the caller.
	 */
	public void webdavPropertyOrderBySql(DaslSqlConstructor p_sqlConstr, boolean p_isCaseSensitive, PropertyID p_propID) throws ParseException, InternalException
	{
		if(!p_isCaseSensitive)
			p_sqlConstr.getOrderBy().append(" UPPER(");
		p_sqlConstr.getOrderBy().append(columnLookupByPropertyID(p_propID));
		if(!p_isCaseSensitive)
			p_sqlConstr.getOrderBy().append(") ");
	}

	/**
	 * Delegates the SQL text to unBoundWebdavPropertyStringWhereSql and then pushes exactly one
	 * trimmed bind for its single '?'. For LIKE (code 5) the value is passed through
	 * escapeDavLikeString before being bound. Here the bind is a plain String.
	 */
	public void webdavPropertyStringWhereSql(DaslSqlConstructor p_sqlConstr, String p_value, int p_operator, boolean p_isCaseSensitive, int p_isDefined, PropertyID p_propID, boolean p_isNot) throws ParseException, InternalException, BadRequestException
	{
		unBoundWebdavPropertyStringWhereSql(p_sqlConstr, p_operator, p_isCaseSensitive, p_isDefined, p_propID, p_isNot);

		if(p_operator == 5)
			p_sqlConstr.getWhereBinds().addElement(escapeDavLikeString(p_value.trim()));
		else
			p_sqlConstr.getWhereBinds().addElement(p_value.trim());
	}

	/**
	 * Convenience overload that always trims the value before binding.
	 */
	public void webdavPropertyUtfStringWhereSql(DaslSqlConstructor p_sqlConstr, String p_value, int p_operator, boolean p_isCaseSensitive, int p_isDefined, PropertyID p_propID, boolean p_isNot) throws ParseException, InternalException, BadRequestException
	{
		webdavPropertyUtfStringWhereSql(p_sqlConstr, p_value, p_operator, p_isCaseSensitive, p_isDefined, p_propID, p_isNot, true);
	}

	/**
	 * Same text as webdavPropertyStringWhereSql, but the bind is pushed wrapped in a one-element
	 * String array, and trimming can be turned off with p_trim.
	 */
	public void webdavPropertyUtfStringWhereSql(DaslSqlConstructor p_sqlConstr, String p_value, int p_operator, boolean p_isCaseSensitive, int p_isDefined, PropertyID p_propID, boolean p_isNot, boolean p_trim) throws ParseException, InternalException, BadRequestException
	{
		unBoundWebdavPropertyStringWhereSql(p_sqlConstr, p_operator, p_isCaseSensitive, p_isDefined, p_propID, p_isNot);

		String l_value = (p_trim ? p_value.trim() : p_value);
		if(p_operator == 5)		// The following checks correctly for "equals" as well
			p_sqlConstr.getWhereBinds().addElement(new String[] {escapeDavLikeString(l_value)});
		else
			p_sqlConstr.getWhereBinds().addElement(new String[] {l_value});
	}

	// The following uses a different query which is cast in p_sqlCounter to avoid
	// conflicts with any other properties used in the query.
	public void webdavPropertyPrincipalStringOrderBySql(DaslSqlConstructor p_sqlConstr, boolean p_isCaseSensitive, PropertyID p_propID, Integer p_sqlCounter, boolean p_createJoin) throws ParseException, InternalException, BadRequestException
	{
		// The principal lookup table is joined under an alias suffixed with the counter, for
		// example counter 2 gives XPLA2, joined where the property's column equals
		// XPLA2.INTERNAL_PRINCIPAL_ID. Passing false for p_createJoin reuses a join made earlier
		// with the same counter.
		if(p_createJoin)
		{
			p_sqlConstr.getFrom().append(" JOIN XYF_PRINCIPAL_LOOKUP_ALIASES XPLA");
			p_sqlConstr.getFrom().append(p_sqlCounter);
			p_sqlConstr.getFrom().append(" ON (");
			p_sqlConstr.getFrom().append(columnLookupByPropertyID(p_propID));
			p_sqlConstr.getFrom().append(" = XPLA");
			p_sqlConstr.getFrom().append(p_sqlCounter);
			p_sqlConstr.getFrom().append(".INTERNAL_PRINCIPAL_ID)");
		}
		// The sort key is the principal id text from the lookup table, not the internal id stored
		// on the file row.
		if(!p_isCaseSensitive)
			p_sqlConstr.getOrderBy().append(" UPPER(");
		p_sqlConstr.getOrderBy().append(" XPLA");
		p_sqlConstr.getOrderBy().append(p_sqlCounter);
		p_sqlConstr.getOrderBy().append(".PRINCIPAL_ID");
		if(!p_isCaseSensitive)
			p_sqlConstr.getOrderBy().append(") ");
	}
	
	// The following uses a different query which is cast in p_sqlCounter to avoid
	// conflicts with any other properties used in the query.
	public void webdavPropertyPrincipalStringWhereSql(DaslSqlConstructor p_sqlConstr, String p_value, int p_operator, boolean p_isCaseSensitive, int p_isDefined, PropertyID p_propID, boolean p_isNot, Integer p_sqlCounter, boolean p_createJoin) throws ParseException, InternalException, BadRequestException
	{
		// Uses the same counter-suffixed join as the order-by routine; when both are used for one
		// property with one counter, only one of them should create the join.
		if(p_createJoin)
		{
			p_sqlConstr.getFrom().append(" JOIN XYF_PRINCIPAL_LOOKUP_ALIASES XPLA");
			p_sqlConstr.getFrom().append(p_sqlCounter);
			p_sqlConstr.getFrom().append(" ON (");
			p_sqlConstr.getFrom().append(columnLookupByPropertyID(p_propID));
			p_sqlConstr.getFrom().append(" = XPLA");
			p_sqlConstr.getFrom().append(p_sqlCounter);
			p_sqlConstr.getFrom().append(".INTERNAL_PRINCIPAL_ID)");
		}

		if(p_isNot) p_sqlConstr.getWhere().append(" NOT ");
		p_sqlConstr.getWhere().append("(");
		// When case-insensitive, only the column is wrapped in UPPER; the bind placeholder is left
		// bare and the value is upper-cased in Java below instead.
		p_sqlConstr.getWhere().append((p_isCaseSensitive ? "XPLA" : " UPPER(XPLA") ); 
		p_sqlConstr.getWhere().append(p_sqlCounter); 	
		p_sqlConstr.getWhere().append((p_isCaseSensitive ? ".PRINCIPAL_ID " : ".PRINCIPAL_ID) ") ); 
		p_sqlConstr.getWhere().append(operatorLookup(p_operator)); 
		p_sqlConstr.getWhere().append(" ");
		p_sqlConstr.getWhere().append(getStringBindVariable());	// Cast where binds
		p_sqlConstr.getWhere().append(" ");
		// The escape clause follows the placeholder only for LIKE, matching the escaping applied
		// to the bound value below.
		if (p_operator == 5) 
		{
			p_sqlConstr.getWhere().append(getLikeEscapeClause());
			p_sqlConstr.getWhere().append(" ");
		}	
		p_sqlConstr.getWhere().append(getDefinedOnTypeSql(p_isDefined)); 
		p_sqlConstr.getWhere().append(") ");	

		// The single bind is trimmed, escaped for LIKE, and upper-cased when case-insensitive, in
		// that order; for example " abc% " with LIKE and case-insensitive becomes the escaped form
		// of "abc%" in upper case.
		if(p_operator == 5)		// The following checks correctly for "equals" as well
			p_sqlConstr.getWhereBinds().addElement(new String[] {p_isCaseSensitive ? escapeDavLikeString(p_value.trim()) : escapeDavLikeString(p_value.trim()).toUpperCase()});
		else
			p_sqlConstr.getWhereBinds().addElement(new String[] {p_isCaseSensitive ? p_value.trim() : p_value.trim().toUpperCase()});
	}
	
	/**
	 * Wraps the key in a CASE so directories get a NULL sort value and only files are ordered by
	 * the column; where NULLs land follows the database's ordering rules.
	 */
	public void webdavPropertyFileOnlyOrderBySql(DaslSqlConstructor p_sqlConstr, boolean p_isCaseSensitive, PropertyID p_propID) throws ParseException, InternalException
	{
		p_sqlConstr.getOrderBy().append("CASE WHEN XF.FILE_TYPE_CODE = 'F' THEN ");
		if(!p_isCaseSensitive)
			p_sqlConstr.getOrderBy().append(" UPPER(");
		p_sqlConstr.getOrderBy().append(columnLookupByPropertyID(p_propID));
		if(!p_isCaseSensitive)
			p_sqlConstr.getOrderBy().append(") ");
		p_sqlConstr.getOrderBy().append(" ELSE NULL END");
	}

	/**
	 * Mirror of the file-only order-by: files get NULL and only directories are ordered by the
	 * column.
	 */
	public void webdavPropertyDirectoryOnlyOrderBySql(DaslSqlConstructor p_sqlConstr, boolean p_isCaseSensitive, PropertyID p_propID) throws ParseException, InternalException
	{	
		p_sqlConstr.getOrderBy().append(" CASE WHEN XF.FILE_TYPE_CODE = 'D' THEN ");
		if(!p_isCaseSensitive)
			p_sqlConstr.getOrderBy().append(" UPPER(");
		p_sqlConstr.getOrderBy().append(columnLookupByPropertyID(p_propID));
		if(!p_isCaseSensitive)
			p_sqlConstr.getOrderBy().append(") ");
		p_sqlConstr.getOrderBy().append(" ELSE NULL END ");
	}

	/**
	 * The WHERE text, including its '?', is appended before the value is checked, so a
	 * ParseException here leaves that text in the constructor without a matching bind.
	 */
	public void webdavPropertyBooleanWhereSql(DaslSqlConstructor p_sqlConstr, String p_value, int p_operator, boolean p_isCaseSensitive, int p_isDefined, PropertyID p_propID, boolean p_isNot) throws ParseException, InternalException
	{
		if(p_isNot) p_sqlConstr.getWhere().append(" NOT ");
		p_sqlConstr.getWhere().append("(");
		p_sqlConstr.getWhere().append(columnLookupByPropertyID(p_propID));
		p_sqlConstr.getWhere().append(" ");
		p_sqlConstr.getWhere().append(operatorLookup(p_operator));
		p_sqlConstr.getWhere().append(" ? ");
		p_sqlConstr.getWhere().append(getDefinedOnTypeSql(p_isDefined));
		p_sqlConstr.getWhere().append(") ");

		// LIKE is rejected for flags. The trimmed value "1" binds "Y" and "0" binds "N"; any other
		// value throws.
		if(p_operator == 5)
			throw new ParseException("DaslSql:204",0);
		else if(p_value.trim().equalsIgnoreCase("1"))
			p_sqlConstr.getWhereBinds().addElement("Y");
		else if(p_value.trim().equalsIgnoreCase("0"))
			p_sqlConstr.getWhereBinds().addElement("N");
		else
			throw new ParseException("DaslSql:212",0);
	}

	/**
	 * Writes "(column op ? [escape] [type filter])", optionally negated, and pushes one bind. That
	 * bind is a Long for comparisons and an escaped string for LIKE.
	 */
	public void webdavPropertyIntWhereSql(DaslSqlConstructor p_sqlConstr, String p_value, int p_operator, PropertyID p_propID, int p_isDefined, boolean p_isCaseSensitive, boolean p_isNot) throws ParseException, InternalException, BadRequestException
	{
		if(p_isNot) p_sqlConstr.getWhere().append(" NOT ");
		p_sqlConstr.getWhere().append("(");
		p_sqlConstr.getWhere().append(columnLookupByPropertyID(p_propID));
		p_sqlConstr.getWhere().append(" ");
		p_sqlConstr.getWhere().append(operatorLookup(p_operator));
		p_sqlConstr.getWhere().append(" ");
		p_sqlConstr.getWhere().append(getIntBindVariable());
		p_sqlConstr.getWhere().append(" ");
		if (p_operator == 5) 
		{
			p_sqlConstr.getWhere().append(getLikeEscapeClause());
			p_sqlConstr.getWhere().append(" ");
		}	
		p_sqlConstr.getWhere().append(getDefinedOnTypeSql(p_isDefined)); 		
		p_sqlConstr.getWhere().append(") ");

		if (p_operator == 5)
		{
			p_sqlConstr.getWhereBinds().addElement(escapeDavLikeString(p_value.trim() ) );
		}
		else
		{
			try
			{
				// For example " 42 " is trimmed and bound as Long 42; text that is not a valid
				// long is reported as ParseException "DaslSql:10" rather than
				// NumberFormatException.
				p_sqlConstr.getWhereBinds().addElement(new Long(p_value.trim()));
			}
			catch (NumberFormatException l_nfe)
			{
				throw new ParseException("DaslSql:10",0);
			}
		}
	}

	/**
	 * Unlike the other property routines, no parentheses are added around the condition here, and
	 * no type filter is applied.
	 */
	public void webdavPropertyDateWhereSql(DaslSqlConstructor p_sqlConstr, String p_value, int p_operator, PropertyID p_propID, boolean p_isCaseSensitive, boolean p_isNot)  throws ParseException, InternalException, BadRequestException
	{
		if (p_isNot) p_sqlConstr.getWhere().append(" NOT ");
		// For LIKE, the timestamp column is first rendered as ISO 8601 text by getDateToCharSql so
		// a text pattern can be matched against it.
		if(p_operator == 5)
		{
			p_sqlConstr.getWhere().append (getDateToCharSql( columnLookupByPropertyID(p_propID) ) );
			p_sqlConstr.getWhere().append (" LIKE ? ");
			p_sqlConstr.getWhere().append(getLikeEscapeClause());
			p_sqlConstr.getWhere().append(" ");
			p_sqlConstr.getWhereBinds().addElement(escapeDavLikeString(p_value.trim()));
		}
		else
		{
			p_sqlConstr.getWhere().append(columnLookupByPropertyID(p_propID));
			p_sqlConstr.getWhere().append(" ");
			p_sqlConstr.getWhere().append(operatorLookup(p_operator));
			p_sqlConstr.getWhere().append(" ? ");
			try
			{
				// The ISO 8601 text is converted to a timestamp bind so the database compares
				// instants; a NumberFormatException from the conversion becomes ParseException
				// "DaslSql:20".
				p_sqlConstr.getWhereBinds().addElement(WebdavUtil.convertISO8601ToTimeStamp(p_value.trim()));
			}
			catch (NumberFormatException l_nfe)
			{
				throw new ParseException("DaslSql:20",0);
			}			
		}
	}

	/**
	 * Builds " ( col >= ? AND col <= ? ) " when inclusive, or with > and < otherwise, pushing the
	 * start bind and then the end bind. Any negation is put before the whole group.
	 */
	public void webdavPropertyDateRangeSql(DaslSqlConstructor p_sqlConstr, String p_start, String p_end, boolean p_isInclusive, 
		PropertyID p_propID, boolean p_isNot) throws ParseException, InternalException, BadRequestException	
	{
		if(p_isNot)  p_sqlConstr.getWhere().append(" NOT "); 
		p_sqlConstr.getWhere().append (" ( ");

		// The inner calls get false for negation so NOT applies once to the parenthesized pair;
		// the case flag passed as true has no effect on the date comparison text.
		webdavPropertyDateWhereSql(p_sqlConstr, p_start, p_isInclusive ? 4 : 3 , p_propID, true, false);
		
		p_sqlConstr.getWhere().append (" AND ");

		webdavPropertyDateWhereSql(p_sqlConstr, p_end, p_isInclusive ? 2 : 1, p_propID, true, false);

		p_sqlConstr.getWhere().append (" ) ");
	}

	/**
	 * Joins the version row that matches the file's latest version, so each file sorts by the
	 * FILE_VERSION_ID of that one version.
	 */
	public void eTagOrderBySql(DaslSqlConstructor p_sqlConstr) throws ParseException
	{
		p_sqlConstr.getFrom().append(" JOIN XYF_FILE_VERSIONS ");
		p_sqlConstr.getFrom().append(ETAG_ORDERBY_TABLE_ALIAS);
		p_sqlConstr.getFrom().append(" ON ");
		p_sqlConstr.getFrom().append( " (XF.FILE_ID = ");
		p_sqlConstr.getFrom().append(ETAG_ORDERBY_TABLE_ALIAS);
		p_sqlConstr.getFrom().append(".FILE_ID AND XF.LATEST_VERSION = ");
		p_sqlConstr.getFrom().append(ETAG_ORDERBY_TABLE_ALIAS);
		p_sqlConstr.getFrom().append(".VERSION)");
		p_sqlConstr.getFrom().append(" ");

		p_sqlConstr.getOrderBy().append(" ");
		p_sqlConstr.getOrderBy().append(ETAG_ORDERBY_TABLE_ALIAS);
		p_sqlConstr.getOrderBy().append(".FILE_VERSION_ID ");
	}

	/**
	 * The join is on FILE_ID only, so a file matches when any of its version rows satisfies the
	 * comparison on FILE_VERSION_ID. The value is bound as a trimmed string, escaped first when
	 * the operator is LIKE.
	 */
	public void eTagWhereSql(DaslSqlConstructor p_sqlConstr, String p_value, int p_operator, boolean p_isCaseSensitive, boolean p_isNot) throws ParseException,  BadRequestException
	{
		p_sqlConstr.getFrom().append(" JOIN XYF_FILE_VERSIONS ");
		p_sqlConstr.getFrom().append(ETAG_WHERE_TABLE_ALIAS);
		p_sqlConstr.getFrom().append(" ON ");
		p_sqlConstr.getFrom().append("(XF.FILE_ID = ");
		p_sqlConstr.getFrom().append(ETAG_WHERE_TABLE_ALIAS);
		p_sqlConstr.getFrom().append(".FILE_ID) ");
		
		if(p_isNot) p_sqlConstr.getWhere().append(" NOT ");
		p_sqlConstr.getWhere().append("(");
		p_sqlConstr.getWhere().append(ETAG_WHERE_TABLE_ALIAS);
		p_sqlConstr.getWhere().append(".FILE_VERSION_ID ");
		p_sqlConstr.getWhere().append(operatorLookup(p_operator));
		p_sqlConstr.getWhere().append(" ");
		p_sqlConstr.getWhere().append(getIntBindVariable());
		if (p_operator == 5)
		{
			p_sqlConstr.getWhere().append(getLikeEscapeClause());
			p_sqlConstr.getWhere().append(" ");
		}
		p_sqlConstr.getWhere().append(") ");

		if (p_operator == 5)
			p_sqlConstr.getWhereBinds().addElement(escapeDavLikeString(p_value.trim()) );
		else
			p_sqlConstr.getWhereBinds().addElement(p_value.trim());		
	}

	/**
	 * Same shape as the eTag condition but compares the VERSION column of any version row of the
	 * file under its own alias.
	 */
	public void versionWhereSql(DaslSqlConstructor p_sqlConstr, String p_value, int p_operator, boolean p_isCaseSensitive, boolean p_isNot) throws ParseException,  BadRequestException
	{
		p_sqlConstr.getFrom().append(" JOIN XYF_FILE_VERSIONS ");
		p_sqlConstr.getFrom().append(VERSION_WHERE_TABLE_ALIAS);
		p_sqlConstr.getFrom().append(" ON ");
		p_sqlConstr.getFrom().append("(XF.FILE_ID = ");
		p_sqlConstr.getFrom().append(VERSION_WHERE_TABLE_ALIAS);
		p_sqlConstr.getFrom().append(".FILE_ID) ");
		
		if(p_isNot) p_sqlConstr.getWhere().append(" NOT ");
		p_sqlConstr.getWhere().append("(");
		p_sqlConstr.getWhere().append(VERSION_WHERE_TABLE_ALIAS);
		p_sqlConstr.getWhere().append(".VERSION ");
		p_sqlConstr.getWhere().append(operatorLookup(p_operator));
		p_sqlConstr.getWhere().append(" ");
		p_sqlConstr.getWhere().append(getIntBindVariable());
		if (p_operator == 5)
		{
			p_sqlConstr.getWhere().append(getLikeEscapeClause());
			p_sqlConstr.getWhere().append(" ");
		}
		p_sqlConstr.getWhere().append(") ");

		if (p_operator == 5)
			p_sqlConstr.getWhereBinds().addElement(escapeDavLikeString(p_value.trim()) );
		else
			p_sqlConstr.getWhereBinds().addElement(p_value.trim());		
	}

	/**
	 * When negated, the whole comparison is wrapped as "(NOT (XF.FILE_TYPE_CODE op 'D') ) ". No
	 * bind is pushed because the literal is written inline.
	 */
	public void isCollection(DaslSqlConstructor p_sqlConstr, int p_operator, boolean p_not) throws ParseException
	{	
		if(p_not) p_sqlConstr.getWhere().append("(NOT ");		

		p_sqlConstr.getWhere().append("(XF.FILE_TYPE_CODE ");	
		p_sqlConstr.getWhere().append(operatorLookup(p_operator));
		p_sqlConstr.getWhere().append(" 'D') ");
		if(p_not) p_sqlConstr.getWhere().append(") ");
	}

	/*************************************************************************************************************************************************
		Dead Properties
		These routines only build the query for one property.
		
		The where clause uses the alias XFP in a sub-select; the orderby clause joins the table
		under an alias suffixed with p_sqlCounter to avoid conflicts.
	*************************************************************************************************************************************************/

	public void deadPropertyIsDefinedSql(DaslSqlConstructor p_sqlConstr, int p_propDefID, Integer p_sqlCounter, boolean p_createJoin, int p_defined) throws ParseException
	{
		String  l_xfp = "XFP";

		p_sqlConstr.getWhere().append("EXISTS (");
		p_sqlConstr.getWhere().append("SELECT 1 FROM XYF_PROPERTIES ");
		p_sqlConstr.getWhere().append(l_xfp);	
		p_sqlConstr.getWhere().append(" WHERE ");

		propertyIsDefinedSql(p_sqlConstr, p_propDefID, l_xfp);										
	getPropertyVersionSql(p_sqlConstr, l_xfp);																	
		p_sqlConstr.getWhere().append(getDefinedOnTypeSql(p_defined));										
	}

	/**
	 * Selects files whose id is absent from the owner ids of any property row with this definition
	 * and owner type 0. That row can come from any version, because no version test is added, so
	 * the only bind is the definition id.
	 */
	public void deadPropertyIsNotDefinedSql(DaslSqlConstructor p_sqlConstr, int p_propDefID, Integer p_sqlCounter, int p_defined) throws ParseException
	{
		String  l_xfp = "XFP";
		
		p_sqlConstr.getWhere().append(" XF.FILE_ID NOT IN (SELECT ");
		p_sqlConstr.getWhere().append(l_xfp);
		p_sqlConstr.getWhere().append(".PROPERTY_OWNER_ID FROM XYF_PROPERTIES ");
		p_sqlConstr.getWhere().append(l_xfp);	
		p_sqlConstr.getWhere().append(" WHERE ");
		p_sqlConstr.getWhere().append(l_xfp);
		p_sqlConstr.getWhere().append(".PROPERTY_DEFINITION_ID = ? AND ");
		p_sqlConstr.getWhere().append(l_xfp);
		p_sqlConstr.getWhere().append(".PROPERTY_OWNER_TYPE = ");
		p_sqlConstr.getWhere().append(0);
		p_sqlConstr.getWhere().append(") ");

		// Make the ? bound value
		p_sqlConstr.getWhereBinds().addElement(p_propDefID);

		p_sqlConstr.getWhere().append(getDefinedOnTypeSql(p_defined));
	}

	/**
	 * Uses a LEFT JOIN so files lacking the property still appear, sorted with a NULL key. The
	 * alias carries the counter, for example counter 3 gives XFP3. The definition id is written
	 * into the join text as a literal because the FROM clause takes no binds. Only the row at
	 * value position 0, of the latest version or version -1, is joined.
	 */
	public void deadPropertyOrderBySql(DaslSqlConstructor p_sqlConstr, boolean p_isCaseSensitive, int p_propDefID, Integer p_sqlCounter, int p_column) throws ParseException
	{
		String  l_xfp = "XFP" + p_sqlCounter;

		p_sqlConstr.getFrom().append(" LEFT JOIN XYF_PROPERTIES ");
		p_sqlConstr.getFrom().append(l_xfp);												
		p_sqlConstr.getFrom().append(" ON (");
		p_sqlConstr.getFrom().append(l_xfp);										
		p_sqlConstr.getFrom().append(".PROPERTY_OWNER_ID = XF.FILE_ID AND (");
		p_sqlConstr.getFrom().append(l_xfp);										
		p_sqlConstr.getFrom().append(".VERSION_NUMBER = -1 OR ");
		p_sqlConstr.getFrom().append(l_xfp);										
		p_sqlConstr.getFrom().append(".VERSION_NUMBER = XF.LATEST_VERSION ) AND ");
		p_sqlConstr.getFrom().append(l_xfp);
		p_sqlConstr.getFrom().append(".PROPERTY_OWNER_TYPE = ");			
		p_sqlConstr.getFrom().append(0);
		p_sqlConstr.getFrom().append(" AND ");																	
		p_sqlConstr.getFrom().append(l_xfp);											
		p_sqlConstr.getFrom().append(".PROPERTY_DEFINITION_ID = ");		
		p_sqlConstr.getFrom().append(p_propDefID);								
		p_sqlConstr.getFrom().append(" AND ");																
		p_sqlConstr.getFrom().append(l_xfp);											
		p_sqlConstr.getFrom().append(".VALUE_POSITION = 0 ) ");	
		
		if(!p_isCaseSensitive)
			p_sqlConstr.getOrderBy().append(" UPPER(");
		p_sqlConstr.getOrderBy().append(l_xfp);		
		// The alias is joined with the value column suffix, for example XFP3 with column type 0
		// gives XFP3.STRING_VALUE.
		p_sqlConstr.getOrderBy().append(getColumnName(p_column) );						
		if(!p_isCaseSensitive)
			p_sqlConstr.getOrderBy().append(") ");
	}

	/**
	 * Inside the EXISTS sub-select the condition and the file-type filter are written first, and
	 * the version helper then appends the owner and version tests and closes the sub-select. The
	 * sub-select always uses the fixed alias XFP, so the counter and join flag do not affect the
	 * text.
	 */
	public void deadPropertyWhereSql(DaslSqlConstructor p_sqlConstr, String p_value, int p_operator, boolean p_isCaseSensitive, int p_propDefID, Integer p_sqlCounter, boolean p_createJoin, int p_column, boolean p_isNot, int p_defined) throws ParseException, BadRequestException
	{
		String  l_xfp = "XFP";

		p_sqlConstr.getWhere().append("EXISTS (");
		p_sqlConstr.getWhere().append("SELECT 1 FROM XYF_PROPERTIES ");
		p_sqlConstr.getWhere().append(l_xfp);	
		p_sqlConstr.getWhere().append(" WHERE ");

		propertyConditonSql(p_sqlConstr, p_value, p_operator, p_isCaseSensitive, p_propDefID, p_column, p_isNot, l_xfp);
																			
		p_sqlConstr.getWhere().append(getDefinedOnTypeSql(p_defined));										

	getPropertyVersionSql(p_sqlConstr, l_xfp);										
	}

	/**
	 * Same sub-select frame as deadPropertyWhereSql, but its body is the two-sided range built by
	 * rangePropertyConditionSql, which pushes four binds.
	 */
	public void deadPropertyRangeSql(DaslSqlConstructor p_sqlConstr, String p_start, String p_end, boolean p_isInclusive, boolean p_isCaseSensitive, int p_propDefID, Integer p_sqlCounter, boolean p_createJoin, int p_column, boolean p_isNot, int p_defined) throws ParseException, BadRequestException
	{
		String  l_xfp = "XFP";

		p_sqlConstr.getWhere().append("EXISTS (");
		p_sqlConstr.getWhere().append("SELECT 1 FROM XYF_PROPERTIES ");
		p_sqlConstr.getWhere().append(l_xfp);	
		p_sqlConstr.getWhere().append(" WHERE ");

		rangePropertyConditionSql(p_sqlConstr, p_start, p_end, p_isInclusive, p_isCaseSensitive, p_propDefID, p_column, p_isNot, l_xfp);
																		
		p_sqlConstr.getWhere().append(getDefinedOnTypeSql(p_defined));										

	getPropertyVersionSql(p_sqlConstr, l_xfp);
	}

	/*************************************************************************************************************************************************
		Indexed Properties
		It is safe to have multiple indexed properties in the same query.
	*************************************************************************************************************************************************/
	
	public void deadIndexedPropertyIsDefinedSql(DaslSqlConstructor p_sqlConstr, int p_datatype, int p_columnNumber) throws ParseException
	{
		// Produces, for example, "XFIP.LONG2 IS NOT NULL " for data type 3 and column 2; no bind
		// is needed.
		p_sqlConstr.getWhere().append("XFIP");
		p_sqlConstr.getWhere().append(getColumnName(p_datatype, p_columnNumber));
		p_sqlConstr.getWhere().append(" IS NOT NULL ");
	}
	
	public void deadIndexedPropertyOrderBySql(DaslSqlConstructor p_sqlConstr, boolean p_isCaseSensitive, int p_datatype, int p_columnNumber) throws ParseException
	{
		// Sorts directly on the indexed column, upper-cased when case-insensitive, such as "
		// UPPER( XFIP.STRING1) ".
		if(!p_isCaseSensitive)
			p_sqlConstr.getOrderBy().append(" UPPER(");
		p_sqlConstr.getOrderBy().append(" XFIP");		
		p_sqlConstr.getOrderBy().append(getColumnName(p_datatype, p_columnNumber));
		if(!p_isCaseSensitive)
			p_sqlConstr.getOrderBy().append(") ");
	}

	public void deadIndexedPropertyWhereSql(DaslSqlConstructor p_sqlConstr, String p_value, int p_operator, boolean p_isCaseSensitive, int p_datatype, int p_columnNumber, boolean p_isNot) throws ParseException, BadRequestException
	{
		// When case-insensitive, both the column and the placeholder are wrapped in UPPER whatever
		// the data type.
		if(p_isNot) p_sqlConstr.getWhere().append(" NOT ");	
		
		if (!p_isCaseSensitive)
			p_sqlConstr.getWhere().append("UPPER(");
		p_sqlConstr.getWhere().append(" XFIP");
		p_sqlConstr.getWhere().append(getColumnName(p_datatype, p_columnNumber));
		if (!p_isCaseSensitive)
			p_sqlConstr.getWhere().append(") ");
		else
			p_sqlConstr.getWhere().append(" ");
		p_sqlConstr.getWhere().append(operatorLookup(p_operator));
		if (!p_isCaseSensitive)
			p_sqlConstr.getWhere().append(" UPPER(");
		p_sqlConstr.getWhere().append(" ? ");
		if (!p_isCaseSensitive)
			p_sqlConstr.getWhere().append(") ");

		// The bind type follows the data type: 9 binds a one-element String array, escaped for
		// LIKE; 3 binds a Long; 11 binds the value normalized by BigDecimalValueParser; any other
		// type binds a timestamp parsed from trimmed ISO 8601 text.
		if (p_datatype == 9)
		{
			String l_value = p_value;
			if (p_operator == 5)
			{
				p_sqlConstr.getWhere().append(getLikeEscapeClause());
				p_sqlConstr.getWhere().append(" ");
				l_value = escapeDavLikeString(p_value);
			}

			p_sqlConstr.getWhereBinds().addElement(new String[] {l_value});
		}
		else if (p_datatype == 3)
			p_sqlConstr.getWhereBinds().addElement(Long.valueOf(p_value));
		else if (p_datatype == 11)
			p_sqlConstr.getWhereBinds().addElement(BigDecimalValueParser.normalizefromString(p_value));
		else
			p_sqlConstr.getWhereBinds().addElement(WebdavUtil.convertISO8601ToTimeStamp(p_value.trim()));
	}

	/*************************************************************************************************************************************************
		Used when performing a query on a property name from a resource that actually does not exist
		we always only limit on is defined or is not defined
	*************************************************************************************************************************************************/
	
	public void isNeverDefinedSql(DaslSqlConstructor p_sqlConstr)
	{
		// Always false, so a search on a property that cannot exist matches no resources without
		// adding any bind.
		p_sqlConstr.getWhere().append("(1 = 0) ");
	}
	/************************************************************************************************************************************************
		Query Helper Routines
	************************************************************************************************************************************************/	

	protected static String operatorLookup(int p_operator)
	{
		// Maps operator codes to SQL text: 0 to 5 and 7 to 12 give the same six operators in the
		// same order, 13 gives "!=", and any other code, including 6, falls back to equality. The
		// routines here add the LIKE escape handling only for code 5.
		if(p_operator == 0) return " = ";
		else if(p_operator == 1) return " < ";
		else if(p_operator == 2) return " <= ";
		else if(p_operator == 3) return " > ";
		else if(p_operator == 4) return " >= ";
		else if(p_operator == 5) return " LIKE ";
		else if(p_operator == 7) return " = ";
		else if(p_operator == 8) return " < ";
		else if(p_operator == 9) return " <= ";
		else if(p_operator == 10) return " > ";
		else if(p_operator == 11) return " >= ";
		else if(p_operator == 12) return " LIKE ";
		else if(p_operator == 13) return " != ";
		else return " = ";
		
	}

	/**
	 * Resolves a live WebDAV property to the column that holds it, on the XF or XU aliases that
	 * the surrounding query provides. Several properties share a column: both content-type
	 * properties use MIME_TYPE, version and latest version use LATEST_VERSION, quota and
	 * quota-available use QUOTA, and content length and quota-used use FILE_SIZE.
	 */
	protected static String columnLookupByPropertyID(PropertyID p_propId) throws InternalException
	{
		String l_columnName = "";
		if(p_propId == null)
		{
			// A null id is logged and thrown as InternalException "DaslSql: 290", so callers get a
			// checked failure instead of a NullPointerException from equals.
			InternalException l_ie = new InternalException("DaslSql: 290");
			XSSLog.logException(0, "DaslSql:290", "PropID is null", l_ie);
			throw l_ie;				
		}
		if ( p_propId.equals(CreatedByProperty.CREATED_BY.getPropertyID()) ) 					{l_columnName = "XF.CREATED_BY";} 
		else if( p_propId.equals(DisplayNameProperty.DISPLAY_NAME.getPropertyID()) ) 			{l_columnName = "XU.FILE_NAME";}
		else if( p_propId.equals(FullPathProperty.FULL_PATH.getPropertyID()) ) 					{l_columnName = "XU.FULL_PATH";}
		else if( p_propId.equals(GetContentTypeProperty.GET_CONTENT_TYPE.getPropertyID()) || 
			 p_propId.equals(XGetContentTypeProperty.X_GET_CONTENT_TYPE.getPropertyID()) ) 		{l_columnName = "XF.MIME_TYPE";}
		else if( p_propId.equals(GetContentLanguageProperty.GET_CONTENT_LANGUAGE.getPropertyID()) )	{l_columnName = "XF.CONTENT_LANGUAGE";}
		else if( p_propId.equals(LastModifiedByProperty.LAST_MODIFIED_BY.getPropertyID()) ) 	{l_columnName = "XF.LAST_UPDATED_BY";}
		else if( p_propId.equals(OwnerProperty.OWNER.getPropertyID()) ) 						{l_columnName = "XF.OWNER_PRINCIPAL_ID";}
		else if( p_propId.equals(ContentLengthProperty.CONTENT_LENGTH.getPropertyID()) ) 		{l_columnName = "XF.FILE_SIZE";}
		else if( p_propId.equals(CreationDateProperty.CREATION_DATE.getPropertyID()) ) 			{l_columnName = "XF.CREATION_DATE";}
		else if( p_propId.equals(LastModifiedProperty.LAST_MODIFIED.getPropertyID()) )			{l_columnName = "XF.LAST_UPDATE_DATE";}
		else if( p_propId.equals(LatestVersionProperty.LATEST_VERSION.getPropertyID()) ) 		{l_columnName = "XF.LATEST_VERSION";}
		else if( p_propId.equals(VersionProperty.VERSION.getPropertyID()) )						{l_columnName = "XF.LATEST_VERSION";}
		else if( p_propId.equals(QuotaProperty.QUOTA.getPropertyID()) ) 						{l_columnName = "XF.QUOTA";}
		else if( p_propId.equals(QuotaAvailableBytesProperty.QUOTA_AVAILABLE_BYTES.getPropertyID()) ) {l_columnName = "XF.QUOTA";}
		else if( p_propId.equals(QuotaUsedBytesProperty.QUOTA_USED_BYTES.getPropertyID()) ) 	{l_columnName = "XF.FILE_SIZE";}
		else if( p_propId.equals(ResourceTypeProperty.RESOURCE_TYPE.getPropertyID()) )			{l_columnName = "XF.FILE_TYPE_CODE";}
		else if( p_propId.equals(AccessLoggingProperty.ACCESS_LOGGING.getPropertyID()) )		{l_columnName =	"XF.LOGGING_FLAG";}
		else if( p_propId.equals(VersioningProperty.VERSIONING.getPropertyID()) )				{l_columnName = "XF.REVISIONABLE_FLAG";}
		else {
			// Any property without a mapped column is logged and rejected with InternalException
			// "DaslSql: 300"; the returned name is never empty.
			InternalException l_ie = new InternalException("DaslSql: 300");
			XSSLog.logException(0, "DaslSql:300", "PropID has no coresponding column", l_ie);
			throw l_ie;	
		}
		
		return l_columnName;
	}

	/**
	 * Column types 0, 1, 3 and 4 map to their value columns, and every other value, including 2,
	 * gives .DATE_VALUE.
	 */
	protected String getColumnName(int p_columnType) 
	{
		if(p_columnType == DEAD_PROP_STRING_COLUMN) return ".STRING_VALUE";
		else if(p_columnType == DEAD_PROP_SHORT_STRING_COLUMN) return ".SHORT_STRING_VALUE";
		else if(p_columnType == DEAD_PROP_LONG_COLUMN) return ".NUMBER_VALUE";
		else if(p_columnType == DEAD_PROP_BIG_DECIMAL_COLUMN) return ".BIG_DECIMAL_VALUE";
		else return ".DATE_VALUE";		
	}

/**
 * Concatenates prefix, alias, column and suffix; for example ("XFP", 0, "NOT UPPER(", ") ") gives
 * "NOT UPPER(XFP.STRING_VALUE) ". An unknown column type appends no column name.
 */
protected String getWhereColumnName(String p_tablePrefix, int p_columnType, String p_prefix, String p_suffix) 
{
	StringBuffer l_return = new StringBuffer();
	
	l_return.append(p_prefix);
	l_return.append(p_tablePrefix);
	if(p_columnType == DEAD_PROP_STRING_COLUMN) l_return.append(".STRING_VALUE");
	else if(p_columnType == DEAD_PROP_SHORT_STRING_COLUMN) l_return.append(".SHORT_STRING_VALUE");
	else if(p_columnType == DEAD_PROP_LONG_COLUMN) l_return.append(".NUMBER_VALUE");
	else if(p_columnType == DEAD_PROP_TIMESTAMP_COLUMN) l_return.append(".DATE_VALUE");
	else if(p_columnType == DEAD_PROP_BIG_DECIMAL_COLUMN) l_return.append(".BIG_DECIMAL_VALUE");
	l_return.append(p_suffix);
	
	return l_return.toString();		
}

	/**
	 * Indexed column names combine a type stem with the column number: 9 gives STRING, 3 LONG, 11
	 * BIG_DECIMAL, and every other type TIMESTAMP; for example (11, 4) gives ".BIG_DECIMAL4".
	 */
	protected String getColumnName(int p_dataType,  int p_columnNumber) 
	{
		if(p_dataType == 9) return ".STRING" + p_columnNumber;
		else if(p_dataType == 3) return ".LONG" + p_columnNumber;
		else if(p_dataType == 11) return ".BIG_DECIMAL" + p_columnNumber;
		else return ".TIMESTAMP" + p_columnNumber;		
	}
	
	/**
	 * Returns a fragment that starts with " AND " so it can follow an existing condition. Only 0
	 * returns an empty string; 1 filters files, and any other value filters directories.
	 */
	protected String getDefinedOnTypeSql(int p_defined)
	{
		if(p_defined != DEFINED_ALL_RESOURCES)
		{
			String l_code = p_defined == DEFINED_FILES_ONLY ? "F" : "D";
			return  " AND XF.FILE_TYPE_CODE = '" + l_code + "' ";												
		}
		else
			return "";
	}

	/**
	 * Writes the comparison text for a live string property but pushes no bind, so the caller must
	 * push exactly one value right after calling it. The case-insensitive form wraps both the
	 * column and the placeholder in UPPER, so the bind itself keeps its case.
	 */
	protected void unBoundWebdavPropertyStringWhereSql(DaslSqlConstructor p_sqlConstr, int p_operator, boolean p_isCaseSensitive, int p_isDefined, PropertyID p_propID, boolean p_isNot) throws ParseException, InternalException, BadRequestException
	{
		if(p_isNot) p_sqlConstr.getWhere().append(" NOT ");
		
		if(!p_isCaseSensitive)
		{
			p_sqlConstr.getWhere().append("(UPPER(");
			p_sqlConstr.getWhere().append(columnLookupByPropertyID(p_propID));
			p_sqlConstr.getWhere().append(") ");
			p_sqlConstr.getWhere().append(operatorLookup(p_operator));
			p_sqlConstr.getWhere().append(" UPPER(");
			p_sqlConstr.getWhere().append(getStringBindVariable());
			p_sqlConstr.getWhere().append(") ");
		}
		else
		{
			p_sqlConstr.getWhere().append("(");
			p_sqlConstr.getWhere().append(columnLookupByPropertyID(p_propID));
			p_sqlConstr.getWhere().append(" ");
			p_sqlConstr.getWhere().append(operatorLookup(p_operator));
			p_sqlConstr.getWhere().append(" ");
			p_sqlConstr.getWhere().append(getStringBindVariable());
			p_sqlConstr.getWhere().append(" ");
		}
		
		if (p_operator == 5) 
		{
			p_sqlConstr.getWhere().append(getLikeEscapeClause());
			p_sqlConstr.getWhere().append(" ");
		}

		p_sqlConstr.getWhere().append(getDefinedOnTypeSql(p_isDefined)); 

		p_sqlConstr.getWhere().append(") ");
	}

	/**
	 * Both placeholder getters return a bare JDBC positional marker; being protected, they can be
	 * overridden to return a different placeholder form.
	 */
	protected String getStringBindVariable()
	{
		return "?";
	}

	protected String getIntBindVariable()
	{
		return "?";
	}

	/**
	 * The escape clause and the escaping of LIKE values both come from JDBCUtil, so the clause and
	 * the escaped pattern stay consistent.
	 */
	protected String getLikeEscapeClause()
	{
		return JDBCUtil.getPostgresLikeEscapeClause();
	}

	protected String escapeDavLikeString(String p_string) throws BadRequestException
	{
		return JDBCUtil.escapeDavLikeString(p_string);
	}

	/**
	 * For example, the column XF.CREATION_DATE becomes TO_CHAR applied to XF.CREATION_DATE with
	 * the quoted T and Z literals kept in the output.
	 */
	protected String getDateToCharSql( String p_str) 
	{
		// Formats the timestamp column as ISO 8601 text (PostgreSQL syntax)
		return "TO_CHAR(" + p_str + ", 'YYYY-MM-DD\"T\"HH24:MI:SS\"Z\"')"; 
	}		

	/**
	 * Ties the sub-select's property row to the outer file, accepting rows stored with the file's
	 * latest version number or with version -1. The final " )" closes the EXISTS that the caller
	 * opened, so this must be the last piece written into the sub-select.
	 */
	protected void getPropertyVersionSql(DaslSqlConstructor p_sqlConstr, String p_xfp)
	{
		
		p_sqlConstr.getWhere().append(" AND ");																		
		p_sqlConstr.getWhere().append(p_xfp);														
		p_sqlConstr.getWhere().append(".PROPERTY_OWNER_ID = XF.FILE_ID AND (");											
		p_sqlConstr.getWhere().append(p_xfp);																			
		p_sqlConstr.getWhere().append(".VERSION_NUMBER = XF.LATEST_VERSION OR ");															
		p_sqlConstr.getWhere().append(p_xfp);												
		p_sqlConstr.getWhere().append(".VERSION_NUMBER = -1) )");		
	}

	/**
	 * Adds a condition only when a first alias was found: the alias must share that alias's owner
	 * id, and either share its version number or have the first alias at version -1.
	 */
	protected void getInlinePropertyVersionSql(DaslSqlConstructor p_sqlConstr, String p_firstPrefix, String p_xfp)
	{
		if (p_firstPrefix!=null)
		{
			p_sqlConstr.getWhere().append(" AND ");					 			
			p_sqlConstr.getWhere().append(p_firstPrefix + ".PROPERTY_OWNER_ID = " + p_xfp + ".PROPERTY_OWNER_ID AND (");		
			p_sqlConstr.getWhere().append(p_firstPrefix + ".VERSION_NUMBER = " + p_xfp + ".VERSION_NUMBER OR ");
			p_sqlConstr.getWhere().append(p_firstPrefix + ".VERSION_NUMBER = -1)"); 
		}
	}

	/**
	 * The first call, made when the FROM buffer has no "FROM" yet, writes a select list of owner
	 * id and version for this alias followed by "FROM ". Later calls add a comma, so several
	 * property aliases are cross-joined and related only through getInlinePropertyVersionSql.
	 */
	protected void getInlineJoinSql(DaslSqlConstructor p_sqlConstr, boolean p_createJoin, String p_xfp)
	{
		if(p_createJoin)
		{																	
			if (p_sqlConstr.getFrom().indexOf("FROM")==-1)
			{
				p_sqlConstr.getFrom().append(p_xfp+".PROPERTY_OWNER_ID, "+ p_xfp+".VERSION_NUMBER FROM ");
			}
			else
			{
				p_sqlConstr.getFrom().append(", ");
			}
			p_sqlConstr.getFrom().append( "XYF_PROPERTIES ");														
			p_sqlConstr.getFrom().append(p_xfp);
		}
	}

	/**
	 * Scans at most the first ten characters of the FROM buffer and returns the text before the
	 * last '.' seen there. For example "XFP1.PROPERTY_OWNER_ID, ..." gives "XFP1". It returns null
	 * when no '.' appears within those characters.
	 */
	protected String getFirstPrefix(DaslSqlConstructor p_sqlConstr)
	{
		String l_firstPrefix=null;
		for (int i=0;i<10&&i<p_sqlConstr.getFrom().length();i++)
		{
			if (p_sqlConstr.getFrom().charAt(i)=='.')
			{
				l_firstPrefix=p_sqlConstr.getFrom().substring(0,i);
			}
		}
		return l_firstPrefix;
	}

	/**
	 * Writes "alias.PROPERTY_OWNER_TYPE = 0 AND alias.PROPERTY_DEFINITION_ID = ? AND" followed by
	 * the value comparison, then pushes two binds: the definition id, and then the value converted
	 * for the column type.
	 */
	protected void propertyConditonSql(DaslSqlConstructor p_sqlConstr, String p_value, int p_operator, boolean p_isCaseSensitive, int p_propDefID, int p_column, boolean p_isNot, String p_xfp) throws BadRequestException, NumberFormatException
	{
		boolean l_isStringColumn = (p_column == DEAD_PROP_STRING_COLUMN || p_column == DEAD_PROP_SHORT_STRING_COLUMN);

		p_sqlConstr.getWhere().append(p_xfp);
		p_sqlConstr.getWhere().append(".PROPERTY_OWNER_TYPE = ");			
		p_sqlConstr.getWhere().append(0);										
		p_sqlConstr.getWhere().append(" AND ");																	
		
		p_sqlConstr.getWhere().append(p_xfp);											
		p_sqlConstr.getWhere().append(".PROPERTY_DEFINITION_ID = ? AND ");											
		
		StringBuffer l_prefix = new StringBuffer(); 
		StringBuffer l_suffix = new StringBuffer(" ");
				
		// NOT and UPPER( go before the column, inside the prefix passed to getWhereColumnName. The
		// placeholder is upper-cased only for string columns, so a case-insensitive number or date
		// comparison applies UPPER to the column alone.
		if (p_isNot) 					l_prefix.append("NOT ");
		if (!p_isCaseSensitive)
		{						
			l_prefix.append("UPPER(");
			l_suffix.append(") ");
		}

		// This bind must be pushed before the value bind below because its '?' appears earlier in
		// the text.
		p_sqlConstr.getWhereBinds().addElement(p_propDefID);

		p_sqlConstr.getWhere().append(getWhereColumnName(p_xfp, p_column, l_prefix.toString(), l_suffix.toString()));
	
		p_sqlConstr.getWhere().append(operatorLookup(p_operator));																			
		if (!p_isCaseSensitive && l_isStringColumn)
			p_sqlConstr.getWhere().append(" UPPER(");
		p_sqlConstr.getWhere().append(" ? ");		
		if (!p_isCaseSensitive && l_isStringColumn)
			p_sqlConstr.getWhere().append(") ");
				
		// String columns bind a one-element String array, escaped for LIKE; long columns bind
		// Long.valueOf of the raw text; decimal columns bind the normalized value; date columns
		// bind a timestamp from trimmed ISO 8601 text.
		if(l_isStringColumn)																			
		{
			String l_value = p_value;
			if (p_operator == 5)
			{
				p_sqlConstr.getWhere().append(getLikeEscapeClause());
				p_sqlConstr.getWhere().append(" ");
				l_value = escapeDavLikeString(p_value);																						
			}		
			p_sqlConstr.getWhereBinds().addElement(new String[] {l_value});
		}
		else if (p_column == DEAD_PROP_LONG_COLUMN)
			p_sqlConstr.getWhereBinds().addElement(Long.valueOf(p_value));
		else if (p_column == DEAD_PROP_BIG_DECIMAL_COLUMN)
			p_sqlConstr.getWhereBinds().addElement(BigDecimalValueParser.normalizefromString(p_value));
		else
			p_sqlConstr.getWhereBinds().addElement(WebdavUtil.convertISO8601ToTimeStamp(p_value.trim()));
	}

	protected void rangePropertyConditionSql(DaslSqlConstructor p_sqlConstr, String p_start, String p_end, boolean p_isInclusive, boolean p_isCaseSensitive, int p_propDefID, int p_column, boolean p_isNot, String p_xfp) throws BadRequestException, NumberFormatException
	{
		// A range is two single comparisons joined by AND, or, when negated, two negated
		// comparisons joined by OR inside parentheses. Start uses >= (4) when inclusive and >
		// (3) when not; end uses <= (2) or < (1). Each call adds its own definition-id bind and
		// value bind, so a range adds four binds in all.
		if (p_isNot) p_sqlConstr.getWhere().append("(");
		propertyConditonSql(p_sqlConstr, p_start, p_isInclusive ? 4 : 3 , p_isCaseSensitive, p_propDefID, p_column, p_isNot, p_xfp);
		// With negation the range becomes NOT start OR NOT end, which is the negation of start AND
		// end. Because AND binds tighter than OR, each side keeps its own owner-type and
		// definition-id tests within the parentheses.
		p_sqlConstr.getWhere().append(p_isNot ? " OR " : " AND ");
		propertyConditonSql(p_sqlConstr, p_end, p_isInclusive ? 2 : 1  , p_isCaseSensitive, p_propDefID, p_column, p_isNot, p_xfp);
		if (p_isNot) p_sqlConstr.getWhere().append(") ");
	}

	/**
	 * Writes only the owner-type and definition-id tests and pushes the definition id as the one
	 * bind for its '?'. The caller adds the owner and version link afterwards.
	 */
	protected void propertyIsDefinedSql(DaslSqlConstructor p_sqlConstr, int p_propDefID, String p_xfp) 
	{
		p_sqlConstr.getWhere().append(p_xfp);
		p_sqlConstr.getWhere().append(".PROPERTY_OWNER_TYPE = ");			
		p_sqlConstr.getWhere().append(0);										
		p_sqlConstr.getWhere().append(" AND ");																	
		p_sqlConstr.getWhere().append(p_xfp);											
		p_sqlConstr.getWhere().append(".PROPERTY_DEFINITION_ID = ? ");											

		p_sqlConstr.getWhereBinds().addElement(p_propDefID);																					
	}
}
