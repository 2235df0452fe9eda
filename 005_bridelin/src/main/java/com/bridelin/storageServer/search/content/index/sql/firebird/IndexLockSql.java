/*
 * Gives the Firebird form of the locking query for the shared IndexLockSql base class, which it
 * extends.
 */
package com.bridelin.storageServer.search.content.index.sql.firebird;

import com.bridelin.common.api.ClassVersionCache;

public class IndexLockSql extends com.bridelin.storageServer.search.content.index.sql.IndexLockSql {

	static {ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/storageServer/search/content/index/sql/firebird/IndexLockSql.java,v 1.1 2007/01/26 22:07:44 rlee Exp $");}
	
	protected String getLockingSql() {
		// Firebird's WITH LOCK clause locks the selected BRIDELIN_VERSION rows until the current
		// transaction ends.
		return "SELECT VERSION1 FROM BRIDELIN_VERSION WITH LOCK ";
	}
}
