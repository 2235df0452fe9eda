/*
 * Turns the checkbox values of a work-context picker form into lists of work-context Ids. One
 * method collects values to add and the other values to remove; each builds its parameter name
 * from a shared prefix and the caller's param.
 */
package blackboard.servlet.util;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.workctx.WorkContext;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class WorkContextPickerUtil
{
    public static List<Id> getListToAdd(HttpServletRequest req, String param)
            throws PersistenceException
    {
        // For param "org" this reads the request parameter "hidden.org.ckbox".
        String paramName = "hidden." + param + ".ckbox";
        String[] values = req.getParameterValues(paramName);

        ArrayList<Id> idList = new ArrayList<Id>();
        // A missing parameter gives an empty list, never null.
        if(values != null)
        {
            for(String value : values)
            {
                idList.add(Id.generateId(WorkContext.DATA_TYPE, value));
            }
        }

        return idList;
    }

    public static List<Id> getListToRemove(HttpServletRequest req, String param)
            throws PersistenceException
    {
        // For param "org" this reads "remove.org.ckbox".
        String paramName = "remove." + param + ".ckbox";
        String[] values = req.getParameterValues(paramName);

        ArrayList<Id> idList = new ArrayList<Id>();
        if(values != null)
        {
            for(String value : values)
            {
                // Values starting with "row." are not ids and are left out; every other value
                // becomes a work-context Id.
                if(!value.startsWith("row."))
                {
                    idList.add(Id.generateId(WorkContext.DATA_TYPE, value));
                }
            }
        }

        return idList;
    }

}
