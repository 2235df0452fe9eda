package com.bridelin.workflow.api.graph.exe;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.graph.util.XmlParsingTreeImpl;

/**
 * This class consists of static utility methods that may be useful when developing workflow behaviors.
 */

public class WorkflowUtils
{
    
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/workflow/api/graph/exe/WorkflowUtils.java#1 $");
    }
    
    /**
     * Unescapes special entities in a text retrieved from XML property.
     * 
     * @param p_xmlText   Text escaped for XML output
     * @return Text with the entities replaced by their characters
     */
    static public String unescapeXml(String p_xmlText)
    {
        // Delegates to the parsing tree implementation, so unescaping follows the same rules used
        // when process XML is read.
        return XmlParsingTreeImpl.unescapeXml(p_xmlText);
    }
    
    /**
     * Escapes special characters of a text so that it can be safely 
     * stored as an XML process property.
     * 
     * @param p_text   Text with characters
     * @return Text escaped for XML output
     */
    static public String escapeXml(String p_text)
    {
        // Shares its implementation class with unescapeXml, so the escaping rules for both
        // directions live there rather than here.
        return XmlParsingTreeImpl.escapeXml(p_text);
    }
}
