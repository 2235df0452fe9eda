/*
 * Static helpers that pull display values for a logged records management action out of its event
 * properties. getExtraInfoDataToPrintForLoggedAction copies the unique identifier, when present,
 * into a new map for extra output. getObjectName picks one property according to the action type.
 * Role and ability names are translated through the Common message bundle for the user's language.
 * Disposition rule, global group, retention phase and user values are returned as stored, and
 * unlisted types give an empty string.
 */
package com.bridelin.storageServer.recordsManagement.reports;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.MessageBundleFactory;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.actionLog.LoggedAction;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.AbilityChangedActionType;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.AbilityCreatedActionType;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.AbilityDeletedActionType;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.DispositionRuleCreatedActionType;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.DispositionRuleModifiedActionType;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.GlobalGroupChangedActionType;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.GlobalGroupCreatedActionType;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.GlobalGroupDeletedActionType;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RetentionPhaseCreatedActionType;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RoleChangedActionType;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RoleCreatedActionType;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RoleDeletedActionType;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.UserChangedActionType;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.UserCreatedActionType;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.UserDeletedActionType;

import java.util.HashMap;
import java.util.Hashtable;

public class LogDataReportUtil
{

        
/**
 * Registers this class's identifier string with ClassVersionCache once, when the class is loaded.
 */
static
    {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/recordsManagement/reports/LogDataReportUtil.java#14 $");
    } 
    /**
     * Get any other bits of extra info that do not show up in the LogDataEntry
     * fields but need to be displayed in the pdf
     */
    public static HashMap getExtraInfoDataToPrintForLoggedAction(LoggedAction p_action)
        {
        // A new map is built on each call; when the action has no unique identifier the result is
        // empty rather than null.
        HashMap l_extraInfoMap = new HashMap();
        Hashtable l_eventProps = p_action.getEventProperties();
        
        String l_uniqueID = (String)l_eventProps.get("XY_UNIQUE_IDENTIFIER");
        // Hashtable stores no null values, so a null here only means the key is absent.
        if (l_uniqueID != null)
            {
            l_extraInfoMap.put("XY_UNIQUE_IDENTIFIER", l_uniqueID);
            }
        return l_extraInfoMap;
        }

