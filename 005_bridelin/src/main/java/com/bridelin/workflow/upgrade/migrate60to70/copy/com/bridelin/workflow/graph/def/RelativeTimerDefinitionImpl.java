/*
 * Holds a relative timer's interval in seconds on top of the name, transition and execution user
 * kept by TimerDefinitionImpl, and writes it out as a <timer> element.
 */
package com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.graph.def;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.RelativeTimerDefinition;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.graph.util.XmlParsingTreeImpl;

/**
 * Implementation of RelativeTimerDefinition
 */
public class RelativeTimerDefinitionImpl
    extends TimerDefinitionImpl
    implements RelativeTimerDefinition
{
  /**
   * Interval in seconds; zero until setInterval is called. No range check is made, so negative
   * values are kept too.
   */
  long p_interval = 0;   //seconds

  public RelativeTimerDefinitionImpl( String p_name )
    throws WorkflowException
  {
    super( p_name );
  }

  /**
   * Gets the number of seconds as defined.
   */
  public long getInterval()
  {
    return p_interval;
  }

  /**
   * Sets the number of seconds as defined. The value is stored as given.
   */
  public void setInterval( long p_seconds )
  {
    p_interval = p_seconds;
  }

  public String saveToXmlString()
  {
    StringBuffer l_xml = new StringBuffer();
    // The base class opens the element and writes name, type, transition and exec_user; this
    // method adds the interval and closes the tag with '/>', so an interval of 3600 ends up as the
    // interval attribute value "3600".
    l_xml.append( super.saveToXmlString( "RELATIVE_TIMER" ) );
    l_xml.append( XmlParsingTreeImpl.constructAttribute( "interval", String.valueOf( getInterval() ) ) );

    l_xml.append( "/>\n" );
    return l_xml.toString();
  }

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate60to70/copy/com/bridelin/workflow/graph/def/RelativeTimerDefinitionImpl.java#3 $");
    }
}
