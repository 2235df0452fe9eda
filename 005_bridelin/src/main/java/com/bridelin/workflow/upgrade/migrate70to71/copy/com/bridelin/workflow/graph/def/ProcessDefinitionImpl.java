package com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.def;

import com.bridelin.HotfixVersion;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.exe.WorkflowUtils;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.data.VariableValue;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def.DefinitionFactory;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def.EndNode;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def.ForkNode;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def.JoinNode;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def.Node;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def.ProcessDefinition;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def.StartNode;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def.TaskNode;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def.Transition;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def.VariableDefinition;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.util.ForkBranchId;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.util.GraphSkeleton;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.util.XmlParsingTreeImpl;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Holds one workflow graph: named nodes and local variable definitions, each keyed by name. The
 * constructor always adds the start and end nodes, so a new definition has exactly two nodes
 * before any node is added.
 */
public class ProcessDefinitionImpl extends GraphElementImpl implements ProcessDefinition
{        
    // constructor
    public ProcessDefinitionImpl(String p_name) throws WorkflowException
    {
        super(p_name);  // name is set in superconstructor
        // Must run before the start and end nodes are built and added, because addNode rejects any
        // node whose process definition is not this object.
        setProcessDefinition(this);
        // create the start and end node
        m_startNode = new StartNodeImpl(startNodeName, this);
        m_endNode = new EndNodeImpl(endNodeName, this);
        // add them to the collection of nodes as well
        addNode(m_startNode);
        addNode(m_endNode);
    }

    
    // methods from ProcessDefinition interface
    
    // add variable definition and return it
    // Already defined variable name => throw exception.
    public VariableDefinition addVariableDefinition(String p_name, String p_type, VariableValue p_defaultValue) throws WorkflowException
    {
        // A read-only definition throws here before any state changes, so a rejected call leaves
        // the map as it was.
        checkReadOnly();
        if (m_varDefinitions.containsKey(p_name))
        {
            // variable with given name is already defined. 
            // Cannot create another variable with the same name
            throw new WorkflowException("Variable with the name " + p_name + " is already defined");
        }
        VariableDefinitionImpl l_var = new VariableDefinitionImpl(p_name, p_type, p_defaultValue, this);
        m_varDefinitions.put(p_name, l_var);
        return l_var;
    }

    
    // return variable definition
    // Unknown variable name => return null.
    public VariableDefinition getVariableDefinition(String p_variableName)
    {
        // return VariableDefinitionImpl if exists, otherwise return null
        if(m_varDefinitions.containsKey(p_variableName))
        {
            return (VariableDefinition)m_varDefinitions.get(p_variableName);
        }
        else
        {
            return null;
        }
    }

    
    // Return sorted list of variable definitions
    // Only definitions made locally within this process graph are returned.
    public VariableDefinition[] getVariableDefinitions()
    {
        Collection<VariableDefinitionImpl> l_varDefinitionsColl = m_varDefinitions.values();
        VariableDefinition[] l_varDefinitions = new VariableDefinition[l_varDefinitionsColl.size()];
        l_varDefinitions = l_varDefinitionsColl.toArray(l_varDefinitions);

        // The array is sorted, so its order follows the elements' natural ordering and not the
        // hash map's iteration order. saveToXmlString depends on this for stable output.
        Arrays.sort(l_varDefinitions);
        return l_varDefinitions;
    }

    
    // Add fork node to the process definition and returns it.
    // Unless the name is used by another resource, the node with this name is returned, otherwise throw exception.
    public ForkNode addForkNode(String p_name) throws WorkflowException
    {
        // The node is built before the name check in addNode, so a duplicate or empty name throws
        // after construction and the new node is never stored.
        ForkNode l_node = new ForkNodeImpl(p_name, this);
        addNode(l_node);
        return l_node;
    }
    
