/*
 * Writes an activity definition tree as indented XML, using the indentation, tag and attribute
 * helpers of WorkflowXMLWriter. writeActivity writes the outer element and hands off to
 * writeChildElements, which raises the shared depth and writes each child collection in a fixed
 * order. Nested activities recurse back into writeActivity, and and/or conditions recurse through
 * writeCondition. Each collection writer omits its wrapper element when hasElements says there is
 * nothing to write. Each element writer returns without output for a null entry.
 */
package com.bridelin.workflow.util;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.design.AbsoluteTimerDefinition;
import com.bridelin.workflow.api.design.ActivityDefinition;
import com.bridelin.workflow.api.design.ActorDefinition;
import com.bridelin.workflow.api.design.OperandDefinition;
import com.bridelin.workflow.api.design.PolicyDefinition;
import com.bridelin.workflow.api.design.RelativeTimerDefinition;
import com.bridelin.workflow.api.design.RepeatingTimerDefinition;
import com.bridelin.workflow.api.design.StatusDefinition;
import com.bridelin.workflow.api.design.WorkflowObjectDefinitionBase;
import com.bridelin.workflow.api.design.rules.ChangeRuleDefinition;
import com.bridelin.workflow.api.design.rules.StartRuleDefinition;
import com.bridelin.workflow.api.design.rules.actions.ActionDefinition;
import com.bridelin.workflow.api.design.rules.actions.AddCurrentStatusDefinition;
import com.bridelin.workflow.api.design.rules.actions.ChangeStateDefinition;
import com.bridelin.workflow.api.design.rules.actions.RemoveCurrentStatusDefinition;
import com.bridelin.workflow.api.design.rules.conditions.AndDefinition;
import com.bridelin.workflow.api.design.rules.conditions.ConditionDefinition;
import com.bridelin.workflow.api.design.rules.conditions.HasCurrentStatusDefinition;
import com.bridelin.workflow.api.design.rules.conditions.OrDefinition;
import com.bridelin.workflow.api.design.rules.conditions.StateEqualsDefinition;

import java.io.IOException;
import java.io.Writer;

/**
* <p><b>Description:</b>
*
* <p>The XML format written by this class will be human-readable and will be of
* the format:
*
* <pre>
* <activity definition="true">
*     <operands>...</operands>
*     <statuses>...</statuses>
*     <policies>...</policies>
*     <actors>...</actors>
*     <startRules>...</startRules>
*     <changeRules>...</changeRules>
*     <relativeTimers>...</relativeTimers>
*     <absoluteTimers>...</absoluteTimers>
*     <repeatingTimers>...</repeatingTimers>
*     <activities>...</activities>
* </activity>
* </pre>
*/

public class ActivityDefinitionXMLWriter extends WorkflowXMLWriter
{	
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/util/ActivityDefinitionXMLWriter.java#13 $");
    }
	
public ActivityDefinitionXMLWriter(Writer p_writer)
{
super(p_writer);
}
	
/**
 * A null definition writes nothing. Nested activities go through this same method, so every
 * activity element, at any depth, carries definition="true" plus its label and description.
 */
public void writeActivity(ActivityDefinition p_def)
throws IOException, WorkflowException
{
if(p_def == null)
return;

writeIndent();
write("<activity definition=\"true\"");
writeWorkflowObjectDefinitionAttributes(p_def);
write(">");
write('\n');

// Children are written inside the open tag before the closing tag is indented, so they appear one
// level deeper than the activity element itself.
writeChildElements(p_def);

writeIndent();
write("</activity>");
write('\n');
}

/**
 * increaseDepth and decreaseDepth bracket all ten collection writes. This makes the closing
 * activity tag return to the same indentation as its opening tag. The call order fixes the element
 * order of the output.
 */
protected void writeChildElements(ActivityDefinition p_def)
throws IOException, WorkflowException {
increaseDepth();
writeOperands(p_def.getOperands());
writeStatuses(p_def.getStatuses());
writePolicies(p_def.getPolicies());
writeActors(p_def.getActors());
writeStartRules(p_def.getStartRules());
writeChangeRules(p_def.getChangeRules());
writeRelativeTimers(p_def.getRelativeTimers());
writeAbsoluteTimers(p_def.getAbsoluteTimers());
writeRepeatingTimers(p_def.getRepeatingTimers());
writeActivities(p_def.getActivities());
decreaseDepth();
}

