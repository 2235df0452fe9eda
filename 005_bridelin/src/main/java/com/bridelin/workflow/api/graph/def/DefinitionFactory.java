package com.bridelin.workflow.api.graph.def;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.graph.def.ProcessDefinitionImpl;
import com.bridelin.workflow.graph.util.XmlParsingTreeImpl;
import com.bridelin.workflow.jetengine.IdGenerator;

/**
 * Class providing static methods for creating process definition instances and 
 * some other definition-related helper objects.
 */

public class DefinitionFactory {

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/workflow/api/graph/def/DefinitionFactory.java#1 $");
    }

    /**
     * Creates a new instance of ProcessDefinition. 
     * 
     * @param p_name   the name of the process definition
     *    
     * @return the process definition object
     * @throws WorkflowException if the initialization cannot be completed for some reason
     */
    public static ProcessDefinition createDefinition(String p_name) throws WorkflowException
    {
        // Each call builds a separate definition object. Nothing here registers or stores it.
        return new ProcessDefinitionImpl(p_name);
    }
    
    /**
     * Returns a new unique string, which is suitable for use as ID of 
     * created instances of ProcessDefinition objects.
     * 
     * @return A unique ID string.
     */
    static public String getUniqueID() throws WorkflowException
    {
        // Uses the DEFINITION_ID type together with UNKNOWN_WORKFLOW_ID rather than a real
        // workflow ID. Changing either argument changes the kind of ID handed out.
        return IdGenerator.getUniqueId(IdGenerator.IdType.DEFINITION_ID, IdGenerator.UNKNOWN_WORKFLOW_ID);
    }
    
    
    /**
     * Returns the tree interface to the XML representation of a process definition.
     * The returned object encapsulates the passed string with the process definition XML 
     * representation.
     * 
     * @param p_xmlString   The process definition XML file
     * @return the XML parsing tree object encapsulating the string
     */
    public static XmlParsingTree getParsingTree(String p_xmlString) throws WorkflowException
    {
        // As with the two-argument form, wrapping the string succeeds without proving the XML is a
        // usable process definition. Errors may appear only when the tree is used.
        return new XmlParsingTreeImpl(p_xmlString);
    }
    
    /**
     * Returns the XML parsing tree object. This string must represent a 
     * process definition XML file. Even if this constructor succeeds, this 
     * does not mean, that you necessarily created a valid process definition.
     * If you don't create it carefully and the API 
     * then does not understand it, you can get exceptions.
     * 
     * @param p_xmlString   The string with the process definition XML file
     * @param p_dtd         The DTD to be used with the XML file
     * @return the XML parsing tree object
     */
    public static XmlParsingTree getParsingTree(String p_xmlString, String p_dtd) throws WorkflowException
    {
        // The DTD string is handed to the parsing tree together with the XML text.
        return new XmlParsingTreeImpl(p_xmlString, p_dtd);
    }

    
    
    
}