    // Add join node to the process definition and returns it.
    // Unless the name is used by another resource, the node with this name is returned, otherwise throw exception.
    public JoinNode addJoinNode(String p_name) throws WorkflowException
    {
        JoinNode l_node = new JoinNodeImpl(p_name, this);
        addNode(l_node);
        return l_node;
    }

    
    // Add task node to the process definition and returns it.
    // Unless the name is used by another resource, the node with this name is returned, otherwise throw exception.
    public TaskNode addTaskNode(String p_name) throws WorkflowException
    {
        TaskNode l_node = new TaskNodeImpl(p_name, this);
        addNode(l_node);
        return l_node;
    }

    
    // Add node to the process definition
    public void addNode(Node p_node) throws WorkflowException
    {
        checkReadOnly();
        // An empty name is rejected the same way as null, so every stored key is a non-empty
        // string.
        if(p_node.getName()==null || "".equals(p_node.getName()))
        {
            // null name
            throw new WorkflowException("Cannot add null-named node");
        }
        if(m_nodes.containsKey(p_node.getName()))
        {
            // node with given name is already defined. 
            // Cannot create another node with the same name
            throw new WorkflowException("Node with the name " + p_node.getName() + " is already contained");
        }
        // The cast means only NodeImpl subclasses can be added; any other Node implementation
        // fails with ClassCastException and not WorkflowException.
        if(((NodeImpl)p_node).getProcessDefinition()!=this)
        {
            // incompatible owner
            throw new WorkflowException("Incompatible node owner");
        }
        // Nodes must arrive without transitions, so a transition can never point at a node the map
        // does not hold yet.
        if(p_node.getNumberOfTransitions() > 0)
        {
            // node has some transitions
            throw new WorkflowException("Newly added node cannot have transitions");
        }
        // add node to the collection
        m_nodes.put(p_node.getName(), (NodeImpl)p_node);
    }

    
    // generate name for new node.
    // Try to find a name not used by any node yet in format 'NODE_XXXX'
    public String generateNodeName()
    {
        // Counting starts at 1 and takes the first free number. With NODE_1 and NODE_2 taken, this
        // returns NODE_3 even when NODE_5 exists.
        int i=1;
        String l_ret = NODE_NAME_PREFIX + i;
        // The bound stops the loop before i can overflow. If every name up to that point is taken,
        // the last name is returned even though it is in use.
        while(i<Integer.MAX_VALUE-1 && hasNode(l_ret))
        {
            i++;
            l_ret = NODE_NAME_PREFIX + i;
        }
        return l_ret;
    }
    
    
    // returns null if node doesn't exist
    public Node getNode(String p_name)
    {
        if(m_nodes.containsKey(p_name))
        {
            // node with such name exists
            return (Node)m_nodes.get(p_name);
        }
        else
        {
            // node with such name doesn't exist
            return null;
        }
    }
    
    
    // return sorted list of contained nodes
    public Node[] getNodes()
    {
        Collection<NodeImpl> l_nodesColl = m_nodes.values();
        Node[] l_nodes = new Node[l_nodesColl.size()];
        l_nodes = l_nodesColl.toArray(l_nodes);

        Arrays.sort(l_nodes);
        return l_nodes;
    }
    
    
    // Return start node. Throw exception if start node is missing. This should never happen.
    public StartNode getStartNode() throws WorkflowException
    {
        // The guard checks m_endNode and not m_startNode. Both are set in the constructor, so in
        // practice neither is null.
        if(m_endNode!=null)
        {
            return (StartNode)m_startNode;
        }
        else
        {
            throw new WorkflowException("Workflow definition is missing start node");
        }
    }
    
    
    // Check if given node belongs to this process definition by checking its name
    // Only name is checked, so even non-existent node in current process definition may be reported as existing node
    public boolean hasNode(String p_name)
    {
        return m_nodes.containsKey(p_name);
    }
   
    
    // Remove node from the process definition
    public void removeNode(Node p_node) throws WorkflowException
    {
        checkReadOnly();
        // Start and end nodes are fixed parts of every definition; validate and the branch and
        // exit computations all begin from them.
        if(p_node instanceof StartNode || p_node instanceof EndNode)
        {
            // start and end node cannot be removed
            throw new WorkflowException("Cannot remove start node or end node");
        }
        // Only the node's name is used to find the stored entry. A different object with the same
        // name and the same owner passes this check, and then the stored node is the one removed.
        if(m_nodes.get(p_node.getName()) == null
                || !((NodeImpl)p_node).getProcessDefinition().equals(m_nodes.get(p_node.getName()).getProcessDefinition()))
        {
            // node doesn't belong to this process definition
            throw new WorkflowException("Node not contained in the definition");
        }
        NodeImpl l_node = m_nodes.get(p_node.getName());
        // remove node from process definition
        m_nodes.remove(p_node.getName());
        // all transitions leading to or from this node must be removed as well
        l_node.removeAllTransitions();
        // set process definition to null
        l_node.setProcessDefinition(null);
    }   
    
    
    // Save the workflow definition to XML string.
    public String saveToXmlString() throws WorkflowException
    {
        // The output layout is: root with name, label and version attributes, then variables,
        // nodes, transitions and optional_transitions, each as a child. parseFromXml reads the
        // same element names.
        StringBuffer l_xml = new StringBuffer();
        // open tag
        l_xml.append("<");
        l_xml.append("process_definition");
        // attributes name, label and version
        l_xml.append(XmlParsingTreeImpl.constructAttribute("name", WorkflowUtils.escapeXml(getName())));
        l_xml.append(" ");
        l_xml.append(XmlParsingTreeImpl.constructAttribute("label", WorkflowUtils.escapeXml(getLabel())));
        l_xml.append(" ");
        // The version comes from the running build's patch level, not from anything stored in this
        // definition.
        l_xml.append(XmlParsingTreeImpl.constructAttribute("version", HotfixVersion.getPatchVersion()));
        l_xml.append(">\n");
        
        // variable definitions
        // open variables tag
        l_xml.append("  ");
        l_xml.append("<");
        l_xml.append("variables");
        l_xml.append(">\n");
        // process all definitions
        VariableDefinition[] l_varDefs = getVariableDefinitions();
        for(int i=0; i<l_varDefs.length; i++)       
        {
            VariableDefinitionImpl l_varDef = (VariableDefinitionImpl)l_varDefs[i];
            l_xml.append(l_varDef.saveToXmlString());
        }
        // close variables tag
        l_xml.append("  ");
        l_xml.append("</");
        l_xml.append("variables");
        l_xml.append(">\n");
        
        
        // node definitions
        // open nodes tag
        l_xml.append("  ");
        l_xml.append("<");
        l_xml.append("nodes");
        l_xml.append(">\n");
        // process all nodes
        Node[] l_nodes = getNodes();
        for(int i=0; i<l_nodes.length; i++)
        {
            NodeImpl l_node = (NodeImpl)l_nodes[i];
            // Start and end nodes are written like any other node, but parseFromXml skips START_N
            // and END_N because its constructor already creates them.
            if(l_node instanceof StartNodeImpl)
            {
                l_xml.append(((StartNodeImpl)l_node).saveToXmlString());  
            }
            else
            {
                if(l_node instanceof EndNodeImpl)
                {
                    l_xml.append(((EndNodeImpl)l_node).saveToXmlString());  
                }
                else
                {
                    if(l_node instanceof ForkNodeImpl)
                    {
                        l_xml.append(((ForkNodeImpl)l_node).saveToXmlString());
                    }
                    else
                    {
                        if(l_node instanceof JoinNodeImpl)
                        {
                            l_xml.append(((JoinNodeImpl)l_node).saveToXmlString());
                        }
                        else
                        {
                            if(l_node instanceof TaskNodeImpl)
                            {
                                l_xml.append(((TaskNodeImpl)l_node).saveToXmlString());
                            }
                            else
                            {
                                // unknown type of node
                                throw new WorkflowException("Unknown type of the node " + l_node.getName());
                            }
                        }
                    }
                }
            }
        }
        // close nodes tag
        l_xml.append("  ");
        l_xml.append("</");
        l_xml.append("nodes");
        l_xml.append(">\n");
        // print all non-optional transitions
        // open transitions tag
        l_xml.append("  ");
        l_xml.append("<");
        l_xml.append("transitions");
        l_xml.append(">\n");
        for(int i=0; i<l_nodes.length; i++)
        {
            Node l_node = l_nodes[i];
            
            // print leaving transitions
            Transition[] l_transitions = l_node.getLeavingTransitions();
            for(int j=0; j<l_transitions.length; j++)
            {
                TransitionImpl l_transition = (TransitionImpl)l_transitions[j];
                // A leaving transition is written here unless its target is a join that marks it
                // optional. The optional_transitions section below is filled separately, from each
                // join's arriving transitions.
                if(!(l_transition.getTo() instanceof JoinNodeImpl) || !((JoinNodeImpl)l_transition.getTo()).isTransitionOptional(l_transition.getName()))
                {
                    // save only non-optional transitions
                    l_xml.append(l_transition.saveToXmlString());
                }
            }
        }
        // close transitions tag
        l_xml.append("  ");
        l_xml.append("</");
        l_xml.append("transitions");
        l_xml.append(">\n");
        
        // print optional transitions (optional only for Join nodes)
        // open transitions tag
        l_xml.append("  ");
        l_xml.append("<");
        l_xml.append("optional_transitions");
        l_xml.append(">\n");
        for(int i=0; i<l_nodes.length; i++)
        {
            if(l_nodes[i] instanceof JoinNodeImpl)
            {           
                // print arriving transitions
                Transition[] l_transitions = l_nodes[i].getArrivingTransitions();
                for(int j=0; j<l_transitions.length; j++)
                {
                    TransitionImpl l_transition = (TransitionImpl)l_transitions[j];
                    if(((JoinNodeImpl)l_nodes[i]).isTransitionOptional(l_transition.getName()))
                    {
                        // save only optional transitions
                        l_xml.append(l_transition.saveToXmlString());
                    }
                }
                
            }
        }
        // close transitions tag
        l_xml.append("  ");
        l_xml.append("</");
        l_xml.append("optional_transitions");
        l_xml.append(">\n");
        
        // close tag
        l_xml.append("</");
        l_xml.append("process_definition");
        l_xml.append(">\n");
     
        return l_xml.toString();
    }

    
    // Validate the structure of the process definition.
    // return empty string if graph structure is valid or string describing the invalid resource otherwize.
    public String validate()
    {
        // unreachable nodes
        // perform breadth-first search from start node.
        // If all nodes have been reached, then there is no unreachable node
        GraphSkeleton l_skeleton;
        
        try
        {
            l_skeleton = new GraphSkeleton();
            // A forward search from start must reach every node, and a backward search from end
            // (false) must reach them all too. Each count is compared with the total number of
            // nodes.
            l_skeleton.createBreadthFirstSkeleton(getStartNode(), true);
            if(l_skeleton.getFlattenedSkeleton().length != getNodes().length)
            {
                return "Not all nodes are reachable from the start node.";
            }
            l_skeleton = new GraphSkeleton();
            l_skeleton.createBreadthFirstSkeleton(getEndNode(), false);
            if(l_skeleton.getFlattenedSkeleton().length != getNodes().length)
            {
                return "The end node is not reachable from all nodes.";
            }
            
            Node[] l_seq = getNodes();
            for(int i=0; i<l_seq.length; i++)
            {
                Node l_node = l_seq[i];
                if(l_node instanceof TaskNode)
                {
                    TaskNode l_task = (TaskNode)l_node;
                    String l_actorVarName = l_task.getActorVariable();
                    VariableDefinition l_actorVar = l_actorVarName!=null ? getVariableDefinition(l_actorVarName) : null;
                    // A wrong actor type is thrown and not returned. The catch at the end turns it
                    // into an "Exception during validation:" message.
                    if(l_actorVar != null && !l_actorVar.getVariableType().equals("com.bridelin.workflow.api.graph.data.ActorValue"))
                    {
                        throw new WorkflowException("Actor variable is not of allowed type 'com.bridelin.workflow.api.graph.data.ActorValue'");
                    }
                }
                
                // check arriving transition - only one arriving transition in from one source to a single node is allowed
                HashSet l_fromNodes = new HashSet();
                Transition[] l_trans = l_seq[i].getArrivingTransitions();
                for(int j=0; j<l_trans.length; j++)
                {
                    Transition l_tr = l_trans[j];
                    if(l_tr.getTo() == null)
                        return "Arriving transition " + l_node.getName() + "::" + l_tr.getName() + " has invalid To";
                    if(l_tr.getTo()!=l_node)
                        return "Arriving transition " + l_node.getName() + "::" + l_tr.getName() + " has invalid To (not equal to node)";
                    if(l_tr.getFrom() == null)
                        return "Arriving transition " + l_node.getName() + "::" + l_tr.getName() + " has invalid From";
                    if(l_fromNodes.contains(l_tr.getFrom().getName()))
                        return "2 arriving transition are coming to node " + l_node.getName() + " from node " + l_tr.getFrom().getName();
                    l_fromNodes.add(l_tr.getFrom().getName());
                }
                
                // check leaving transition
                HashSet l_toNodes = new HashSet();
                HashSet l_transNames = new HashSet();
                l_trans = l_seq[i].getLeavingTransitions();
                for(int j=0; j<l_trans.length; j++)
                {
                    Transition l_tr = l_trans[j];
                    if(l_tr.getFrom() == null)
                        return "Leaving transition " + l_node.getName() + "::" + l_tr.getName() + " has invalid From";
                    if(l_tr.getFrom()!=l_node)
                        return "Leaving transition " + l_node.getName() + "::" + l_tr.getName() + " has invalid From (not equal to node)";
                    if(l_tr.getTo() == null)
                        return "Leaving transition " + l_node.getName() + "::" + l_tr.getName() + " has invalid To";
                    if(l_toNodes.contains(l_tr.getTo().getName()))
                        return "2 leaving transitions are going from node " + l_node.getName() + " to node " + l_tr.getTo().getName();
                    l_toNodes.add(l_tr.getTo().getName());
                    // Leaving transitions from one node must have different names. Join optional
                    // flags and exit transitions look transitions up by name.
                    if(l_transNames.contains(l_tr.getName()))
                        return "Leaving transition " + l_node.getName() + "::" + l_tr.getName() + " has duplicate name";
                    l_transNames.add(l_tr.getName());
                }
            }
            
            // check of fork-join structure
            String res = calculateForkBranchIds();
            if(!"".equals(res))
            {
                // not valid
                return res;
            }
            
            // check allowed number of leaving/arriving transitions for nodes
            l_seq = getNodes();
            for(int i=0; i<l_seq.length; i++)
            {
                Node l_node = l_seq[i];
                if (l_node instanceof StartNode)
                {
                    // only 1 leaving transition and no arriving transition
                    if(l_node.getNumberOfTransitions()!=1)
                    {                        
                        return "Start node can only have 1 leaving (and 0 arriving) transition";
                    }
                    if(l_node.getNumberOfLeavingTransitions()!=1)
                    {
                        return "Start node can not have arriving transitions";
                    }
                }
                else
                {
                    if (l_node instanceof EndNode)
                    {
                        // possibly no arriving transition
                        if(l_node.getNumberOfLeavingTransitions()!=0)
                        {
                            return "End node can not have leaving transitions";
                        }
                    }
                    else
                    {
                        if(l_node instanceof JoinNode)
                        {
                            // exactly one leaving transition
                            if(l_node.getNumberOfLeavingTransitions()!=1)
                            {
                                return "Join node " + l_node.getName() + " must have exactly 1 leaving transition";
                            }
                        }
                        else
                        {
                            if(l_node instanceof TaskNode)
                            {
                                // after task action is excecuted leaving transition must be known
                                // exactly one leaving transition when no task action is assigned
                                TaskNode l_task = (TaskNode)l_node;
                                // A task node with an action may have several leaving transitions;
                                // one without an action needs exactly one, so the next step is
                                // always known.
                                if(l_task.getTaskAction() == null && l_task.getNumberOfLeavingTransitions()!=1)
                                {
                                    return "Task node " + l_task.getName() + " must have exactly 1 outgoing transition because" +
                                            " it has no task action assigned";
                                }
                                // check if task actor variable is set when it is defined in graph
                                if(l_task.getActorVariable() != null && getVariableDefinition(l_task.getActorVariable())==null)
                                {
                                    return "Task actor variable in task node " + l_task.getName() + " is not defined";
                                }
                            }
                            else
                            {
                                // Fork nodes have no count rule here; their successors are checked
                                // in calculateForkBranchIds.
                                if(!(l_node instanceof ForkNode))   // don't check fork node
                                {
                                    // node of unknown type
                                    return "Node " + l_node.getName() + " is of unknown type";
                                }
                            }
                        }
                    }
                }
            }
            
            // compute exit transitions for task node
            String exitRes = calculateExitTransitions();
            if(!"".equals(exitRes))
            {
                return exitRes;   
            }
            
            // if the graph seems to be valid...
            return "";
        }
        catch (WorkflowException e)
        {
            return "Exception during validation: " + e.getMessage();
        }
    }
    
    
    // return process definition label.
    // if not set, return empty string
    public String getLabel()
    {
        return m_label;
    }
    
    
    // set process definition label.
    // if this method is called with null label, then empty string "" is set as a label
    public void setLabel(String p_label)
    {
        if(p_label != null)
        {
            m_label = p_label;
        }
        else
        {
            m_label = "";
        }
    }

    
    // Returns end node. Throw exception if end node is missing. This should never happen
    public EndNode getEndNode() throws WorkflowException
    {
        if(m_endNode!=null)
        {
            return (EndNode)m_endNode;
        }
        else
        {
            throw new WorkflowException("Workflow definition is missing end node");
        }
    }
    