protected void writeOperands(OperandDefinition[] p_operands)
throws IOException, WorkflowException
{
// When hasElements rejects the array, no operands wrapper is written at all. The same pattern
// holds for every other collection writer here.
if(hasElements(p_operands))
{
startTag("operands");

int l_count = p_operands.length;
for(int i=0; i < l_count; i++)
{
writeOperand(p_operands[i]);
}

endTag("operands");
}
}

/**
 * Writes a single self-closing element, such as an operand with label, description and value
 * attributes, on its own indented line.
 */
protected void writeOperand(OperandDefinition p_def)
throws IOException, WorkflowException
{
if(p_def == null)
return;

writeIndent();

write("<operand");
writeWorkflowObjectDefinitionAttributes(p_def);

writeAttribute("value", p_def.getValue());

write("/>");
write('\n');
}

protected void writeStatuses(StatusDefinition[] p_statuses)
throws IOException, WorkflowException
{
if(hasElements(p_statuses))
{
startTag("statuses");

int l_count = p_statuses.length;
for(int i=0; i < l_count; i++)
{
writeStatus(p_statuses[i]);
}

endTag("statuses");
}
}

protected void writeStatus(StatusDefinition p_def)
throws IOException, WorkflowException
{
if(p_def == null)
return;

writeIndent();

write("<status");
writeWorkflowObjectDefinitionAttributes(p_def);
write("/>");
write('\n');
}

protected void writePolicies(PolicyDefinition[] p_policies)
throws IOException, WorkflowException
{
if(hasElements(p_policies))
{
startTag("policies");

int l_count = p_policies.length;
for(int i=0; i < l_count; i++)
{
writePolicy(p_policies[i]);
}

endTag("policies");
}
}

/**
 * A policy carries the event name and class name as attributes, after the shared label and
 * description.
 */
protected void writePolicy(PolicyDefinition p_def)
throws IOException, WorkflowException
{
if(p_def == null)
return;

writeIndent();

write("<policy");

writeWorkflowObjectDefinitionAttributes(p_def);

writeAttribute("event", p_def.getEventName());
writeAttribute("class", p_def.getClassName());

write("/>");
write('\n');
}

protected void writeActivities(ActivityDefinition[] p_activities)
throws IOException, WorkflowException
{
if(hasElements(p_activities))
{
startTag("activities");

int l_count = p_activities.length;
for(int i=0; i < l_count; i++)
{
writeActivity(p_activities[i]);
}

endTag("activities");
}
}

protected void writeActors(ActorDefinition[] p_actors)
throws IOException, WorkflowException
{
if(hasElements(p_actors))
{
startTag("actors");

int l_count = p_actors.length;
for(int i=0; i < l_count; i++)
{
writeActor(p_actors[i]);
}

endTag("actors");
}
}

/**
 * Unlike the other elements, an actor writes no label or description. It writes only type, ID and
 * role, with the type converted to text through toActorTypeString.
 */
protected void writeActor(ActorDefinition p_def)
throws IOException, WorkflowException
{
if(p_def == null)
return;

writeIndent();

write("<actor");

writeAttribute("type", toActorTypeString(p_def.getType()));
writeAttribute("ID", p_def.getID());
writeAttribute("role", p_def.getRole());

write("/>");
write('\n');
}

protected void writeStartRules(StartRuleDefinition[] p_startRules)
throws IOException, WorkflowException
{
if(hasElements(p_startRules))
{
startTag("startRules");

int l_count = p_startRules.length;
for(int i=0; i < l_count; i++)
{
writeStartRule(p_startRules[i]);
}

endTag("startRules");
}
}

/**
 * A start rule uses an open and close tag pair rather than a self-closing element, because its
 * condition is written as a nested element. A null or unrecognized condition leaves the startRule
 * element empty.
 */
