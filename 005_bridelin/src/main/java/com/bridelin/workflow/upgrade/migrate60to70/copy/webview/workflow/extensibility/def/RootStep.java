/*
 * The top-level step group of a definition. It differs from StepGroup only in that steps may be
 * inserted into it although it has no parent.
 */
package com.bridelin.workflow.upgrade.migrate60to70.copy.webview.workflow.extensibility.def;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

/**
 * Nothing but a container object for top-level process steps.
 */
public class RootStep extends StepGroup {

    public RootStep(Context p_context) {
        super(p_context);
    }

    /**
     * StepGroup allows insertion only when it has a parent, which a root never has.
     */
    @Override
    protected boolean canInsertSteps() {
        return true;
    }

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate60to70/copy/webview/workflow/extensibility/def/RootStep.java#6 $");
    }

}