    // return branch ID for given node
    // node has to exist in the graph, otherwise null is returned
    public String getBranchIdForNode(String p_nodeName)
    {
        if(m_nodeBranchIds.containsKey(p_nodeName))
        {
            return m_nodeBranchIds.get(p_nodeName);
        }
        else
        {
            // no branch ID found
            return null;
        }
    }
    
    public String getExitTransitionForNode(String p_nodeName)
    {
        if(m_exitTransitions.containsKey(p_nodeName))
        {
            return m_exitTransitions.get(p_nodeName);
        }
        else
        {
            // no exit transition found
            return null;
        }
    }
    
    public static ProcessDefinitionImpl parseFromXml(String p_xml) throws WorkflowException
    {
        XmlParsingTreeImpl l_xmlTree = new XmlParsingTreeImpl(p_xml);
        ProcessDefinition l_def;
        
        // definition construction
        // move to root element
        l_xmlTree.moveToRoot();
        // check root element name
        String l_name = l_xmlTree.getElementName();
        // The root element name is compared without regard to case.
        if(!l_name.equalsIgnoreCase("process_definition"))
        {
            // root element in XML is not <process_definition>
            throw new WorkflowException("Root element in XML is not <process_definition>");
        }
        // process name and label
        l_def = DefinitionFactory.createDefinition(WorkflowUtils.unescapeXml(l_xmlTree.getAttribute("name")));
        l_def.setLabel(WorkflowUtils.unescapeXml(l_xmlTree.getAttribute("label")));
        
        // variables
        // process variable definitions
        if(l_xmlTree.moveToFirstChild("variables"))
        {
            if(l_xmlTree.moveToFirstChild("variable_definition"))
            {
                do
                {
                    // Variables are parsed before nodes and transitions so that nodes can refer to
                    // them.
                    VariableDefinitionImpl.parseFromXml(l_xmlTree, l_def);
                    
                } while(l_xmlTree.moveToNextSibling("variable_definition"));   
            }
        }
        
        // nodes
        // move back to the root to be able to find children of <process_definition>
        l_xmlTree.moveToRoot();
        // node definitions
        if(l_xmlTree.moveToFirstChild("nodes"))
        {
            if(l_xmlTree.moveToFirstChild("node"))
            {
                do
                {
                    String l_type = l_xmlTree.getAttribute("type");
                    if(l_type.equals("TASK_N"))
                    {
                        TaskNodeImpl l_node = new TaskNodeImpl(l_xmlTree, l_def);
                        ((ProcessDefinitionImpl)l_def).addNode((Node)l_node);
                    }
                    else
                    {
                        if(l_type.equals("FORK_N"))
                        {
                            ForkNodeImpl l_node = new ForkNodeImpl(l_xmlTree, l_def);
                            ((ProcessDefinitionImpl)l_def).addNode((Node)l_node);
                        }
                        else
                        {
                            if(l_type.equals("JOIN_N"))
                            {
                                JoinNodeImpl l_node = new JoinNodeImpl(l_xmlTree, l_def);
                                ((ProcessDefinitionImpl)l_def).addNode((Node)l_node);
                            }
                            else
                            {
                                // START_N and END_N entries are skipped because the definition
                                // built by the factory already has its own start and end nodes.
                                if(!l_type.equals("END_N") && !l_type.equals("START_N"))
                                {                               
                                    // <node> element has unexpected type
                                    throw new WorkflowException("Unknown node type " + l_type);
                                }
                            }
                        }
                    }
                    
                } while(l_xmlTree.moveToNextSibling("node"));   
            }
        }
        
        // transitions(non-optional)
        // move back to the root to be able to find children of <process_definition>
        l_xmlTree.moveToRoot();
        // transition set definitions
        if(l_xmlTree.moveToFirstChild("transitions"))
        {
            // Non-optional transitions are read before optional ones, the same order in which
            // saveToXmlString writes them.
            if(l_xmlTree.moveToFirstChild("transition"))
            {
                do
                {
                    TransitionImpl.parseFromXml(l_xmlTree, l_def, false);
                } while(l_xmlTree.moveToNextSibling("transition"));   
            }
        }
        
        // transitions(optional)
        // move back to the root to be able to find children of <process_definition>
        l_xmlTree.moveToRoot();
        // transition set definitions
        if(l_xmlTree.moveToFirstChild("optional_transitions"))
        {
            if(l_xmlTree.moveToFirstChild("transition"))
            {
                do
                {
                    TransitionImpl.parseFromXml(l_xmlTree, l_def, true);
                } while(l_xmlTree.moveToNextSibling("transition"));   
            }
        }
        
        return (ProcessDefinitionImpl)l_def;
    }
    
