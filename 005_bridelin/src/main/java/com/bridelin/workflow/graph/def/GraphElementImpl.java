package com.bridelin.workflow.graph.def;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.def.GraphElement;
import com.bridelin.workflow.api.graph.def.ProcessDefinition;
import com.bridelin.workflow.jetengine.instances.ReadOnlyCheckingInstance;

/**
 * implementation of basic graph element of process definition graph. This class is extended by Node 
 * and Transition.
 */
public abstract class GraphElementImpl extends ReadOnlyCheckingInstance
	                                   implements GraphElement, Comparable
{
  
 /**
   * this implementation with the equals method which is common for this class
   * and it's subclasses should introduce proper synchronization between equals and compareTo to avoid
   * inconsistencies(namely in TreeSets)
   * @param p_graphElement
   * @return
   */
  public int compareTo(Object p_graphElement){
    // The order is by name only, and the cast fails with ClassCastException if the argument is not
    // a GraphElement. Two elements with equal names compare as 0 even when they are distinct
    // objects.
    return getName().compareTo(((GraphElement)p_graphElement).getName());
  } 
  
  /**
   * Checks the name and the process definition of the graph element
   *
   */
  public String validate(){
    // checkName returns "" when the name is valid, so a non-empty message means the first problem
    // found.
    String l_message = checkName(getName());
    if(!l_message.equals("")) return l_message;
    // The definition is null until a node constructor calls setProcessDefinition.
    // NodeImpl.removeTransition also sets a transition's definition back to null.
    if(getProcessDefinition()==null) {
      l_message = "Process definition of "+getName()+" is null";
      return l_message;
    }
    return l_message;
  }
  /**
   * gets the name of the graph element.
   * Implements a method from graph element interface.
   * @return name of graph element
   */
  public String getName(){
    return m_name;
  }

  /**
   * returns process definition which graph element belongs to.
   * Implements a method from graph element interface.
   * @return process definitionw graph element belongs to
   */
  public ProcessDefinition getProcessDefinition(){
    return m_definition;
  }

  /**
   * changes process definition which graph element belongs to.
   * Implements a method from graph element interface.
   * @param p_definition porcess deifinition grpah element should belong to
   */
  public void setProcessDefinition(ProcessDefinition p_definition){
    m_definition = p_definition;
  }
  /**
   * This skips checkName, so a name set here may break the rules the constructor enforces.
   */
  public void changeName(String p_name)
    {
      m_name=p_name;
    }

  protected GraphElementImpl(String p_name)
    throws WorkflowException
  {
    /* check the name */
    String l_message = checkName(p_name);
    // A name that fails the check prevents construction, so an element built through this
    // constructor always starts with a valid name.
    if(!l_message.equals(""))
      throw new WorkflowException(l_message);
    /* set name */
    m_name = p_name;
    /* set process definition as null prior addition to one */
    m_definition = null;
  }
  
  /**
   * Returns "" for a valid name, otherwise a message. A valid name is non-null, at most 150
   * characters, starts with a letter, and has only letters, digits and underscores after that.
   */
  private String checkName(String p_name){
    String l_message = "";
    if(p_name==null) {
      l_message = "The name of graph element is null";
      return l_message;
    }
    if(p_name.length() > 150){
    	l_message = "Name of graph element "+p_name+" is not valid - name contains more than 150 characters";
    	return l_message;
    }
    // An empty string also fails here, because it has no first character.
    if(p_name.length()==0 || !Character.isLetter(p_name.charAt(0))){
      l_message = "Name of graph element is not valid - first character is not letter";
      return l_message;
    }
    // The loop starts at 0, so the first character is checked again. That is harmless, because a
    // letter also passes isLetterOrDigit.
    for(int i=0; i<p_name.length(); i++){
      // checking the rest of name
      if(!Character.isLetterOrDigit(p_name.charAt(i))&& p_name.charAt(i)!='_'){
      	l_message = "Name of graph element is not valid - contains other characters than [A..Z,a..z,0..9,_]"+p_name.charAt(i);
      	return l_message;
      }
    }
    return l_message;
  }

  private String m_name;
  private ProcessDefinition m_definition;
  static {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/graph/def/GraphElementImpl.java#12 $");
  }
}
