/*
 * Foreign key whose referenced table is passed as null. Because it is built through the
 * single-column superclass constructor, its referenced columns also stay null.
 */
package com.bridelin.common.dbAbstract;

import com.bridelin.common.api.ClassVersionCache;

public class SelfReferenceKeyConstraint extends ReferenceKeyConstraint
    {
    static
    {
    ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbAbstract/SelfReferenceKeyConstraint.java#11 $" );
    }

    public SelfReferenceKeyConstraint( Column p_constrainedColumn, boolean p_create, DbVersion p_version )
	{
	super( p_constrainedColumn, null, p_create, p_version );
	}
	
    }
