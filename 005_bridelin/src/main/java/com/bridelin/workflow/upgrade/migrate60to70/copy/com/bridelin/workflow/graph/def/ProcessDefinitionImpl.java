package com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.graph.def;

import com.bridelin.HotfixVersion;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.exe.WorkflowUtils;
import com.bridelin.workflow.graph.util.ForkBranchId;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.data.VariableValue;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.DefinitionFactory;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.EndNode;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.ForkNode;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.JoinNode;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.Node;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.ProcessDefinition;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.StartNode;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.TaskNode;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.Transition;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.VariableDefinition;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.graph.util.GraphSkeleton;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.graph.util.XmlParsingTreeImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

// ----------------------------------------------------------------------------------------------------------

public class ProcessDefinitionImpl extends GraphElementImpl implements ProcessDefinition
{

    public ProcessDefinitionImpl(String p_name) throws WorkflowException
    {
        super(p_name);
        // The owner must be set before the start and end nodes are added. addNode rejects any node
        // whose owner is not this definition.
        setProcessDefinition(this);
        // The fixed start and end names end in underscores so they can be told apart from
        // generated names such as "NODE_1". Both nodes are created by the constructor and are
        // never removed.
        m_startNode = new StartNodeImpl(ProcessDefinitionImpl.startNodeName, this);
        m_endNode = new EndNodeImpl(ProcessDefinitionImpl.endNodeName, this);
        addNode(m_startNode);
        addNode(m_endNode);
    }

    /**
     * Adds a variable definition to this process definition.
     *
     * @param p_name The variable's name
     * @param p_type The variable's Java type name
     * @param p_defaultValue The variable's default value
     * @return an object representing a variable definition
     * @throws WorkflowException if a variable with that name is already defined
     */
    public VariableDefinition addVariableDefinition(String p_name,
        String p_type, VariableValue p_defaultValue) throws WorkflowException
    {
        // Variable names are unique, and a second definition with the same name is rejected rather
        // than replacing the first.
        if(m_varDefinitions.containsKey(p_name)) // already defined
        {
            throw new WorkflowException("Variable with the name "+p_name+" is already defined");
        }

        VariableDefinitionImpl l_var = new VariableDefinitionImpl(p_name, p_type, p_defaultValue, this);
        m_varDefinitions.put(p_name, l_var);
        return l_var;
    }

