/*
 * Translates workflow graph objects into integer type codes and back. Three enums, for nodes,
 * timer definitions and variable definitions, each carry an explicit code and a getValueOf lookup
 * that throws JetEngineException for a code no constant has. The static helpers pick the enum
 * constant from a node's or timer's runtime class, or from a variable definition's type string.
 * getVariableDefLongStringType is the only public method of the outer class and exposes the
 * long-string code to other packages.
 */
package com.bridelin.workflow.jetengine.tabdefs;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.graph.data.VariableValue;
import com.bridelin.workflow.api.graph.def.AbsoluteTimerDefinition;
import com.bridelin.workflow.api.graph.def.EndNode;
import com.bridelin.workflow.api.graph.def.ForkNode;
import com.bridelin.workflow.api.graph.def.JoinNode;
import com.bridelin.workflow.api.graph.def.Node;
import com.bridelin.workflow.api.graph.def.RelativeTimerDefinition;
import com.bridelin.workflow.api.graph.def.StartNode;
import com.bridelin.workflow.api.graph.def.TaskNode;
import com.bridelin.workflow.api.graph.def.TimerDefinition;
import com.bridelin.workflow.api.graph.def.VariableDefinition;
import com.bridelin.workflow.graph.def.YearlyTimerDefinition;
import com.bridelin.workflow.jetengine.JetEngineException;

public class DbTypes
{
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/jetengine/tabdefs/DbTypes.java#5 $");
    }

    /*
     * The methods should not be used outside JetEngine.
     */
    public static int getVariableDefLongStringType() {
        // Returns 1, the code of VariableDefType.LONG_STRING.
        return VariableDefType.LONG_STRING.getTypeNumber();
    }
    /*
     * Internal classes...
     */
    enum NodeType {
        /**
         * Codes are given explicitly and matched by value rather than by ordinal, so reordering
         * constants leaves them unchanged, but editing a number changes what getValueOf returns
         * for it.
         */
        START(0), TASK(1), JOIN(2), FORK(3), END(4);

        private int m_type;

        NodeType(int p_type) {
            m_type = p_type;
        }

        public int getTypeNumber() {
            return m_type;
        }

        /**
         * Scans every constant for a matching code: 3 gives FORK, while 7 matches none and throws.
         */
        public static NodeType getValueOf(int p_type) throws JetEngineException
        {
            for (NodeType l_type : NodeType.values())
                if (l_type.m_type == p_type)
                    return l_type;
            throw new JetEngineException("Unknown node type: " + p_type);
        }
    }

    enum TimerDefType {
        /**
         * Codes 0 and 1; getTimerDefType never produces a third kind.
         */
        ABSOLUTE(0), RELAVITE(1);

        private int m_type;

        TimerDefType(int p_type) {
            m_type = p_type;
        }

        public int getTypeNumber() {
            return m_type;
        }

        public static TimerDefType getValueOf(int p_type) throws JetEngineException
        {
            for (TimerDefType l_type : TimerDefType.values())
                if (l_type.m_type == p_type)
                    return l_type;
            throw new JetEngineException("Unknown timer definition type: " + p_type);
        }
    }

    enum VariableDefType {
        /**
         * Codes 0 to 5; getTypeString maps each to a VariableValue type string and
         * getVariableDefType maps those strings back.
         */
        STRING(0), LONG_STRING(1), INTEGER(2), ACTOR_VALUE(3), TIMESTAMP(4), BOOLEAN(5);

        private int m_type;

        VariableDefType(int p_type) {
            m_type = p_type;
        }

        public int getTypeNumber() {
            return m_type;
        }

        public static VariableDefType getValueOf(int p_type) throws JetEngineException
        {
            for (VariableDefType l_type : VariableDefType.values())
                if (l_type.m_type == p_type)
                    return l_type;
            throw new JetEngineException("Unknown variable def type: " + p_type);
        }

        public String getTypeString() throws JetEngineException
        {
            // The switch covers all six constants, so the default branch is reached only if a
            // constant is added without a case here.
            switch (this) {
            case STRING:
                return VariableValue.STRING_VALUE_TYPE;
            case LONG_STRING:
                return VariableValue.LONG_STRING_VALUE_TYPE;
            case INTEGER:
                return VariableValue.INTEGER_VALUE_TYPE;
            case ACTOR_VALUE:
                return VariableValue.ACTOR_VALUE_TYPE;
            case TIMESTAMP:
                // Must stay identical to the literal tested in getVariableDefType, otherwise a
                // TIMESTAMP definition would not map back to the same constant.
                return "com.bridelin.workflow.api.graph.data." +  "DateValue"; // class name of DateValue, given as a literal
            case BOOLEAN:
                return VariableValue.BOOLEAN_VALUE_TYPE;
            default:
                throw new JetEngineException("Unknown variable definition type: " + m_type);
            }
        }
    }

    /*
     * Package "Private" utility methods.
     */
    static NodeType getNodeType(Node p_node) throws JetEngineException
    {
        // The first matching instanceof in this order decides; a null node matches none and lands
        // in the exception with null in its message.
        if (p_node instanceof StartNode)
            return NodeType.START;
        else if (p_node instanceof TaskNode)
            return NodeType.TASK;
        else if (p_node instanceof JoinNode)
            return NodeType.JOIN;
        else if (p_node instanceof ForkNode)
            return NodeType.FORK;
        else if (p_node instanceof EndNode)
            return NodeType.END;
        else
            throw new JetEngineException("Unknown instance of the node: " + p_node);
    }

    static TimerDefType getTimerDefType(TimerDefinition p_timerDef) throws JetEngineException
    {
        // Yearly timers get their own message but are rejected like any unknown kind; a null
        // definition matches no branch and then throws NullPointerException when getName is
        // called.
        if (p_timerDef instanceof AbsoluteTimerDefinition)
            return TimerDefType.ABSOLUTE;
        else if (p_timerDef instanceof RelativeTimerDefinition)
            return TimerDefType.RELAVITE;
        else if (p_timerDef instanceof YearlyTimerDefinition)
            throw new JetEngineException("Yearly Timer is not supported in new JetEngine. Timer:" + p_timerDef.getName());
        else
            throw new JetEngineException("Unknown instance of the timer definition: " + p_timerDef.getName());
    }

    static VariableDefType getVariableDefType(VariableDefinition p_variableDef) throws JetEngineException
    {
        String l_type = p_variableDef.getVariableType();
        // The constant is on the left of equals, so a null type string matches nothing and ends in
        // the exception instead of failing here; a null definition already fails at
        // getVariableType.
        if (VariableValue.STRING_VALUE_TYPE.equals(l_type))
            return VariableDefType.STRING;
        else if (VariableValue.LONG_STRING_VALUE_TYPE.equals(l_type))
            return VariableDefType.LONG_STRING;
        else if (VariableValue.INTEGER_VALUE_TYPE.equals(l_type))
            return VariableDefType.INTEGER;
        else if ("com.bridelin.workflow.api.graph.data.DateValue".equals(l_type)) // class name of DateValue, given as a literal
            return VariableDefType.TIMESTAMP;
        else if (VariableValue.ACTOR_VALUE_TYPE.equals(l_type))
            return VariableDefType.ACTOR_VALUE;
        else if (VariableValue.BOOLEAN_VALUE_TYPE.equals(l_type))
            return VariableDefType.BOOLEAN;
        else {
            throw new JetEngineException("Unknown instance of the timer definition: " + p_variableDef);
        }
    }
}
