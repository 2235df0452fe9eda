package com.bridelin.storageServer.classification.properties;

import com.bridelin.common.api.ClassVersionCache;

/**
 * <code>DocumentClassPropertyBase</code> defines basic attributes of a property definition that has been assigned to a
 * document class. Base class for DocumentClassProperty.
 * 
 * 
 * @see DocumentClassProperty
 * 
 */

public abstract class DocumentClassPropertyBase
{
    protected boolean m_mandatory;

    protected boolean m_deleteable;

    static
    {
	// Registers this file's revision string with ClassVersionCache once, when the class is first
	// loaded.
	ClassVersionCache
		.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/classification/properties/DocumentClassPropertyBase.java#9 $");
    }
}