    // implementation of validation
    
    private String calculateExitTransitions()
    {
        // go from each task node to the point where fork node is the same as for the task node
        m_exitTransitions = new HashMap();
        Node[] l_nodes = getNodes();
        for(int i=0; i<l_nodes.length; i++)
        {
            if(l_nodes[i] instanceof TaskNode)
            {
                GraphSkeleton l_sk = new GraphSkeleton();
                // bfs skeleton from this task node
                Node[] l_path;
                try
                {
                    l_sk.createBreadthFirstSkeleton(l_nodes[i], true);
                    l_path = l_sk.getPathTo(getEndNode());
                }
                catch(WorkflowException e)
                {
                    return "Could not use the skeleton of the process definition";
                }
                // we start in TaskNode, so depth 1 is used, if it drops to 0, we have path end
                int l_forkDepth = 1;
                // The loop condition repeats the same test twice. Setting j to l_path.length ends
                // the loop after the current step.
                for(int j=0; j < l_path.length && j<l_path.length; j++)
                {
                    if(j==l_path.length)
                    {
                        // task is in a task branch to endnode
                        return "Task node " + l_nodes[i] + " has no join node on its path" +
                        " to end node";
                    }
                    if(l_path[j] instanceof TaskNode)
                    {
                        // Every task met on the path gets an entry, not just the starting task, so
                        // a later task's result can overwrite an earlier one. The transition used
                        // is the one that leads to the next node on the path.
                        m_exitTransitions.put(l_path[j].getName(), l_path[j].getLeavingTransitionToNode(l_path[j+1]).getName());
                    }
                    else
                    {
                        if(l_path[j] instanceof ForkNode)
                        {
                            l_forkDepth++;
                        }
                        else
                        {
                            if(l_path[j] instanceof JoinNode)
                            {
                                l_forkDepth--;
                                if(l_forkDepth<=0)
                                {
                                    // exit transition has been found
                                    j=l_path.length;
                                }
                            }
                        }   
                    }
                }
            }
        }
        return "";
    }
    
