package com.bridelin.workflow.engine;

import com.oakgrovesystems.reactor.processMediation.OperandLengthException;
import com.oakgrovesystems.reactor.processMediation.ProcessMediationObject;
import com.oakgrovesystems.reactor.requests.SetObjects;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.Reactor;
import com.bridelin.workflow.ReactorWorkflowException;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.engine.Operand;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;

/**
* Wraps a Reactor operand.
*/
public class OperandImpl extends ProcessObjectImpl implements Operand
{
    static {ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/engine/OperandImpl.java#23 $");}
    
    /**
    * @see Operand#getValue
    */
    public String getValue()
    {
        // Reactor returns null if an operand is empty; report that as an empty string.
        
        String l_value = ((com.oakgrovesystems.reactor.processMediation.Operand)m_pmo).getIndexValue();
        
        // A null value from Reactor becomes "", so callers never get null.
        return l_value == null ? "" : l_value;
    }
    
    /**
    * @param p_value the new value for the operand
    * 
    * @throws WorkflowException if there was an error updating Reactor
    */
    public void setValue(String p_value) throws WorkflowException
    {
        try
        {
            ((com.oakgrovesystems.reactor.processMediation.Operand)m_pmo).setIndexValue(p_value);
        }
        catch(OperandLengthException l_ole)
        {
            // Reactor rejected the value for its length; the operand stays unsent since
            // propagateChanges is skipped.
            throw new ReactorWorkflowException(l_ole);
        }
        
        // Pushes only this operand to Reactor under the parent activity's context.
        propagateChanges();
    }
    
    /**
    * @param p_value the new value for the operand
    */
    public ProcessMediationObject setValueLocally(String p_value) throws WorkflowException
    {
        try
        {
            ((com.oakgrovesystems.reactor.processMediation.Operand)m_pmo).setIndexValue(p_value);
            // Unlike setValue, nothing is sent to Reactor; the caller must persist the returned
            // object.
            return m_pmo;
        }
        catch(OperandLengthException l_ole)
        {
            throw new ReactorWorkflowException(l_ole);
        }
    }
    
    /**
     * Returns a decoded string from a base 64 string, or an empty string on error.
     * @param p_value base 64 string to decode
     * @return decoded base 64 string, or an empty string on failure.
     */
    public static String decodeLongValue(String p_value)
    {
        // A null stored value, as well as a failed decode, reads back as "".
        if (p_value == null)
            return "";
        
        byte[] l_decodedArray = Base64.decodeBase64(p_value.getBytes(StandardCharsets.UTF_8));
        return l_decodedArray == null ? "" : new String(l_decodedArray, StandardCharsets.UTF_8);
    }
    
    /**
     * @return the long value of the operand, if there is one
     */
    public String getLongValue()
    {
        String l_value = ((com.oakgrovesystems.reactor.processMediation.Operand) m_pmo).getLargeValue();
        return decodeLongValue(l_value);
    }
    
    /**
     * @param p_value the long value of the operand
     * @throws WorkflowException
     */
    public void setLongValue(String p_value) throws WorkflowException
    {
        if(p_value == null)
        {
            ((com.oakgrovesystems.reactor.processMediation.Operand) m_pmo).setLargeValue("");
        }
        else
        {
            byte[] l_codedToBase64 = null;
    
            // Stored as Base64 of the UTF-8 bytes, e.g. "hi" is stored as "aGk=".
            l_codedToBase64 = Base64.encodeBase64(p_value.getBytes(StandardCharsets.UTF_8));
    
            ((com.oakgrovesystems.reactor.processMediation.Operand) m_pmo).setLargeValue(new String(l_codedToBase64, StandardCharsets.UTF_8));
        }
        
        // Sent to Reactor in both branches, so clearing with null is persisted as "".
        propagateChanges();

    }
    
    /**
    * Constructs an operand implementation
    * @param p_operand the Reactor operand that this implementation provides the client with a view of
    * @param p_parent the activity owning the operand, whose context is used for all operations
    */
    protected OperandImpl(com.oakgrovesystems.reactor.processMediation.Operand p_operand,
                          ActivityImpl p_parent)
    {
        // The operand keeps the parent activity's context for its Reactor requests.
        super(p_operand, p_parent.getContext());
    }

    protected void propagateChanges() throws WorkflowException
    {
        SetObjects l_setObjects = new SetObjects();
        Set l_objectsToUpdate = new HashSet();
        
        l_objectsToUpdate.add(m_pmo);
        
        l_setObjects.addObjectsToUpdate(l_objectsToUpdate);
        // Sends a single update request holding only this wrapped object.
        Reactor.request(l_setObjects, getContext());
    }
}
