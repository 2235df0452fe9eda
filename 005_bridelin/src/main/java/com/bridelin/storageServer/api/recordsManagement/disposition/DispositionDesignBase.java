package com.bridelin.storageServer.api.recordsManagement.disposition;

import com.bridelin.common.InternalException;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.recordsManagement.disposition.DispositionRuleUtil;
import com.bridelin.workflow.api.ProcessManager;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.design.OperandDefinition;
import com.bridelin.workflow.api.design.ProcessDefinition;

/**
 * Base class for all Objects that interact with Disposition definitions
 */
public abstract class DispositionDesignBase
{
    private static final String cvsId = "$Header: /usr/cvs/wfs60/src/com/bridelin/storageServer/api/recordsManagement/disposition/DispositionDesignBase.java,v 1.7 2006/12/08 21:57:50 builder Exp $";
    static{ClassVersionCache.addClass(cvsId);}
    
    /**
     * get the name as a String
     *
     * @return  the name
     * @param  p_context  A valid Context object
     * @exception  BridelinException Thrown if there is an error getting the  value
     */
    public String getName(Context p_context)
        throws BridelinException
    {
        return getOperandValue("NAME", p_context);
    }


    /**
     * set the name as a String
     *
     * @param  p_newName  The new name
     * @param  p_context  A valid Context object
     * @exception  BridelinException Thrown if there is an error updating the value 
     */
    public void setName(String p_newName, Context p_context)
        throws BridelinException
    {
        // Name uniqueness is checked within this object's own stored virtual server, not one
        // passed in.
        VirtualServer l_vServer = getVirtualServer(p_context);
        DispositionDesignBase l_otherObject = null;
        l_otherObject = getNamedObject(p_newName, l_vServer, p_context);
 
        // The equals check lets an object be renamed to its current name without tripping the
        // duplicate check.
        if(l_otherObject != null && !l_otherObject.equals(this))
        {
           throw new InvalidDispositionActionException("DispositionDesignBase:70 - The name " + p_newName + " is already used.  Try a different name.", p_context);
        }

        setOperandValue("NAME", p_newName, p_context);
    }

    /**
     * get the description
     *
     * @param  p_context  A valid Context object
     * @return  the description
     * @exception  BridelinException Thrown if there is an error getting the  value
     */
    public String getDescription(Context p_context)
        throws BridelinException
    {
        return getOperandValue("DESCRIPTION", p_context);
    }


    /**
     * set the description as a String
     *
     * @param  p_newDescription  The new description
     * @param  p_context  A valid Context object
     * @exception  BridelinException Thrown if there is an error updating the value 
     */
    public void setDescription(String p_newDescription,Context p_context)
        throws BridelinException
    {
        setOperandValue("DESCRIPTION", p_newDescription, p_context);
    }

    /**
     * get the associated VirtualServer as a VirtualServer Object
     *
     * @return  The VirtualServer
     * @param  p_context  A valid Context object
     * @exception  BridelinException Thrown if there is an error getting the value 
     */
    public VirtualServer getVirtualServer(Context p_context)
        throws BridelinException
    {
        // VIRTUAL_SERVER holds the server ID as a decimal string, e.g. ID 3 is stored as "3"; if
        // the operand is absent the null value makes parseInt throw NumberFormatException.
        return VirtualServerImpl.find(Integer.parseInt(getOperandValue("VIRTUAL_SERVER", p_context)));
    }
    
    /**  
     * set the VirtualServer from a VirtualServer Object
     *
     * @param  p_vServer  new VirtualServer Object
     * @param  p_context  A valid Context object
     * @exception  BridelinException Thrown if there is an error updating the value
     */
    public void setVirtualServer( VirtualServer p_vServer,   Context p_context)
        throws BridelinException
    {
        // Only VirtualServerImpl instances are accepted; any other VirtualServer fails the cast
        // with ClassCastException.
        setOperandValue("VIRTUAL_SERVER", ((VirtualServerImpl)p_vServer).getID() + "", p_context);
    }

    /**
     * get the ID of the process Definition associated with this object
     *
     * @return  String id
     */
    protected String getID()
    {
        return m_id;
    }

    /**
     * get an existing non-system level Object from its name
     *
     * @param  p_name  name of the Object
     * @param  p_context  A valid Context object
     * @param  p_vServer  The Virtual Server
     * @return  a DispositionDesignBase object
     * @exception  BridelinException Thrown if there is an error getting the value 
     */
    protected abstract DispositionDesignBase getNamedObject(String p_name, VirtualServer p_vServer, Context p_context)
        throws BridelinException;