protected void writeStartRule(StartRuleDefinition p_def)
throws IOException, WorkflowException
{
if(p_def == null)
return;

startTag("startRule");

writeCondition(p_def.getCondition());

endTag("startRule");
}

protected void writeChangeRules(ChangeRuleDefinition[] p_changeRules)
throws IOException, WorkflowException
{
if(hasElements(p_changeRules))
{
startTag("changeRules");

int l_count = p_changeRules.length;
for(int i=0; i < l_count; i++)
{
writeChangeRule(p_changeRules[i]);
}

endTag("changeRules");
}
}

/**
 * The condition is written before the action, so a reader of this format sees them in that order
 * inside changeRule.
 */
protected void writeChangeRule(ChangeRuleDefinition p_def)
throws IOException, WorkflowException
{
if(p_def == null)
return;

startTag("changeRule");

writeCondition(p_def.getCondition());
writeAction(p_def.getAction());

endTag("changeRule");
}

protected void writeRelativeTimers(RelativeTimerDefinition[] p_timers)
throws IOException, WorkflowException
{
if(hasElements(p_timers))
{
startTag("relativeTimers");

int l_count = p_timers.length;
for(int i=0; i < l_count; i++)
{
writeRelativeTimer(p_timers[i]);
}

endTag("relativeTimers");
}
}

protected void writeRelativeTimer(RelativeTimerDefinition p_def)
throws IOException, WorkflowException
{
if(p_def == null)
return;

writeIndent();

write("<relativeTimer");

writeWorkflowObjectDefinitionAttributes(p_def);

// Seconds are written as their decimal text, so 3600 becomes seconds="3600".
writeAttribute("seconds", String.valueOf(p_def.getSeconds()));

write("/>");
write('\n');
}

protected void writeAbsoluteTimers(AbsoluteTimerDefinition[] p_timers)
throws IOException, WorkflowException
{
if(hasElements(p_timers))
{
startTag("absoluteTimers");

int l_count = p_timers.length;
for(int i=0; i < l_count; i++)
{
writeAbsoluteTimer(p_timers[i]);
}

endTag("absoluteTimers");
}
}

protected void writeAbsoluteTimer(AbsoluteTimerDefinition p_def)
throws IOException, WorkflowException
{
if(p_def == null)
return;

writeIndent();

write("<absoluteTimer");

writeWorkflowObjectDefinitionAttributes(p_def);

// The calendar is turned into text by toTimeString before it becomes the time attribute.
writeAttribute("time", toTimeString(p_def.getCalendar()));

write("/>");
write('\n');
}

protected void writeRepeatingTimers(RepeatingTimerDefinition[] p_timers)
throws IOException, WorkflowException
{
if(hasElements(p_timers))
{
startTag("repeatingTimers");

int l_count = p_timers.length;
for(int i=0; i < l_count; i++)
{
writeRepeatingTimer(p_timers[i]);
}

endTag("repeatingTimers");
}
}

protected void writeRepeatingTimer(RepeatingTimerDefinition p_def)
throws IOException, WorkflowException
{
if(p_def == null)
return;

writeIndent();

write("<repeatingTimer");

writeWorkflowObjectDefinitionAttributes(p_def);

// Month and day triggers are written as decimal text, in the order month then day.
writeAttribute("month", String.valueOf(p_def.getMonthTrigger()));
writeAttribute("day", String.valueOf(p_def.getDayTrigger()));

write("/>");
write('\n');
}

/**
 * Shared by activities, operands, statuses, policies and all three timer kinds, while actors and
 * rules do not call it. The argument must be non-null, which every caller ensures through its own
 * null check.
 */
protected void writeWorkflowObjectDefinitionAttributes(WorkflowObjectDefinitionBase l_def)
	throws IOException, WorkflowException
{
	writeAttribute("label", l_def.getLabel());
	writeAttribute("description", l_def.getDescription());
}

/**
 * This method writes the appropriate condition element (&quot;andCondition&quot;,
 * &quot;orCondition&quot;, &quot;hasStatusCondition&quot; or
 * &quot;stateEqualsCondition&quot;).
 *
 * @param p_condition the condition for whose XML is to be output
 */