    /**
     * Returns the name of the object the action touched, chosen by comparing the action's type
     * against each known type; the first matching branch wins.
     */
    public static String getObjectName(LoggedAction p_loggedAction, Context p_context)
    throws BridelinException
    {
        Hashtable l_hash = p_loggedAction.getEventProperties();
        String l_langCode = p_context.getContextUser().getLanguageCode();
        // The bundle is fetched and checked before the type is examined, so a missing bundle fails
        // the call for every action type, including those whose value is never translated.
        MessageBundle l_msgBun = MessageBundleFactory.getMessageBundle("com.bridelin.storageServer.messages.Common", l_langCode);
        
        if (l_msgBun == null)
            {
            throw new StorageServerException("LogDataReportImp:300", p_context);
            }
        
        
        // Get Role Object Name
        if (p_loggedAction.getType().equals(RoleCreatedActionType.ROLE_CREATED_ACTION_TYPE))
            {
            // Created, changed and deleted roles all read ROLE_NAME; a missing name gives ""
            // rather than null.
            String l_name = (String)l_hash.get("ROLE_NAME");
            if (l_name == null)
                {
                return "";
                }
            else
                {
                // translateObjectName receives the bundle so the stored name can be shown in the
                // user's language.
                return AdminUtil.translateObjectName(l_name, l_msgBun);
                }
            }
        else if (p_loggedAction.getType().equals(RoleChangedActionType.ROLE_CHANGED_ACTION_TYPE))
            {
            String l_name = (String)l_hash.get("ROLE_NAME");
            if (l_name == null)
                {
                return "";
                }
            else
                {
                return AdminUtil.translateObjectName(l_name, l_msgBun);
                }
            }
        else if (p_loggedAction.getType().equals(RoleDeletedActionType.ROLE_DELETED_ACTION_TYPE))
            {
            String l_name = (String)l_hash.get("ROLE_NAME");
            if (l_name == null)
                {
                return "";
                }
            else
                {
                return AdminUtil.translateObjectName(l_name, l_msgBun);
                }
            }
        
        // Get Ability Object Name
        else if (p_loggedAction.getType().equals(AbilityCreatedActionType.ABILITY_CREATED_ACTION_TYPE))
            {
            // Abilities follow the same pattern as roles, keyed by ABILITY_NAME and translated the
            // same way.
            String l_name = (String)l_hash.get("ABILITY_NAME");
            if (l_name == null)
                {
                return "";
                }
            else
                {
                return AdminUtil.translateObjectName(l_name, l_msgBun);
                }
            }
        else if (p_loggedAction.getType().equals(AbilityChangedActionType.ABILITY_CHANGED_ACTION_TYPE))
            {
            String l_name = (String)l_hash.get("ABILITY_NAME");
            if (l_name == null)
                {
                return "";
                }
            else
                {
                return AdminUtil.translateObjectName(l_name, l_msgBun);
                }
            }
        else if (p_loggedAction.getType().equals(AbilityDeletedActionType.ABILITY_DELETED_ACTION_TYPE))
            {
            String l_name = (String)l_hash.get("ABILITY_NAME");
            if (l_name == null)
                {
                return "";
                }
            else
                {
                return AdminUtil.translateObjectName(l_name, l_msgBun);
                }
            }
        // Get Disposition Rule Object Name
        else if (p_loggedAction.getType().equals(DispositionRuleCreatedActionType.DISPOSITION_RULE_CREATED_ACTION_TYPE))
            {
            // Unlike the role and ability branches, this value is returned untranslated and
            // without a null check, so an absent property yields null.
            return (String)l_hash.get("DISPOSITION_RULE");
            }
        else if (p_loggedAction.getType().equals(DispositionRuleModifiedActionType.DISPOSITION_RULE_MODIFICATION_ACTION_TYPE))
            {
            return (String)l_hash.get("DISPOSITION_RULE");
            }
        
        // Get GlobalGroup Object Name
        else if (p_loggedAction.getType().equals(GlobalGroupCreatedActionType.GLOBAL_GROUP_CREATED_ACTION_TYPE))
            {
            // Global group branches return GROUP_NAME as stored, with the same null behaviour as
            // the disposition rule branches.
            return (String)l_hash.get("GROUP_NAME");
            }
        else if (p_loggedAction.getType().equals(GlobalGroupChangedActionType.GLOBAL_GROUP_CHANGED_ACTION_TYPE))
            {
            return  (String)l_hash.get("GROUP_NAME");
            }
        else if (p_loggedAction.getType().equals(GlobalGroupDeletedActionType.GLOBAL_GROUP_DELETED_ACTION_TYPE))
            {
            return (String)l_hash.get("GROUP_NAME");
            }
        
        // Get Retention Phase Object Name
        else if (p_loggedAction.getType().equals(RetentionPhaseCreatedActionType.RETENTION_PHASE_CREATED_ACTION_TYPE))
            {
            // The retention phase value is returned as stored.
            return (String)l_hash.get("RETENTION_PHASE");
            }
        else if (p_loggedAction.getType().equals(RetentionPhaseCreatedActionType.RETENTION_PHASE_CREATED_ACTION_TYPE))
            {
            return (String)l_hash.get("RETENTION_PHASE");
            }
        
        // Get User Object Name
        else if (p_loggedAction.getType().equals(UserCreatedActionType.USER_CREATED_ACTION_TYPE))
            {
            // For user actions the stored user ID itself serves as the object name.
            return (String)l_hash.get("USER_ID");
            }
        else if (p_loggedAction.getType().equals(UserChangedActionType.USER_CHANGED_ACTION_TYPE))
            {
            return (String)l_hash.get("USER_ID");
            }
        else if (p_loggedAction.getType().equals(UserDeletedActionType.USER_DELETED_ACTION_TYPE))
            {
            return (String)l_hash.get("USER_ID");
            }
        else
            {
            // Any other action type has no object name here and yields "".
            return "";
            }
    }
    
    

}