    /**
     * Create a named object with a new name, description,  and virtual servers
     *
     * @param  p_id  a String representing the id of the associated process Definition
     * @param  p_name  the name
     * @param  p_description  the description
     * @param  p_vServer  the Virtual Server
     * @param  p_context  the context
     * @exception  InternalException Thrown if there is an  error updating the value 
     * @exception  StorageServerException Thrown if there is an storage server error, usually a wrapped WorkflowException 
     */
    protected DispositionDesignBase(String p_id, String p_name, String p_description, VirtualServer p_vServer,
        Context p_context)
    	throws InternalException, StorageServerException
    {
    	// Must be set before createProcessDefinition, which creates and registers the definition
    	// under getID().
    	m_id = p_id;
    	createProcessDefinition(p_name, p_description, p_vServer, p_context);
    }

    /**
     * get the type stored in the TYPE operand of a new process definition
     *
     * @return  the type
     */
    protected abstract String getType();
    
    /**
     * Create an object for an existing process definition id
     */
    protected DispositionDesignBase(String p_id)
    {
      m_id = p_id;
    }

    /**
     * ID of the backing process definition; every operand read or write looks the definition up
     * again by this ID rather than caching it.
     */
    private String m_id;

    /**
     * @param  p_operandName  name of the operand
     * @param  p_context  the context
     * @exception  StorageServerException Thrown if there is an storage server error, a wrapped WorkflowException or InternalException
     * @return the operand Value, or null if the operand does not exist
     */
    private String getOperandValue(String p_operandName, Context p_context)
        throws BridelinException
    {
        String l_returnValue = null;
        OperandDefinition l_operand;
        ProcessDefinition l_process;
        try
        {
            l_process = DispositionRuleUtil.findProcessDefinitionByID( getID(),
                "FIND_PROCESS", p_context);
            l_operand = DispositionRuleUtil.getOperandByName(l_process, p_operandName);
            // A missing operand yields null instead of an exception, so callers must handle null.
            if(l_operand == null) { return null; }
            l_returnValue = l_operand.getValue();
        }
        catch(WorkflowException l_we)
        {
            // Workflow and internal failures are both rethrown as StorageServerException, with
            // distinct message keys that show which lookup failed.
            throw new StorageServerException("DispositionDesignBase:150", l_we, p_context);
        }
        catch(InternalException l_we) {
            throw new StorageServerException("DispositionDesignBase:152", l_we, p_context);
        }

        return l_returnValue;
    }

    /**
     * @param  p_operandName  name of the operand
     * @param  p_operandValue  the value of the operand
     * @param  p_context  the context
     * @exception  StorageServerException Thrown if there is an storage server error, a wrapped WorkflowException or InternalException 
     */
    private void setOperandValue(String p_operandName, String p_operandValue, Context p_context)
        throws BridelinException
    {
        ProcessDefinition l_process ;
        OperandDefinition l_operand;
        try
        {
            l_process = DispositionRuleUtil.findProcessDefinitionByID( getID(),
                "MODIFY_PROCESS", p_context);
            l_operand = DispositionRuleUtil.getOperandByName(l_process, p_operandName);
            // Acts as an upsert: a missing operand is added, an existing one is overwritten.
            if(l_operand == null)
            {
                l_process.addOperand(p_operandName, p_operandValue);
            }
            else
            {
                l_operand.setValue(p_operandValue);
            }
        }
        catch(WorkflowException l_we)
        {
            throw new StorageServerException("DispositionDesignBase:166", l_we, p_context);
        }
        catch(InternalException l_ie) {
            throw new StorageServerException("DispositionDesignBase:168", l_ie, p_context);
        }
    }

    /**
     * @param  p_name  the name
     * @param  p_description  the description
     * @param  p_vServer  the Virtual Server
     * @param  p_context  the context
     * @exception  InternalException Thrown if there is an  error updating the value 
     * @exception  StorageServerException Thrown if there is an storage server error, usually a wrapped WorkflowException 
     */
    private void createProcessDefinition(String p_name, String p_description,VirtualServer p_vServer, Context p_context)
        throws InternalException, StorageServerException
    {
        try
        {
            // getType() runs here, inside the base constructor, before subclass fields are
            // initialized, so overrides must not depend on instance fields.
            ProcessDefinition l_process = ProcessManager.createProcessDefinition(getID(), p_context);
            l_process.addOperand("TYPE", getType());
            l_process.addOperand("NAME", p_name);
            l_process.addOperand("DESCRIPTION", p_description);
            l_process.addOperand("VIRTUAL_SERVER", ((VirtualServerImpl)p_vServer).getID() + "");
            // New definitions start with the off-hold status.
            DispositionRuleUtil.addOffHoldStatus(l_process);
            // Registered only after all operands are added, so the stored definition is complete;
            // InternalException is not caught here and reaches the caller as declared.
            DispositionRuleUtil.addProcessDefinitionToTransactionalDataMap( getID(), l_process,
                "CREATE_PROCESS", p_context);
        }
        catch(WorkflowException l_we)
        {
            throw new StorageServerException("DispositionDesignBase:178", l_we, p_context);
        }
    }


}