protected void writeCondition(ConditionDefinition p_condition)
	throws IOException, WorkflowException
{
	// Dispatches on the runtime type. A null condition, or a type that none of the four branches
	// accepts, writes nothing and does not throw, unlike writeAction.
	if(p_condition instanceof AndDefinition)
	{
		AndDefinition l_andCondition = (AndDefinition)p_condition;
		ConditionDefinition[] l_conditions = l_andCondition.getConditions();

		// A null child array omits the element entirely, while an empty array still produces an
		// empty andCondition element.
		if(l_conditions != null)
		{
			startTag("andCondition");

			int l_count = l_conditions.length;
			for(int i=0; i < l_count; i++)
			{
				// Recursion nests the output, so And(Or(a, b), c) yields an orCondition holding a
				// and b inside an andCondition alongside c.
				writeCondition(l_conditions[i]);
			}

			endTag("andCondition");
		}
	}
	else if(p_condition instanceof OrDefinition)
	{
		OrDefinition l_orCondition = (OrDefinition)p_condition;
		ConditionDefinition[] l_conditions = l_orCondition.getConditions();
		if(l_conditions != null)
		{
			startTag("orCondition");

			int l_count = l_conditions.length;
			for(int i=0; i < l_count; i++)
			{
				writeCondition(l_conditions[i]);
			}

			endTag("orCondition");
		}
	}
	else if(p_condition instanceof HasCurrentStatusDefinition)
	{
		HasCurrentStatusDefinition l_hasStatus = (HasCurrentStatusDefinition)p_condition;

		ActivityDefinition l_act = l_hasStatus.getActivity();
		StatusDefinition l_status = l_hasStatus.getStatus();

		writeIndent();

		write("<hasStatusCondition");

		// The activity and status are referenced by label, not written out in full, so reading
		// this back requires resolving labels.
		writeAttribute("activity", l_act.getLabel());
		writeAttribute("status", l_status.getLabel());

		write("/>\n");
	}
	else if(p_condition instanceof StateEqualsDefinition)
	{
		StateEqualsDefinition l_sed = (StateEqualsDefinition)p_condition;
		ActivityDefinition l_act = l_sed.getActivity();
		int l_state = l_sed.getState();

		writeIndent();

		write("<stateEqualsCondition");

		writeAttribute("activity", l_act.getLabel());
		// The numeric state is converted to its text form by toStateString before it is written as
		// the state attribute.
		writeAttribute("state", toStateString(l_state));

		write("/>\n");
	}
}

/**
 * This method writes the appropriate action element (&quot;addCurrentStatus&quot;,
 * &quot;removeCurrentStatus&quot; or &quot;changeState&quot;).
 *
 * @param p_action the action for whose XML is to be output
 */
protected void writeAction(ActionDefinition p_action)
	throws IOException, WorkflowException
{
	// The indent is written before the type is checked, so a null action produces only indentation
	// whitespace and no element.
	writeIndent();

	if(p_action instanceof AddCurrentStatusDefinition)
	{
		AddCurrentStatusDefinition l_acs = (AddCurrentStatusDefinition)p_action;

		write("<addCurrentStatus");
		writeAttribute("label", l_acs.getStatus().getLabel());
		write("/>\n");
	}
	else if(p_action instanceof RemoveCurrentStatusDefinition)
	{
		RemoveCurrentStatusDefinition l_rcs = (RemoveCurrentStatusDefinition)p_action;

		write("<removeCurrentStatus");
		writeAttribute("label", l_rcs.getStatus().getLabel());
		write("/>\n");
	}
	else if(p_action instanceof ChangeStateDefinition)
	{
		ChangeStateDefinition l_csd = (ChangeStateDefinition)p_action;

		// The state is written straight into the tag text rather than through writeAttribute, so
		// toStateString output appears exactly as returned.
		write("<changeState state=\"");
		write(toStateString(l_csd.getState()));
		write("\"/>\n");
	}
	else if(p_action != null)
	{
		// Any non-null action outside the three known types aborts the write. The message includes
		// the action's toString value.
		throw new WorkflowException("Unknown action type: " + p_action);
	}
}
}
