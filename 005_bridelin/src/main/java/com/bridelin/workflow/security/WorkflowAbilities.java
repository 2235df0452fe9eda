/*
 * Defines four workflow ability identifiers as string constants, each paired with a _DESC
 * constant; every constant's value equals its own name.
 */
package com.bridelin.workflow.security;

import com.bridelin.common.api.ClassVersionCache;

/**
 * Holds only constants and a static initializer, with no instance state or methods.
 */
public class WorkflowAbilities
{
    public static final String XY_ABILITY_CAN_USE_WORKFLOW = "XY_ABILITY_CAN_USE_WORKFLOW";
    public static final String XY_ABILITY_CAN_USE_WORKFLOW_DESC = "XY_ABILITY_CAN_USE_WORKFLOW_DESC";

    public static final String XY_ABILITY_WORKFLOW_ADMIN = "XY_ABILITY_WORKFLOW_ADMIN";
    public static final String XY_ABILITY_WORKFLOW_ADMIN_DESC = "XY_ABILITY_WORKFLOW_ADMIN_DESC";
    
    public static final String XY_ABILITY_TEMPLATE_ADMIN = "XY_ABILITY_TEMPLATE_ADMIN";
    public static final String XY_ABILITY_TEMPLATE_ADMIN_DESC = "XY_ABILITY_TEMPLATE_ADMIN_DESC";
    
    public static final String XY_ABILITY_CAN_DELEGATE_WORKFLOW_TASKS = "XY_ABILITY_CAN_DELEGATE_WORKFLOW_TASKS";
    public static final String XY_ABILITY_CAN_DELEGATE_WORKFLOW_TASKS_DESC = "XY_ABILITY_CAN_DELEGATE_WORKFLOW_TASKS_DESC";

    static {ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/security/WorkflowAbilities.java#11 $");}
}
