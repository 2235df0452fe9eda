/*
 * Verification filter whose answer is fixed when it is created. Built with true, it accepts every
 * non-null entry; built with false, it rejects everything. A null entry is always rejected, and
 * the context is ignored.
 */
package com.bridelin.storageServer.search.content.index;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.search.content.index.VerificationFilter;

public class BooleanVerificationFilter implements VerificationFilter {

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/index/BooleanVerificationFilter.java#2 $");
	}

	/** Get instance of this class.
	 * 
	 * @param p_passEntry whether non-null entries should pass the filter
	 * @return the filter instance
	 */
	public static VerificationFilter getFilterInstance(boolean p_passEntry){
		// Each call makes a new instance, and the private constructor leaves this factory as the
		// only way to obtain one.
		return new BooleanVerificationFilter(p_passEntry);
	}

	/* (non-Javadoc)
	 * @see com.bridelin.storageServer.api.search.content.index.VerificationFilter#shouldVerify(com.bridelin.storageServer.api.FileSystemEntry, com.bridelin.security.api.Context)
	 */
	@Override
	public boolean shouldVerify(FileSystemEntry p_entry, Context p_context) throws BridelinException {
		return (p_entry!=null && m_verifyFlag);
	}

	private BooleanVerificationFilter(boolean p_flag){
		m_verifyFlag = p_flag;
	}

	private boolean m_verifyFlag;
}
