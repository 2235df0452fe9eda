/*
 * Wraps a process-mediation Operand and exposes two string values. The short index value is stored
 * as given, and the long value is stored Base64-encoded in the operand's large value. Neither
 * getter returns null, because a missing value reads back as an empty string. Setting the index
 * value also fills an absent large value with an empty string.
 */
package com.bridelin.workflow.design;

import com.oakgrovesystems.reactor.processMediation.Operand;
import com.oakgrovesystems.reactor.processMediation.OperandLengthException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.ReactorWorkflowException;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.design.OperandDefinition;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;

public class OperandDefinitionImpl extends DefinitionImpl implements OperandDefinition
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/design/OperandDefinitionImpl.java#19 $");
    }

    public String getValue ()
    {
        String l_value = getOperand().getIndexValue();

        if(l_value == null)
        {
            l_value = "";
        }

        return l_value;
    }

    public void setValue ( String p_value )
        throws WorkflowException
    {
        try
        {
          // An OperandLengthException from this call or the large-value update below is rethrown
          // as ReactorWorkflowException.
          getOperand().setIndexValue(p_value);

          // Fills a null large value once an index value is set, so a later getLongValue decodes
          // an empty string instead of taking its null branch.
          if(getOperand().getLargeValue() == null)
          {
              getOperand().setLargeValue("");
          }
        }
        catch(OperandLengthException l_ole)
        {
            throw new ReactorWorkflowException(l_ole);
        }

    }

    public String getLongValue()
    {
        String l_value = getOperand().getLargeValue();

        if(l_value == null)
        {
            return "";
        }

        // The stored text is the Base64 of the UTF-8 bytes, so this reverses setLongValue. For
        // example, a stored "aGk=" decodes to "hi".
        byte[] l_decodedArray = Base64.decodeBase64(l_value.getBytes(StandardCharsets.UTF_8));

        if(l_decodedArray == null)
        {
            return "";
        }

        return new String(l_decodedArray, StandardCharsets.UTF_8);
    }

    /**
     * A null value is stored as an empty string, so after this call null and "" read back
     * identically from getLongValue.
     */
    public void setLongValue(String p_value)
    {
        if(p_value == null)
        {
            getOperand().setLargeValue("");
        }
        else
        {
            byte[] l_codedToBase64 = Base64.encodeBase64(p_value.getBytes(StandardCharsets.UTF_8));
            getOperand().setLargeValue(new String(l_codedToBase64, StandardCharsets.UTF_8));
        }
    }

    protected OperandDefinitionImpl ( String p_label )
        throws WorkflowException
    {
        // Starts from a fresh Operand, and the label then goes through the HTTP-safe setter in
        // DefinitionImpl.
        super(new Operand());

        setLabel(p_label);
    }

    protected OperandDefinitionImpl ( Operand p_operand )
    {
        super(p_operand);
    }

    protected Operand getOperand()
    {
        return (Operand)m_pmo;
    }
}