    /**
     * Gives each node a branch ID string, starting with "1" at the start node, in breadth-first
     * order. Each fork successor gets the fork's ID plus a new level (j+1); a join takes its first
     * predecessor's ID with one level removed; any other node keeps its predecessor's ID. The
     * first mismatch is returned as a message.
     */
    private String calculateForkBranchIds()
    {
        // compute the branch id for each node
        // save the ids to m_nodeBranchIds
    
        // clear the mapping from node to its branch id
        m_nodeBranchIds = new HashMap();
        // create graphSkeleton
        GraphSkeleton l_skel = new GraphSkeleton();
        try
        {
            // start graph traversal from the start node
            l_skel.createBreadthFirstSkeleton(getStartNode(),true);        
            // The start ID must be set before the loop, because every visited node is expected to
            // already have an ID when it is reached.
            m_nodeBranchIds.put(getStartNode().getName(), "1");
        }
        catch (WorkflowException e)
        {
            return "Exception thrown by calculateForkBranch: " + e.getMessage();
        }
        Node[] l_nodes = l_skel.getFlattenedSkeleton();
        
        for(int i=0; i<l_nodes.length; i++)
        {
            Node l_comeTo = l_nodes[i];
            // get stored value of current branch id
            if(!m_nodeBranchIds.containsKey(l_comeTo.getName()))
            {
                // Only the start node is seeded; any other node reached without an ID here means a
                // predecessor did not assign one earlier in breadth-first order.
                return "Internal error, no branch ID in current explored node";
            }
            String l_strId = m_nodeBranchIds.get(l_comeTo.getName());
            ForkBranchId l_branchId = new ForkBranchId(l_strId);
            
            Node[] l_goesTo;
            try
            {
                l_goesTo = l_comeTo.getSuccessorNodes();
            }
            catch (WorkflowException e1)
            {
                return "Exception thrown by getting successor nodes: " + e1.getMessage();
            }
            for (int j=0; j < l_goesTo.length; j++)
            {
                Node l_outgoing = l_goesTo[j];
                
                // set the fork branch ID for successors
                if (l_comeTo instanceof ForkNode)
                {
                    // come from fork node
                    if (l_outgoing instanceof JoinNode)
                    {
                        // Fork -> Join transition is forbidden
                        return "Fork node " + l_comeTo.getName() + " has forbidden transition directly to join node " + l_outgoing.getName();
                    }
                    // fork node can be connected to another node, only if the node is NOT processed
                    // (otherwise 2 transitions comming from fork - merge immediately => illegal)
                    if (!m_nodeBranchIds.containsKey(l_outgoing.getName()))
                    {
                        // add fork level to the ID
                        ForkBranchId l_newId = new ForkBranchId(l_branchId.saveToString());
                        // The level number comes from the successor's position j, so the same fork
                        // successor order always gives the same IDs.
                        l_newId.addLevelId(j+1);
                        m_nodeBranchIds.put(l_outgoing.getName(), l_newId.saveToString());
                    }
                    else
                    {
                        return "Node " + l_outgoing.getName() + " is not in separated fork branch";
                    }
                }
                else
                {
                    // successor is a join
                    if (l_outgoing instanceof JoinNode)
                    {
                        // come from a node other than fork node
                        if (m_nodeBranchIds.containsKey(l_outgoing.getName()))
                        {
                            // check if non-leaf branch that ends with join is sub-branch of l_branchId
                            // (non-leaf branches can have no join, getting that join ID must be skipped)
                            String l_joinBranch = m_nodeBranchIds.get(l_outgoing.getName());
                            // A join reached a second time must be in a branch that contains the
                            // recorded join ID. Otherwise the join would close branches from
                            // different forks.
                            if (!l_branchId.isSubbranchOf(l_joinBranch))
                            {
                                // join is part of multiple non-leaf branches
                                return "Join node " + l_outgoing.getName() + " is part of multiple fork branches";
                            }
                        }
                        else
                        {
                            ForkBranchId l_newId = new ForkBranchId(l_branchId.saveToString());
                            // remove one level from branch ID
                            l_newId.removeLevel();
                            m_nodeBranchIds.put(l_outgoing.getName(), l_newId.saveToString());
                        }
                    }
                    else
                    {
                        // node other than join - remains in the same branch
                        if (m_nodeBranchIds.containsKey(l_outgoing.getName()))
                        {
                            // connecting 2 nodes, both of them should be in the same branch, check it
                            if (!l_branchId.saveToString().equals(m_nodeBranchIds.get(l_outgoing.getName())))
                            {
                                return "Nodes connected with transition belong to different fork nodes: " + l_comeTo.getName() + " and " + l_outgoing.getName();
                            }
                        }
                        else
                        {
                            // assign new ID
                            m_nodeBranchIds.put(l_outgoing.getName(), l_branchId.saveToString());
                        }
                    }
                }
            }
        }
        // A node that never got an ID, for example one reachable only through a rejected path,
        // fails here.
        if(m_nodeBranchIds.keySet().size()!=getNodes().length)
        {
            return "Failed to compute branch IDs for all nodes - the workflow has an invalid fork-join structure";
        }
        return "";
    }
    
    
    // Set object read-only and set automatically set read-only to all of its sub-elements
    public void setReadOnly(String p_exceptionMessage)
    {
        // set this object read-only first
        super.setReadOnly(p_exceptionMessage);
        // set all your sub-elements read-only
        for (String l_key : m_varDefinitions.keySet())
        {
            m_varDefinitions.get(l_key).setReadOnly(p_exceptionMessage);
        }
        for (String l_key : m_nodes.keySet())
        {
            m_nodes.get(l_key).setReadOnly(p_exceptionMessage);
        }
        
    }

    
    // private members
    // map of local variable definitions
    private HashMap<String,VariableDefinitionImpl> m_varDefinitions = new HashMap<String,VariableDefinitionImpl>();
    // map of local nodes
    private HashMap<String,NodeImpl> m_nodes = new HashMap<String,NodeImpl>();
    // start node
    private StartNodeImpl m_startNode;
    // end node
    private EndNodeImpl m_endNode;
    // mapping from node (stored as name) to fork branch id string
    private HashMap<String,String> m_nodeBranchIds = new HashMap<String,String>();
    // mapping from node (stored as name) to exit transition
    private HashMap<String,String> m_exitTransitions = new HashMap<String,String>();
    // manually set label
    private String m_label = "";
    
    // constant prefix for node names 
    private static final String NODE_NAME_PREFIX = "NODE_";
    // Start node name and end node name.
    // Use strange name. It is improbable that they may be used
    private static final String startNodeName = "start_node___";
    private static final String endNodeName = "end_node___";    
    
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate70to71/copy/com/bridelin/workflow/graph/def/ProcessDefinitionImpl.java#4 $");
    }
    
}