    /**
     * Returns a variable with a given name
     */
    public VariableDefinition getVariableDefinition(String p_variableName)
    {
        if(m_varDefinitions.containsKey(p_variableName))
        {
            return (VariableDefinition)m_varDefinitions.get(p_variableName);
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns all variable definition objects of this process definition.
     */
    public VariableDefinition[] getVariableDefinitions()
    {
        // The result follows HashMap order, so the order of variables in the saved XML is not
        // fixed.
        return (VariableDefinition[])m_varDefinitions.values().
            toArray(new VariableDefinition[0]);
    }

    /**
     * Adds a fork node of this process definition.
     */
    public ForkNode addForkNode(String p_name) throws WorkflowException
    {
        ForkNode l_node = new ForkNodeImpl(p_name, this);
        addNode(l_node);
        return l_node;
    }

    /**
     * Adds a join node of this process definition.
     */
    public JoinNode addJoinNode(String p_name) throws WorkflowException
    {
        JoinNode l_node = new JoinNodeImpl(p_name, this);
        addNode(l_node);
        return l_node;
    }

    /**
     * Adds a task node of this process definition.
     */
    public TaskNode addTaskNode(String p_name) throws WorkflowException
    {
        TaskNode l_node = new TaskNodeImpl(p_name, this);
        addNode(l_node);
        return l_node;
    }

    private static final String NODE_NAME_PREFIX = "NODE_";

    /**
     * Node names are unique keys. Null and empty names are rejected. A node must belong to this
     * definition and must have no transitions yet.
     */
    public void addNode(Node p_node) throws WorkflowException
    {
        if(   p_node.getName() != null
           && !"".equals(p_node.getName())) // has a name
        {
            if(m_nodes.containsKey(p_node.getName())) // already contained
            {
                throw new WorkflowException("Node with the name "+p_node.getName()+" is already contained");
            }

            //
            // Currently, this check is pointless, as the node already must be added in the process definition
            // in order to be created, that is p_node.getProcessDefinition() == this in all cases.
            // Still, keep this but in case we change the design.
            //
            if(((NodeImpl)p_node).getProcessDefinition() != this) // incompatible owner
            {
                throw new WorkflowException("Incompatible node owner");
            }

            // This should be impossible too
            if(p_node.getNumberOfTransitions() > 0)
            {
                throw new WorkflowException("Newly added node cannot have transitions");
            }

            m_nodes.put(p_node.getName(), (NodeImpl)p_node);
        }
        else
        {
            throw new WorkflowException("Cannot add null-named node");
        }
    }

    /**
     * Generates a new node name that is currently not taken.
     */
    public String generateNodeName()
    {
        int i=1;
        String l_ret = ProcessDefinitionImpl.NODE_NAME_PREFIX+i;
        // Returns the first free name, trying NODE_1, NODE_2 and so on. If every name up to the
        // limit is taken, the last candidate is returned even though it is in use.
        while(i<Integer.MAX_VALUE-1 && hasNode(l_ret))
        {
            ++i;
            l_ret = ProcessDefinitionImpl.NODE_NAME_PREFIX+i;
        }

        return l_ret;
    }

    /**
     * Returns a node of this process definition that corresponds to the name.
     */
    public Node getNode(String p_name)
    {
        if(m_nodes.containsKey(p_name))
        {
            return m_nodes.get(p_name);
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns all nodes of this process definition.
     */
    public Node[] getNodes()
    {
        Node[] l_nodes = new Node[0];
        if(m_nodes != null)
        {
            l_nodes = new Node[m_nodes.size()];
            l_nodes = m_nodes.values().toArray(l_nodes);
            // Sorting gives a stable order for XML output and validation. Node must therefore be
            // Comparable, or sort throws ClassCastException.
            Arrays.sort(l_nodes);
        }
        return l_nodes;
    }

    /**
     * Returns the start node of this process definition.
     */
    public StartNode getStartNode() throws WorkflowException
    {
        if(m_endNode != null)
        {
            return m_startNode;
        }
        else
        {
            throw new WorkflowException("Workflow definition is missing start node");
        }
    }

    /**
     * Check whether this definition has a node with the given name
     * The condition of returning true is the same as in getNode()
     */
    public boolean hasNode(String p_name)
    {
        return m_nodes.containsKey(p_name);
    }

    /**
     * Removes the node (together with all its transitions) from this
     * process definition.
     */
    public void removeNode(Node p_node) throws WorkflowException
    {
        // Check if removal candidates are start- or end- nodes
        if(p_node instanceof StartNode || p_node instanceof EndNode)
        {
            throw new WorkflowException("Cannot remove start node or end node");
        }

        // Check if the owners are the same
        if( !(((NodeImpl)p_node).getProcessDefinition()).equals(
           (m_nodes.get(p_node.getName()).getProcessDefinition()) ))
        {
            throw new WorkflowException("Node not contained in the definition");
        }

        NodeImpl l_node = m_nodes.get(p_node.getName());
        m_nodes.remove(p_node.getName());
        // Transitions are removed before the owner is cleared, so the owner can still be reached
        // while they are detached.
        l_node.removeAllTransitions();
        l_node.setProcessDefinition(null); // disassociate with old owner
    }

    /**
     * Saves this process definition in the XML string format.
     */
    public String saveToXmlString() throws WorkflowException
    {
        StringBuffer l_xml = new StringBuffer();

        // Construct the root element

        l_xml.append("<");
        l_xml.append("process_definition");
        l_xml.append(XmlParsingTreeImpl.constructAttribute(
            "name",
            WorkflowUtils.escapeXml(getName())));
        l_xml.append(" ");
        l_xml.append(XmlParsingTreeImpl.constructAttribute(
            "label",
            WorkflowUtils.escapeXml(getLabel())));
        l_xml.append(" ");
        l_xml.append(XmlParsingTreeImpl.constructAttribute(
            "version", HotfixVersion.getPatchVersion()));
        l_xml.append(">\n");

        // Add variable definitions

        l_xml.append("  ");
        l_xml.append("<");
        l_xml.append("variables");
        l_xml.append(">\n");

        VariableDefinition[] l_varDefs = getVariableDefinitions();
        for(int i=0; i<l_varDefs.length; i++)
        {
            VariableDefinitionImpl l_varDef = (VariableDefinitionImpl)l_varDefs[i];
            l_xml.append(l_varDef.saveToXmlString());
        }

        l_xml.append("  ");
        l_xml.append("</");
        l_xml.append("variables");
        l_xml.append(">\n");

        // Add normal nodes and fork-join nodes

        l_xml.append("  ");
        l_xml.append("<");
        l_xml.append("nodes");
        l_xml.append(">\n");

        Node[] l_nodes = getNodes();
        for(int i=0; i<l_nodes.length; i++)
        {
            NodeImpl l_node = (NodeImpl)l_nodes[i];

            // The subclasses are tested in a fixed order. Any other node class stops the save with
            // an exception.
            if(l_node instanceof StartNodeImpl)
            {
                l_xml.append(((StartNodeImpl)l_node).saveToXmlString());
            }
            else if(l_node instanceof EndNodeImpl)
            {
                l_xml.append(((EndNodeImpl)l_node).saveToXmlString());
            }
            else if(l_node instanceof ForkNodeImpl)
            {
                l_xml.append(((ForkNodeImpl)l_node).saveToXmlString());
            }
            else if(l_node instanceof JoinNodeImpl)
            {
                l_xml.append(((JoinNodeImpl)l_node).saveToXmlString());
            }
            else if(l_node instanceof TaskNodeImpl)
            {
                l_xml.append(((TaskNodeImpl)l_node).saveToXmlString());
            }
            else
            {
                throw new WorkflowException("Unknown type of the node "+l_node.getName());
            }
        }

        l_xml.append("  ");
        l_xml.append("</");
        l_xml.append("nodes");
        l_xml.append(">\n");

        // Add normal transitions

        l_xml.append("  ");
        l_xml.append("<");
        l_xml.append("transitions");
        l_xml.append(">\n");

        for(int i=0; i<l_nodes.length; i++)
        {
            Node l_node = l_nodes[i];
            Transition[] l_transitions;
            l_transitions = l_node.getLeavingTransitions();

            for(int j=0; j<l_transitions.length; j++)
            {
                TransitionImpl l_transition = (TransitionImpl)l_transitions[j];

                // Store normal transition only if
                // the target node of that transition is:
                //     - either not a join node at all
                //     - or if it is connected by a transition which is not optional
                if(l_transition.getTo() instanceof JoinNodeImpl && ((JoinNodeImpl)l_transition.getTo()).isTransitionOptional(l_transition.getName()))
                {
                    // Transition is optional, do not save it here
                }
                else
                {
                    l_xml.append(l_transition.saveToXmlString());
                }
            }
        }

        l_xml.append("  ");
        l_xml.append("</");
        l_xml.append("transitions");
        l_xml.append(">\n");

        // Add optional transitions

        l_xml.append("  ");
        l_xml.append("<");
        l_xml.append("optional_transitions");
        l_xml.append(">\n");

        for(int i=0; i<l_nodes.length; i++)
        {
            // Optional transitions are collected from the arriving side of joins. parseFromXml
            // reads them back with the optional flag set.
            if(l_nodes[i] instanceof JoinNodeImpl)
            {
                Transition[] l_transitions = l_nodes[i].getArrivingTransitions();
                for(int j=0; j<l_transitions.length; j++)
                {
                    TransitionImpl l_transition = (TransitionImpl)l_transitions[j];
                    if(((JoinNodeImpl)l_nodes[i]).isTransitionOptional(l_transition.getName()))
                    {
                        // transition is optional, store it
                        l_xml.append(l_transition.saveToXmlString());
                    }
                }
            }
        }

        l_xml.append("  ");
        l_xml.append("</");
        l_xml.append("optional_transitions");
        l_xml.append(">\n");

        l_xml.append("</");
        l_xml.append("process_definition");
        l_xml.append(">\n");

        return l_xml.toString();
    }

    /**
     * Validates this process definition by traversing its graph.
     * @return an empty string if ok, error message otherwise.
     */
    public String validate()
    {
        try
        {
            GraphSkeleton l_skeleton;

            // ----------------- Check if all nodes are accessible from start node

            l_skeleton = new GraphSkeleton();
            l_skeleton.createBreadthFirstSkeleton(getStartNode(), true);
            if(l_skeleton.getFlattenedSkeleton().length != getNodes().length)
            {
                return "Not all nodes are reachable from the start node.";
            }

            // ----------------- Check if end node is reachable from all nodes

            l_skeleton = new GraphSkeleton();
            // The second argument is false here and true above, so this walk from the end node
            // runs the other way. Every node must lead to the end node.
            l_skeleton.createBreadthFirstSkeleton(getEndNode(), false);
            if(l_skeleton.getFlattenedSkeleton().length != getNodes().length)
            {
                return "The end node is not reachable from all nodes.";
            }

            // ----------------- Check task node actors

            Node[] l_seq = getNodes();
            for(int i=0;i<l_seq.length;i++)
            {
                Node l_node = l_seq[i];
                if(l_node instanceof TaskNode)
                {
                    String l_actorVarName = ((TaskNode)l_node).getActorVariable();
                    VariableDefinition l_actorVar = (l_actorVarName!=null)?
                        getVariableDefinition(l_actorVarName):null;

                    // An actor variable that is not defined is not rejected here. That case is
                    // reported later, in the multiplicity checks.
                    if(l_actorVar!=null && !l_actorVar.getVariableType().equals(
                        "com.bridelin.workflow.api.graph.data.ActorValue"))
                    {
                        throw new WorkflowException("Actor variable is not of allowed " +
                        "type 'com.bridelin.workflow.api.graph.data.ActorValue'");
                    }
                }

                // ----------------- Check if nodes' transitions are correct

                // Check arriving transitions
                HashSet l_fromNodes = new HashSet();
                Transition[] l_trans = l_seq[i].getArrivingTransitions();
                for(int j=0; j<l_trans.length; j++)
                {
                    Transition l_tr = l_trans[j];

                    if(l_tr.getTo()==null)
                    {
                        return "Arriving transition "+l_node.getName()+"::"+
                            l_tr.getName()+" has invalid To";
                    }
                    if(l_tr.getTo()!=l_node)
                    {
                        return "Arriving transition "+l_node.getName()+"::"+
                            l_tr.getName()+" has invalid To (not equal to node)";
                    }
                    if(l_tr.getFrom()==null)
                    {
                        return "Arriving transition "+l_node.getName()+"::"+
                            l_tr.getName()+" has invalid From";
                    }
                    if(l_fromNodes.contains(l_tr.getFrom().getName()))
                    {
                        return "2 arriving transition are coming to node "+l_node.getName()+
                        " from node "+l_tr.getFrom().getName();
                    }
                    l_fromNodes.add(l_tr.getFrom().getName());
                }

                // Check leaving transitions
                HashSet l_toNodes = new HashSet();
                HashSet l_transNames = new HashSet();
                l_trans = l_seq[i].getLeavingTransitions();
                for(int j=0; j<l_trans.length; j++)
                {
                    Transition l_tr = l_trans[j];

                    if(l_tr.getFrom()==null)
                    {
                        return "Leaving transition "+l_node.getName()+"::"+
                            l_tr.getName()+" has invalid From";
                    }
                    if(l_tr.getFrom()!=l_node)
                    {
                        return "Leaving transition "+l_node.getName()+"::"+
                            l_tr.getName()+" has invalid From (not equal to node)";
                    }
                    if(l_tr.getTo()==null)
                    {
                        return "Leaving transition "+l_node.getName()+"::"+
                            l_tr.getName()+" has invalid To";
                    }
                    if(l_toNodes.contains(l_tr.getTo().getName()))
                    {
                        return "2 leaving transitions are going from node "+l_node.getName()+
                        " to node "+l_tr.getTo().getName();
                    }
                    l_toNodes.add(l_tr.getTo().getName());
                    if(l_transNames.contains(l_tr.getName()))
                    {
                        return "Leaving transition "+l_node.getName()+"::"+
                            l_tr.getName()+" has duplicate name";
                    }
                    l_transNames.add(l_tr.getName());
                }
            }

            // ----------------- Calculate fork branch Ids, check fork-join structure for the workflow

            String res = calculateForkBranchIds();
            if(!"".equals(res))
            {
                return res;
            }

            // ------------- Check multiplicities of transitions per node
            l_seq = getNodes();
            for(int i=0;i<l_seq.length;i++)
            {
                Node l_node = l_seq[i];

                // Start node
                if( l_node instanceof StartNode)
                {
                    // The start node must have exactly one transition of any kind, and that one
                    // must be leaving. An arriving transition therefore fails one of these two
                    // checks.
                    if( !( l_node.getNumberOfTransitions() == 1)) // all transitions
                    {
                        return "Start node can only have 1 leaving (and 0 arriving) transition";
                    }
                    if( !( l_node.getNumberOfLeavingTransitions() == 1))
                    {
                        return "Start node can not have arriving transitions";
                    }
                }
                // End node
                else if(l_node instanceof EndNode)
                {
                    if( !( l_node.getNumberOfLeavingTransitions() == 0))
                    {
                        return "End node can not have leaving transitions";
                    }
                }
                // Join node
                else if(l_node instanceof JoinNode)
                {
                    if(!(l_node.getNumberOfLeavingTransitions() == 1))
                    {
                        return "Join node "+l_node.getName()+" must have exactly 1 leaving transition";
                    }
                }
                // Task node
                else if(l_node instanceof TaskNode)
                {
                    TaskNode l_task = (TaskNode)l_node;
                    // A task node with a task action may have any number of leaving transitions.
                    // Without an action it must have exactly one.
                    if((l_task.getTaskAction() == null) &&
                       !(l_task.getNumberOfLeavingTransitions() == 1))
                    {
                        return "Task node "+l_task.getName()+" must have exactly 1 outgoing " +
                        "transition because" +
                        " it has no task action assigned";
                    }

                    // Check if the actor name is a variable that is defined
                    if(l_task.getActorVariable() != null &&
                       ProcessDefinitionImpl.this.getVariableDefinition(l_task.getActorVariable()) == null)
                    {
                        return "Task actor variable in task node "+l_task.getName()+" is not defined";
                    }
                }
                // Fork node - can have any number of transitions
                else if(l_node instanceof ForkNode)
                {
                }
                else
                {
                    return "Node "+l_node.getName()+" is of unknown type";
                }
            }

            // ----------------- Calculate exit transitions from task nodes to join nodes

            String exitRes = calculateExitTransitions();
            if(!"".equals(exitRes))
            {
                return exitRes;
            }

            return ""; // definition is ok
        }
        catch(WorkflowException e)
        {
            return "Exception during validation: "+e.getMessage();
        }
    }

    /**
     * Returns the process definition label.
     */
    public String getLabel()
    {
        return m_label;
    }

    /**
     * Sets the process definition label.
     */
    public void setLabel(String p_label)
    {
        // A null label is stored as an empty string, so getLabel never returns null.
        if(p_label != null)
        {
            m_label = p_label;
        }
        else
        {
            m_label = "";
        }
    }

    /**
     * Returns the end node of the workflow graph.
     */
    public EndNode getEndNode() throws WorkflowException
    {
        if(m_endNode != null)
        {
            return m_endNode;
        }
        else
        {
            throw new WorkflowException("Workflow definition is missing end node");
        }
    }

    /**
     * Returns fork branch ID for the given node name in a previously
     * validated workflow definition.
     */
    public String getBranchIdForNode(String p_nodeName)
    {
        if(m_nodeBranchIds.containsKey(p_nodeName))
        {
            return (String)m_nodeBranchIds.get(p_nodeName);
        }
        return null; // no such node found
    }

    /**
     * Returns the exit transition name from the task node that corresponds to
     * a join node on its path to the end node.
     * Works only for fork branches in a previously validated workflow.
     */
    public String getExitTransitionForNode(String p_nodeName)
    {
        if(m_exitTransitions.containsKey(p_nodeName))
        {
            return (String)m_exitTransitions.get(p_nodeName);
        }
        return null; // no such node found
    }

    /**
     * Returns a process definition object constructed from the XML string.
     */
    public static ProcessDefinitionImpl parseFromXml(String p_xml)
        throws WorkflowException
    {
        XmlParsingTreeImpl l_xmlTree = new XmlParsingTreeImpl(p_xml);
        l_xmlTree.moveToRoot();

        // Check the name of the root element
        String l_name = l_xmlTree.getElementName();
        if(!l_name.equalsIgnoreCase("process_definition"))
        {
            throw new WorkflowException("Root element in XML is not <process_definition>");
        }

        // The factory adds its own start and end nodes. START_N and END_N elements are therefore
        // skipped below, because adding them again would fail the duplicate-name check in addNode.
        ProcessDefinition l_def = DefinitionFactory.createDefinition(
            WorkflowUtils.unescapeXml(l_xmlTree.getAttribute("name")));
        l_def.setLabel(
            WorkflowUtils.unescapeXml(l_xmlTree.getAttribute("label")));

        // Get all variable declarations
        if(l_xmlTree.moveToFirstChild("variables") &&
           l_xmlTree.moveToFirstChild("variable_definition"))
        {
            do
            {
                VariableDefinitionImpl.parseFromXml(l_xmlTree, l_def);
            }
            while(l_xmlTree.moveToNextSibling("variable_definition"));
        }

        // Get all fork-join and normal nodes declarations
        l_xmlTree.moveToRoot();
        if(l_xmlTree.moveToFirstChild("nodes") &&
           l_xmlTree.moveToFirstChild("node"))
        {
            do
            {
                String l_type = l_xmlTree.getAttribute("type");

                if(l_type.equals("TASK_N"))
                {
                    TaskNodeImpl l_node = new TaskNodeImpl(l_xmlTree, l_def);
                    ((ProcessDefinitionImpl)l_def).addNode(l_node);
                }
                else if(l_type.equals("FORK_N"))
                {
                    ForkNodeImpl l_node = new ForkNodeImpl(l_xmlTree, l_def);
                    ((ProcessDefinitionImpl)l_def).addNode(l_node);
                }
                else if(l_type.equals("JOIN_N"))
                {
                    JoinNodeImpl l_node = new JoinNodeImpl(l_xmlTree, l_def);
                    ((ProcessDefinitionImpl)l_def).addNode(l_node);
                }
                else if(l_type.equals("END_N") || l_type.equals("START_N"))
                {
                }
                else
                {
                    throw new WorkflowException("Unknown node type "+l_type);
                }
            }
            while(l_xmlTree.moveToNextSibling("node"));
        }

        // Transitions are parsed only after all nodes exist, because each transition refers to its
        // From and To nodes by name.
        l_xmlTree.moveToRoot();
        if(l_xmlTree.moveToFirstChild("transitions") &&
           l_xmlTree.moveToFirstChild("transition"))
        {
            do
            {
                // Normal transitions are read with the optional flag false. The
                // optional_transitions section below is read with it true.
                TransitionImpl.parseFromXml(l_xmlTree, l_def, false);
            }
            while(l_xmlTree.moveToNextSibling("transition"));
        }

        l_xmlTree.moveToRoot();
        if(l_xmlTree.moveToFirstChild("optional_transitions") &&
           l_xmlTree.moveToFirstChild("transition"))
        {
            do
            {
                TransitionImpl.parseFromXml(l_xmlTree, l_def, true);
            }
            while(l_xmlTree.moveToNextSibling("transition"));
        }

        return (ProcessDefinitionImpl)l_def;
    }

    /**
     * Knowing that workflow must be checked to be consistent
     * (i.e. fork-join structure analysis must be completed),
     * finds for each task node which of its outgoing transitions
     * exit from the fork branch that contains the given task node.
     * Internally stores the results in the m_exitTransitions member.
     * @return empty string if OK, error message otherwise
     */
    private String calculateExitTransitions()
    {
        m_exitTransitions = new HashMap();
        Node[] l_nodes = getNodes();

        for(int i=0;i<l_nodes.length;i++)
        {
            if(l_nodes[i] instanceof TaskNode)
            {
                GraphSkeleton l_sk = new GraphSkeleton();
                Node[] l_path;
                try
                {
                    // Builds a breadth-first skeleton rooted at this task node, then follows the
                    // path from it to the end node. Each task node on that path records the
                    // transition it takes toward the next node on the path.
                    l_sk.createBreadthFirstSkeleton(l_nodes[i], true);
                    l_path = l_sk.getPathTo(getEndNode());
                }
                catch(WorkflowException e)
                {
                    return "Could not use the skeleton of the process definition";
                }

                // Starts at 1 for the branch the task node is already in. Each fork on the path
                // opens a nested branch, and each join closes one. The walk stops at the join that
                // brings the depth back to 0, which is the join ending this task's own branch.
                int l_forkDepth = 1;
                for(int j=0; j < l_path.length; j++)
                {
                    if(j == l_path.length)
                    {
                        return "Task node "+l_nodes[i]+" has no join node on its path"+
                            " to end node";
                    }
                    if(l_path[j] instanceof TaskNode)
                    {
                        // It is not strange that i-th task node itself will be here.
                        // As with recursive fork-join nodes, the first encountered
                        // task node will be a different stored value.
                        m_exitTransitions.put(l_path[j].getName(),
                            l_path[j].getLeavingTransitionToNode(l_path[j+1]).getName());
                    }
                    else if (l_path[j] instanceof ForkNode)
                    {
                        l_forkDepth++;
                    }
                    else if (l_path[j] instanceof JoinNode)
                    {
                        if(--l_forkDepth <= 0)
                        {
                            // we reached the final join node for the branch
                            j = l_path.length; // exit the loop
                        }
                    }
                }
            }
        }
        return "";
    }

    /**
     * Calculates the string identifiers of fork branches to each node in the
     * workflow definition. Stores them in the m_nodeBranchIds variable.
     *
     * @return empty string if OK, error message otherwise
     */
    private String calculateForkBranchIds()
    {
        m_nodeBranchIds = new HashMap();

        // create a graph skeleton
        GraphSkeleton l_skel = new GraphSkeleton();
        try
        {
            l_skel.createBreadthFirstSkeleton(getStartNode(), true);
            m_nodeBranchIds.put(getStartNode().getName(), "1"); // leaving start node
        }
        catch(WorkflowException e)
        {
            return "Exception thrown by calculateForkBranch: "+e.getMessage();
        }

        // get the list of nodes
        Node[] l_nodes = l_skel.getFlattenedSkeleton();

        // Breadth-first order means a node is only reached after some predecessor has assigned its
        // ID. A node with no ID at this point means the ID propagation broke down.
        for(int i = 0; i < l_nodes.length; i++)
        {
            // traverse the nodes in breadth-first search order
            Node l_comeTo = l_nodes[i];
            // for each current node transitions, if there is neither join nor fork node at destination,
            // propagate branch id to the new node.

            // the 'current' node should have a branch Id set already
            if(!m_nodeBranchIds.containsKey(l_comeTo.getName())) return "Internal error, no branch ID in current explored node";
            String l_strId = (String)m_nodeBranchIds.get(l_comeTo.getName());
            ForkBranchId l_branchId = new ForkBranchId(l_strId);

            // get all nodes this node goes to
            Node[] l_goesTo;
            try
            {
                l_goesTo = l_comeTo.getSuccessorNodes();
            }
            catch(WorkflowException e)
            {
                return "Exception thrown by getting successor nodes: "+e.getMessage();
            }

            // consider each node to which this node goes (leads)
            for(int j = 0; j < l_goesTo.length; j++)
            {
                Node l_outgoing = l_goesTo[j];

                // if the current node is fork node, must make a new branch and propagate it to all exit nodes
                if(l_comeTo instanceof ForkNode)
                {
                    // some possible errors
                    if(l_outgoing instanceof JoinNode) return "Fork node "+l_comeTo.getName()+" has forbidden transition"+
                        " directly to join node "+l_outgoing.getName();

                    // the node to which we came to is a fork node, so place a new-found branch to the destination node
                    if(m_nodeBranchIds.containsKey(l_outgoing.getName()))
                        return "Node "+l_outgoing.getName()+" is not in separated fork branch";

                    // the new ID is the old one plus a new level for the j-th branch
                    ForkBranchId l_newId = new ForkBranchId(l_branchId.saveToString());
                    // Levels count from 1, following the order getSuccessorNodes returns. For
                    // example, a fork holding "1" gives its second successor the ID "1" plus a
                    // level of 2.
                    l_newId.addLevelId(j+1); // counting number of level, starting from 1
                    m_nodeBranchIds.put(l_outgoing.getName(), l_newId.saveToString());
                }
                else
                {
                    // on other types of nodes, just propagate fork branch id down from caller

                    // if the successor is a join node, it leaves the current fork branch
                    if(l_outgoing instanceof JoinNode)
                    {
                        // join nodes may have multiple incoming ids
                        if(m_nodeBranchIds.containsKey(l_outgoing.getName()))
                        {
                            String l_joinBranch = (String)m_nodeBranchIds.get(l_outgoing.getName());
                            // the current branch must be a subbranch of the join's branch
                            if(!l_branchId.isSubbranchOf(l_joinBranch))
                                return "Join node "+l_outgoing.getName()+ " is part of multiple fork branches";
                            continue;
                        }
                        else
                        {
                            // no branch id to join yet
                            ForkBranchId l_newId = new ForkBranchId(l_branchId.saveToString());
                            // Leaving a join drops one level. For example, a branch one level
                            // below "1" arrives at a join, and the join receives "1" again.
                            l_newId.removeLevel();
                            m_nodeBranchIds.put(l_outgoing.getName(), l_newId.saveToString());
                            continue;
                        }
                    }

                    // any other successor must stay in the current fork branch
                    if(!m_nodeBranchIds.containsKey(l_outgoing.getName()))
                    {
                        // this other node does not have a branch id yet
                        m_nodeBranchIds.put(l_outgoing.getName(), l_branchId.saveToString());
                        continue;
                    }
                    else
                    {
                        // this other node has a branch id, must be the same as ours
                        if(l_branchId.saveToString().equals(m_nodeBranchIds.get(l_outgoing.getName())))
                        {
                            continue;
                        }
                        else
                        {
                            // the existing different from caller's
                            return "Nodes connected with transition belong to different fork nodes: "+l_comeTo.getName()+" and "+l_outgoing.getName();
                        }
                    }
                }
            }
        }

        // check if all nodes are documented
        if(m_nodeBranchIds.keySet().size() != getNodes().length)
            return "Failed to compute branch IDs for all nodes - the workflow has an invalid fork-join structure";

        // no errors (all nodes have branch id)
        return "";
    }

    private HashMap m_varDefinitions = new HashMap();
    private HashMap<String, NodeImpl> m_nodes = new HashMap<String, NodeImpl>();
    private StartNodeImpl m_startNode;
    private EndNodeImpl m_endNode;

    private static final String startNodeName = "start_node___";
    private static final String endNodeName = "end_node___";

    private HashMap m_nodeBranchIds = new HashMap();
    private HashMap m_exitTransitions = new HashMap();

    private String m_label = "";

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate60to70/copy/com/bridelin/workflow/graph/def/ProcessDefinitionImpl.java#5 $");
    }
}
