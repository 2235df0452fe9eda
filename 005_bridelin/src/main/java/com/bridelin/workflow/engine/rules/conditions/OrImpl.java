package com.bridelin.workflow.engine.rules.conditions;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.engine.rules.conditions.Condition;
import com.bridelin.workflow.api.engine.rules.conditions.Or;

import java.util.ArrayList;

/**
 * Or implementation
 */
public class OrImpl extends ConditionImpl implements Or {


    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/engine/rules/conditions/OrImpl.java#13 $");
    }

    ///////////////////////////////////////
    // START OF OR IMPLEMENTATION
    ///////////////////////////////////////

    public Condition[] getConditions() {
        // Returns a new array each call, so callers cannot alter the list; children appear in
        // Reactor order.
        return (Condition[]) m_conditions.toArray(new Condition[0]);
    }

    ////////////////////////////////
    // END OF OR IMPLEMENTATION
    ////////////////////////////////

    /**
     * Protected constructor. OrImpl instances are created by calls to ConditionImpl.constructCondition
     *
     * @param p_isNegated is this statement negated?
     */
    protected OrImpl(boolean p_isNegated) {
        super(p_isNegated);
    }

    /**
     * Only constructCondition adds children; an empty disjunction gives an empty array.
     */
    protected void addConditionImpl(ConditionImpl p_condition) {
        m_conditions.add(p_condition);
    }

    private ArrayList m_conditions = new ArrayList();
}
