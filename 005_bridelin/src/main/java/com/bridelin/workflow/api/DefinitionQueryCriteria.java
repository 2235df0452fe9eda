package com.bridelin.workflow.api;

import com.bridelin.common.api.ClassVersionCache;

/**
 * Criteria to select workflow definitions.
 * <p>
 * See {@link ProcessDefinitionQueryCriteria} for the available criteria.
 *
 */  

public class DefinitionQueryCriteria extends ProcessDefinitionQueryCriteria {

    static {
        // Registers this file's version string with the shared class version cache when the class
        // loads.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/api/DefinitionQueryCriteria.java#23 $");
    }
}
