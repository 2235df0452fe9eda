package com.bridelin.workflow.engine;

import com.oakgrovesystems.reactor.ReactorObjectId;
import com.oakgrovesystems.reactor.processMediation.ProcessMediationObject;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.workflow.ProcessMediationObjectWrapper;
import com.bridelin.workflow.Reactor;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.engine.Activity;
import com.bridelin.workflow.api.engine.Operand;
import com.bridelin.workflow.api.engine.Policy;
import com.bridelin.workflow.api.engine.Status;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
* Base class for wrapper objects of reactor ProcessMediationObject-s.
*/
public class ProcessObjectImpl extends ProcessMediationObjectWrapper
{    
    static {ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/engine/ProcessObjectImpl.java#17 $");}
    
    private Context m_context;

    /**
    * Two wrappers are equal if their underlying reactor objects 
    * share the same id
    */
    public boolean equals(Object p_other)
    {
        if(this == p_other)
        {
            return true;
        }
        else if(!(p_other instanceof ProcessObjectImpl))
        {
            return false;
        }
        
        ProcessObjectImpl l_other = (ProcessObjectImpl)p_other;
        
        // A wrapper with no underlying object equals no other wrapper, not even one that is also
        // empty.
        if(l_other.m_pmo == null || m_pmo == null)
        {
            return false;
        }
        
        // Equality follows the Reactor id, so two wrappers of the same object are equal even if
        // built separately.
        return l_other.m_pmo.getId().equals(m_pmo.getId());
    }
    
    /**
    * @return a hashcode computed from the underlying reactor object's ID
    */
    public int hashCode()
    {
        // Throws if no object is wrapped; equals has no such check.
        return m_pmo.getId().hashCode();
    }        
    
    public Context getContext()
    {
        return m_context;
    }

    /**
     * Constructs a process mediation wrapper.
     */
    protected ProcessObjectImpl(ProcessMediationObject p_pmo,
                                Context p_context)
    {
        super(p_pmo);
        m_context = p_context;
    }
    
    /**
     * Brings p_objects in line with p_processMediationObjects in place: existing wrappers are
     * matched by guid and rebound, missing ones are created and added, and the rest are removed.
     */
    protected static void replaceProcessMediationObjects(ArrayList p_objects,
                                                         ActivityImpl p_parent,
                                                         Class p_wrapperType,
                                                         Set p_processMediationObjects,
                                                         Class p_pmoType) throws WorkflowException
    {
        // Store off all the existing wrapper objects so that we can look them up
        // by their guids.
        //
        
        Hashtable l_map = new Hashtable(p_objects.size());        
        
        for(int i = 0; i < p_objects.size(); i++)
        {
            ProcessMediationObjectWrapper l_obj = (ProcessMediationObjectWrapper)p_objects.get(i);
            
            // Wrappers sharing a guid collapse to the last one seen in this map.
            l_map.put(l_obj.getGuid(), l_obj);
        }
        
        // l_retainVector will store which objects we are going to keep in the collection.  We
        // can only assume that ANY linked object may have changed (if we can't assume that, there
        // is no way to tell if a wrapped object is still bound to the right reactor object id).  We
        // can only assume that objects of a certain updateable classification type (the policy
        // classification is the most easy to understand example) may have changed, but then one
        // ends up with code which is essentially duplicated on a per-class basis.
        //
        // Since we cannot assume anything, we need to store off ALL created objects (under the
        // assumption that all of these objects should be kept).  In order to determine which objects
        // we're keeping, we need to look at each object, and see if the object exists in this collection
        // or not.  For this to happen, all collections need to take in a Collection so that we could
        // build a retainAll() Collection.
        //
        
        Vector l_retainVector = new Vector();
        
        // Alright, we don't need to give this list any "intelligence" or anything.  If it has a bunch
        // of elements we can't find in our map, we'll create the wrapper objects and then stuff them
        // INTO this collection.  Then we can happily run through all the elements and destroy
        // the lousy wrappers which are no longer in the collection.
        
        for(Iterator l_it = p_processMediationObjects.iterator(); l_it.hasNext();)
        {
            Object l_reactorObject = l_it.next();
            ProcessMediationObject l_pmo = null;
            
            // Being careful to do the right thing depending on the return type of Reactor...
            
            if(l_reactorObject instanceof ProcessMediationObject)
            {
                l_pmo = (ProcessMediationObject)l_reactorObject;
            }
            else if(l_reactorObject instanceof ReactorObjectId)
            {
                // Ids are dereferenced as p_pmoType using the parent's context.
                l_pmo = (ProcessMediationObject)Reactor.dereference((ReactorObjectId)l_reactorObject,
                                                                    p_pmoType,
                                                                    p_parent.getContext());
            }
            else
            {
                throw new WorkflowException("Unexpected return type: " + l_reactorObject.getClass().toString());
            }
            
            String l_guid = ProcessMediationObjectWrapper.getGuid(l_pmo);
            ProcessMediationObjectWrapper l_wrapper = (ProcessMediationObjectWrapper)l_map.get(l_guid);

            if(l_wrapper == null)
            {
                // Most likely typed variable allocation follows...
                
                ProcessMediationObjectWrapper l_newObject = null;
                
                if(p_wrapperType.equals(Status.class))
                {
                    l_newObject = new StatusImpl((com.oakgrovesystems.reactor.processMediation.Status)l_pmo,
                                                 p_parent.getContext());
                }
                else if(p_wrapperType.equals(Operand.class))
                {
                    l_newObject = new OperandImpl((com.oakgrovesystems.reactor.processMediation.Operand)l_pmo,
                                                   p_parent);
                }
                else if(p_wrapperType.equals(Policy.class))
                {
                    l_newObject = new PolicyImpl((com.oakgrovesystems.reactor.processMediation.Policy)l_pmo,
                                                 p_parent.getContext());
                }
                else if(p_wrapperType.equals(Activity.class))
                {
                    l_newObject = ActivityImpl.constructActivityImpl((com.oakgrovesystems.reactor.processMediation.Process)l_pmo, p_parent.getContext());
                }
                else
                {
                    // Only Status, Operand, Policy and Activity wrapper types are allowed; the
                    // message names p_pmoType, not p_wrapperType.
                    throw new WorkflowException("Unrecognized or illegal class type " + p_pmoType.getName());
                }
                
                p_objects.add(l_newObject);
                l_retainVector.add(l_newObject);
            }
            else
            {
                // Rebinding keeps the same wrapper instance, so callers holding it see the
                // refreshed object.
                l_wrapper.setProcessMediationObject(l_pmo);
                l_retainVector.add(l_wrapper);
            }
        }
        
        // Drop every wrapper that is no longer backed by one of the given reactor objects.
        
        p_objects.retainAll(l_retainVector);
    }
}
