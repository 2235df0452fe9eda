/*
 * Picks the template for a new user without reading the user at all, returning whatever
 * NewUserTemplate.getDefaultTemplate yields for the given context.
 */
package com.bridelin.storageServer.api.directoryService;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.NewUserTemplateSelector;
import com.bridelin.storageServer.api.userTemplates.NewUserTemplate;

public class DefaultNewUserTemplateSelector extends NewUserTemplateSelector
{

    @Override
    public NewUserTemplate getSelectedNewUserTemplate(UserBase p_user, Context p_context)
            throws BridelinException
    {
        // Every user gets the same template here, and any BridelinException from the lookup passes
        // straight to the caller.
        return NewUserTemplate.getDefaultTemplate(p_context);
    }

    static
    {
        ClassVersionCache
                .addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/directoryService/DefaultNewUserTemplateSelector.java#14 $");
    }
}
