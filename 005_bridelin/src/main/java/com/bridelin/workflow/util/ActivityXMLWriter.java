package com.bridelin.workflow.util;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.engine.AbsoluteTimer;
import com.bridelin.workflow.api.engine.Activity;
import com.bridelin.workflow.api.engine.Actor;
import com.bridelin.workflow.api.engine.Operand;
import com.bridelin.workflow.api.engine.Policy;
import com.bridelin.workflow.api.engine.RelativeTimer;
import com.bridelin.workflow.api.engine.RepeatingTimer;
import com.bridelin.workflow.api.engine.Status;
import com.bridelin.workflow.api.engine.Timer;
import com.bridelin.workflow.api.engine.WorkflowObjectBase;
import com.bridelin.workflow.api.engine.rules.ChangeRule;
import com.bridelin.workflow.api.engine.rules.StartRule;
import com.bridelin.workflow.api.engine.rules.actions.Action;
import com.bridelin.workflow.api.engine.rules.actions.AddCurrentStatus;
import com.bridelin.workflow.api.engine.rules.actions.ChangeState;
import com.bridelin.workflow.api.engine.rules.actions.RemoveCurrentStatus;
import com.bridelin.workflow.api.engine.rules.conditions.And;
import com.bridelin.workflow.api.engine.rules.conditions.Condition;
import com.bridelin.workflow.api.engine.rules.conditions.HasCurrentStatus;
import com.bridelin.workflow.api.engine.rules.conditions.Or;
import com.bridelin.workflow.api.engine.rules.conditions.StateEquals;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

/**
 * Writes workflow objects into an XML-formatted document.
 */
public class ActivityXMLWriter extends WorkflowXMLWriter {

	public ActivityXMLWriter(Writer p_writer) {
		super(p_writer);
	}

	/**
	 * Writes an activity and its children (if any) as XML to the Writer
	 * specified in the constructor.
	 * 
	 * @param p_act
	 *            The activity to write.
	 * @throws IOException
	 *             If an error occurs writing to the java.io.Writer specified in
	 *             the constructor.
	 * @throws WorkflowException
	 *             If any error occurs retrieving workflow information.
	 */
	public void writeActivity(Activity p_act) throws IOException,
			WorkflowException {
		// A null activity writes nothing. This also lets writeActivities pass null array entries
		// through.
		if (p_act != null) {
			writeIndent();
			write("<activity");
			writeWorkflowObjectAttributes(p_act);
			// The state is written as the string from toStateString, not as the raw integer.
			writeAttribute("state", toStateString(p_act.getState()));
			write(">");
			write('\n');
			writeChildElements(p_act);
			writeIndent();
			write("</activity>");
			write('\n');
		}
	}

	/**
	 * Writes the part of the XML document which describes an activity's
	 * children (operands, statuses, activities, etc.). Override to add support
	 * for additional activity child elements.
	 */
	protected void writeChildElements(Activity p_act) throws IOException,
			WorkflowException {
		// Every child writer indents relative to this depth, so the increase and decrease must
		// stay paired. If a child writer throws, decreaseDepth is not reached and the depth stays
		// raised.
		increaseDepth();
		// The order of these calls fixes the order of child sections in the document: operands,
		// statuses, policies, actors, start rules, change rules, timers, then nested activities.
		// Each section is omitted when it has no elements.
		writeOperands(p_act.getOperands());
		writeStatuses(p_act.getStatuses());
		writePolicies(p_act.getPolicies());
		writeActors(p_act.getActors());
		writeStartRules(p_act.getStartRules());
		writeChangeRules(p_act.getChangeRules());
		writeTimers(p_act.getTimers());
		// Nested activities are written last and recurse through writeActivity, so a deep activity
		// tree gives correspondingly deep recursion and indentation.
		writeActivities(p_act.getActivities());
		decreaseDepth();
	}

	/**
	 * Writes the list of operands for an activity as XML to the document
	 * specified in the constructor.
	 * 
	 * @param p_operands
	 *            The operand array.
	 * @throws IOException
	 *             The java.io.Writer could not be written to.
	 * @throws WorkflowException
	 *             An error occurred retrieving workflow information.
	 */
	protected void writeOperands(Operand[] p_operands) throws IOException,
			WorkflowException {
		// A null or empty array writes no operands wrapper at all. Null entries inside a non-empty
		// array are skipped individually, so the wrapper can still come out empty.
		if (hasElements(p_operands)) {
			startTag("operands");
			int l_count = p_operands.length;
			for (int i = 0; i < l_count; i++) {
				writeOperand(p_operands[i]);
			}
			endTag("operands");
		}
	}

	/**
	 * Writes a single operand as XML to the java.io.Writer specified in the
	 * constructor.
	 * 
	 * @param p_op
	 *            The operand to write.
	 * @throws IOException
	 *             The java.io.Writer could not be written to.
	 * @throws WorkflowException
	 *             An error occurred retrieving workflow information.
	 */
	protected void writeOperand(Operand p_op) throws IOException,
			WorkflowException {
		if (p_op != null) {
			writeIndent();
			write("<operand");
			writeWorkflowObjectAttributes(p_op);
			// The operand value is written as returned, with no conversion here.
			writeAttribute("value", p_op.getValue());
			write("/>");
			write('\n');
		}
	}

	/**
	 * Writes a list of statuses as XML to the java.io.Writer specified in the
	 * constructor.
	 * 
	 * @param p_statuses
	 *            The status array.
	 * @throws IOException
	 *             The java.io.Writer could not be written to.
	 * @throws WorkflowException
	 *             An error occurred retrieving workflow information.
	 */
	protected void writeStatuses(Status[] p_statuses) throws IOException,
			WorkflowException {
		// Null entries are skipped, but the statuses wrapper is still written whenever the array
		// has elements.
		if (hasElements(p_statuses)) {
			startTag("statuses");
			int l_count = p_statuses.length;
			for (int i = 0; i < l_count; i++) {
				writeStatus(p_statuses[i]);
			}
			endTag("statuses");
		}
	}

	/**
	 * Writes a single status as XML to the java.io.Writer specified in the
	 * constructor.
	 * 
	 * @param p_status
	 *            The status to write.
	 * @throws IOException
	 *             The java.io.Writer could not be written to.
	 * @throws WorkflowException
	 *             An error occurred retrieving workflow information.
	 */
	protected void writeStatus(Status p_status) throws IOException,
			WorkflowException {
		// A status carries only the common label and description attributes.
		if (p_status != null) {
			writeIndent();
			write("<status");
			writeWorkflowObjectAttributes(p_status);
			write("/>");
			write('\n');
		}
	}

	/**
	 * Writes a list of policies as XML to the java.io.Writer specified in the
	 * constructor.
	 * 
	 * @param p_policies
	 *            The policy array.
	 * @throws IOException
	 *             The java.io.Writer could not be written to.
	 * @throws WorkflowException
	 *             An error occurred retrieving workflow information.
	 */
	protected void writePolicies(Policy[] p_policies) throws IOException,
			WorkflowException {
		if (hasElements(p_policies)) {
			startTag("policies");
			int l_count = p_policies.length;
			for (int i = 0; i < l_count; i++) {
				writePolicy(p_policies[i]);
			}
			endTag("policies");
		}
	}

	/**
	 * Writes a single policy as XML to the java.io.Writer specified in the
	 * constructor.
	 * 
	 * @param p_policy
	 *            The policy to write.
	 * @throws IOException
	 *             The java.io.Writer could not be written to.
	 * @throws WorkflowException
	 *             An error occurred retrieving workflow information.
	 */
	protected void writePolicy(Policy p_policy) throws IOException,
			WorkflowException {
		if (p_policy != null) {
			writeIndent();
			write("<policy");
			writeWorkflowObjectAttributes(p_policy);
			// The event name and class name are written alongside the common attributes, in this
			// order.
			writeAttribute("event", p_policy.getEventName());
			writeAttribute("class", p_policy.getClassName());
			write("/>");
			write('\n');
		}
	}

	/**
	 * Writes a list of activities as XML to the java.io.Writer specified in the
	 * constructor.
	 * 
	 * @param p_activities
	 *            The activity array.
	 * @throws IOException
	 *             The java.io.Writer could not be written to.
	 * @throws WorkflowException
	 *             An error occurred retrieving workflow information.
	 */
	protected void writeActivities(Activity[] p_activities) throws IOException,
			WorkflowException {
		// Each entry is written through writeActivity, which writes its whole subtree.
		if (hasElements(p_activities)) {
			startTag("activities");
			int l_count = p_activities.length;
			for (int i = 0; i < l_count; i++) {
				writeActivity(p_activities[i]);
			}
			endTag("activities");
		}
	}

	/**
	 * Writes a list of actors as XML to the java.io.Writer specified in the
	 * constructor.
	 * 
	 * @param p_actors
	 *            The actor array.
	 * @throws IOException
	 *             The java.io.Writer could not be written to.
	 * @throws WorkflowException
	 *             An error occurred retrieving workflow information.
	 */
	protected void writeActors(Actor[] p_actors) throws IOException,
			WorkflowException {
		if (hasElements(p_actors)) {
			startTag("actors");
			int l_count = p_actors.length;
			for (int i = 0; i < l_count; i++) {
				writeActor(p_actors[i]);
			}
			endTag("actors");
		}
	}

	/**
	 * Writes a single actor as XML to the java.io.Writer specified in the
	 * constructor.
	 * 
	 * @param p_actor
	 *            The actor to write.
	 * @throws IOException
	 *             The java.io.Writer could not be written to.
	 * @throws WorkflowException
	 *             An error occurred retrieving workflow information.
	 */
	protected void writeActor(Actor p_actor) throws IOException,
			WorkflowException {
		// Actors are not passed to writeWorkflowObjectAttributes, so no label or description is
		// written for them.
		if (p_actor != null) {
			writeIndent();
			write("<actor");
			// The type is converted to text by toActorTypeString, not written as its raw value.
			writeAttribute("type", toActorTypeString(p_actor.getType()));
			writeAttribute("ID", p_actor.getID());
			writeAttribute("role", p_actor.getRole());
			write("/>");
			write('\n');
		}
	}

	/**
	 * Writes a list of start rules as XML to the java.io.Writer specified in
	 * the constructor.
	 * 
	 * @param p_startRules
	 *            The startRule array.
	 * @throws IOException
	 *             The java.io.Writer could not be written to.
	 * @throws WorkflowException
	 *             An error occurred retrieving workflow information.
	 */
	protected void writeStartRules(StartRule[] p_startRules)
			throws IOException, WorkflowException {
		if (hasElements(p_startRules)) {
			startTag("startRules");
			int l_count = p_startRules.length;
			for (int i = 0; i < l_count; i++) {
				writeStartRule(p_startRules[i]);
			}
			endTag("startRules");
		}
	}

	/**
	 * Writes a single start rule as XML to the java.io.Writer specified in the
	 * constructor.
	 * 
	 * @param p_rule
	 *            The start rule to write.
	 * @throws IOException
	 *             The java.io.Writer could not be written to.
	 * @throws WorkflowException
	 *             An error occurred retrieving workflow information.
	 */
	protected void writeStartRule(StartRule p_rule) throws IOException,
			WorkflowException {
		if (p_rule != null) {
			// A start rule holds only a condition. A null condition leaves an empty startRule
			// element.
			startTag("startRule");
			writeCondition(p_rule.getCondition());
			endTag("startRule");
		}
	}

	/**
	 * Writes a list of change rules as XML to the java.io.Writer specified in
	 * the constructor.
	 * 
	 * @param p_changeRules
	 *            The changeRule array.
	 * @throws IOException
	 *             The java.io.Writer could not be written to.
	 * @throws WorkflowException
	 *             An error occurred retrieving workflow information.
	 */
	protected void writeChangeRules(ChangeRule[] p_changeRules)
			throws IOException, WorkflowException {
		if (hasElements(p_changeRules)) {
			startTag("changeRules");
			int l_count = p_changeRules.length;
			for (int i = 0; i < l_count; i++) {
				writeChangeRule(p_changeRules[i]);
			}
			endTag("changeRules");
		}
	}

	/**
	 * Writes a single change rule as XML to the java.io.Writer specified in the
	 * constructor.
	 * 
	 * @param p_rule
	 *            The change rule to write.
	 * @throws IOException
	 *             The java.io.Writer could not be written to.
	 * @throws WorkflowException
	 *             An error occurred retrieving workflow information.
	 */
	protected void writeChangeRule(ChangeRule p_rule) throws IOException,
			WorkflowException {
		if (p_rule != null) {
			// The condition is written before the action. A null condition writes nothing, and a
			// null action writes only an indent.
			startTag("changeRule");
			writeCondition(p_rule.getCondition());
			writeAction(p_rule.getAction());
			endTag("changeRule");
		}
	}

	/**
	 * Writes a list of timers as XML to the java.io.Writer specified in the
	 * constructor.
	 * 
	 * @param p_timers
	 *            The timer array.
	 * @throws IOException
	 *             The java.io.Writer could not be written to.
	 * @throws WorkflowException
	 *             An error occurred retrieving workflow information.
	 */
	protected void writeTimers(Timer[] p_timers) throws IOException,
			WorkflowException {
		// Only a null array is rejected here. An empty array still builds three empty lists, which
		// then write nothing.
		if (p_timers != null) {
			ArrayList l_relativeTimers = new ArrayList();
			ArrayList l_absoluteTimers = new ArrayList();
			ArrayList l_repeatingTimers = new ArrayList();
			int l_count = p_timers.length;
			for (int i = 0; i < l_count; i++) {
				// Timers are regrouped by kind, so the output always lists relative, then
				// absolute, then repeating timers, whatever their order in the input. A timer of
				// any other Timer subtype, or a null entry, matches none of these branches and is
				// not written.
				if (p_timers[i] instanceof RelativeTimer)
					l_relativeTimers.add(p_timers[i]);
				else if (p_timers[i] instanceof AbsoluteTimer)
					l_absoluteTimers.add(p_timers[i]);
				else if (p_timers[i] instanceof RepeatingTimer)
					l_repeatingTimers.add(p_timers[i]);
			}
			// The typed arrays passed to toArray make the casts valid, and an empty list yields a
			// zero-length array. The writers below skip such arrays, so no empty wrapper element
			// appears.
			writeRelativeTimers((RelativeTimer[]) l_relativeTimers
					.toArray(new RelativeTimer[0]));
			writeAbsoluteTimers((AbsoluteTimer[]) l_absoluteTimers
					.toArray(new AbsoluteTimer[0]));
			writeRepeatingTimers((RepeatingTimer[]) l_repeatingTimers
					.toArray(new RepeatingTimer[0]));
		}
	}

	/**
	 * Writes a list of relative timers as XML to the java.io.Writer specified
	 * in the constructor.
	 * 
	 * @param p_timers
	 *            The timer array.
	 * @throws IOException
	 *             The java.io.Writer could not be written to.
	 * @throws WorkflowException
	 *             An error occurred retrieving workflow information.
	 */
	protected void writeRelativeTimers(RelativeTimer[] p_timers)
			throws IOException, WorkflowException {
		// The same null and empty rules as the other list writers apply. writeTimers relies on
		// them to drop groups that have no timers.
		if (hasElements(p_timers)) {
			startTag("relativeTimers");
			int l_count = p_timers.length;
			for (int i = 0; i < l_count; i++) {
				writeRelativeTimer(p_timers[i]);
			}
			endTag("relativeTimers");
		}
	}

	/**
	 * Writes a single relative timer as XML to the java.io.Writer specified in
	 * the constructor.
	 * 
	 * @param p_timer
	 *            The relative timer to write.
	 * @throws IOException
	 *             The java.io.Writer could not be written to.
	 * @throws WorkflowException
	 *             An error occurred retrieving workflow information.
	 */
	protected void writeRelativeTimer(RelativeTimer p_timer) throws IOException,
			WorkflowException {
		if (p_timer != null) {
			writeIndent();
			write("<relativeTimer");
			writeWorkflowObjectAttributes(p_timer);
			// The seconds value is written in decimal through String.valueOf.
			writeAttribute("seconds", String.valueOf(p_timer.getSeconds()));
			write("/>");
			write('\n');
		}
	}

	/**
	 * Writes a list of absolute timers as XML to the java.io.Writer specified
	 * in the constructor.
	 * 
	 * @param p_timers
	 *            The timer array.
	 * @throws IOException
	 *             The java.io.Writer could not be written to.
	 * @throws WorkflowException
	 *             An error occurred retrieving workflow information.
	 */
	protected void writeAbsoluteTimers(AbsoluteTimer[] p_timers)
			throws IOException, WorkflowException {
		if (hasElements(p_timers)) {
			startTag("absoluteTimers");
			int l_count = p_timers.length;
			for (int i = 0; i < l_count; i++) {
				writeAbsoluteTimer(p_timers[i]);
			}
			endTag("absoluteTimers");
		}
	}

	/**
	 * Writes a single absolute timer as XML to the java.io.Writer specified in
	 * the constructor.
	 * 
	 * @param p_timer
	 *            The absolute timer to write.
	 * @throws IOException
	 *             The java.io.Writer could not be written to.
	 * @throws WorkflowException
	 *             An error occurred retrieving workflow information.
	 */
	protected void writeAbsoluteTimer(AbsoluteTimer p_timer)
			throws IOException, WorkflowException {
		if (p_timer != null) {
			writeIndent();
			write("<absoluteTimer");
			writeWorkflowObjectAttributes(p_timer);
			// The time is formatted from the timer's calendar by toTimeString.
			writeAttribute("time", toTimeString(p_timer.getCalendar()));
			write("/>");
			write('\n');
		}
	}

	/**
	 * Writes a list of repeating timers as XML to the java.io.Writer specified
	 * in the constructor.
	 * 
	 * @param p_timers
	 *            The timer array.
	 * @throws IOException
	 *             The java.io.Writer could not be written to.
	 * @throws WorkflowException
	 *             An error occurred retrieving workflow information.
	 */
	protected void writeRepeatingTimers(RepeatingTimer[] p_timers)
			throws IOException, WorkflowException {
		if (hasElements(p_timers)) {
			startTag("repeatingTimers");
			int l_count = p_timers.length;
			for (int i = 0; i < l_count; i++) {
				writeRepeatingTimer(p_timers[i]);
			}
			endTag("repeatingTimers");
		}
	}

	/**
	 * Writes a single repeating timer as XML to output.
	 * 
	 * @param p_timer
	 *            the repeating timer to write.
	 * @throws IOException
	 *             An error occurred while writing to output.
	 * @throws WorkflowException
	 *             An error occurred retrieving workflow information.
	 */
	protected void writeRepeatingTimer(RepeatingTimer p_timer)
			throws IOException, WorkflowException {
		if (p_timer != null) {
			writeIndent();
			write("<repeatingTimer");
			writeWorkflowObjectAttributes(p_timer);
			// The month and day triggers are written as their decimal values, whatever their
			// meaning.
			writeAttribute("month", String.valueOf(p_timer.getMonthTrigger()));
			writeAttribute("day", String.valueOf(p_timer.getDayTrigger()));
			write("/>");
			write('\n');
		}
	}

	/**
	 * Writes a set of attributes for a workflow object (one which extends the
	 * WorkflowObjectBase class).
	 */
	protected void writeWorkflowObjectAttributes(WorkflowObjectBase p_wfobj)
			throws IOException, WorkflowException {
		// Label and description are always written first, so every element that uses this method
		// starts with these two attributes.
		writeAttribute("label", p_wfobj.getLabel());
		writeAttribute("description", p_wfobj.getDescription());
	}

	/**
	 * Writes the specified condition and recursively writes its subconditions
	 * (in case of an AND or OR Condition).
	 * 
	 * @param p_condition
	 *            Condition to write. p_condition can be null.
	 * @throws IOException
	 *             if there is a problem writing to the java.io.Writer specified
	 *             in the constructor.
	 */
	protected void writeCondition(Condition p_condition) throws IOException,
			WorkflowException {
		// A null condition or a condition of an unrecognised type falls through every branch and
		// writes nothing, not even an indent.
		if (p_condition instanceof And) {
			And l_andCondition = (And) p_condition;
			Condition[] l_conditions = l_andCondition.getConditions();
			// Only a null subcondition array suppresses the element. A zero-length array still
			// writes an empty andCondition start and end tag, because hasElements is not used
			// here.
			if (l_conditions != null) {
				startTag("andCondition");
				int l_count = l_conditions.length;
				for (int i = 0; i < l_count; i++) {
					// Recursion follows the nesting of And and Or conditions, so each level of
					// grouping adds one level of indentation through startTag and endTag.
					writeCondition(l_conditions[i]);
				}
				endTag("andCondition");
			}
		} else if (p_condition instanceof Or) {
			Or l_orCondition = (Or) p_condition;
			Condition[] l_conditions = l_orCondition.getConditions();
			// Same rule as for And: null writes nothing, and an empty array writes an empty
			// orCondition pair.
			if (l_conditions != null) {
				startTag("orCondition");
				int l_count = l_conditions.length;
				for (int i = 0; i < l_count; i++) {
					writeCondition(l_conditions[i]);
				}
				endTag("orCondition");
			}
		} else if (p_condition instanceof HasCurrentStatus) {
			HasCurrentStatus l_hasStatus = (HasCurrentStatus) p_condition;
			Activity l_act = l_hasStatus.getActivity();
			Status l_status = l_hasStatus.getStatus();
			writeIndent();
			write("<hasStatusCondition");
			// Only the labels of the referenced activity and status are written, not the objects
			// themselves. A reader must resolve these labels against activities and statuses
			// defined elsewhere in the document.
			writeAttribute("activity", l_act.getLabel());
			writeAttribute("status", l_status.getLabel());
			write("/>\n");
		} else if (p_condition instanceof StateEquals) {
			StateEquals l_sed = (StateEquals) p_condition;
			Activity l_act = l_sed.getActivity();
			int l_state = l_sed.getState();
			writeIndent();
			write("<stateEqualsCondition");
			writeAttribute("activity", l_act.getLabel());
			// The numeric state is converted by toStateString, as with an activity's own state, so
			// both forms share one textual vocabulary.
			writeAttribute("state", toStateString(l_state));
			write("/>\n");
		}
	}

	/**
	 * Writes an action as an XML element. The action can be null.
	 * 
	 * @param p_action
	 *            the action to write. p_action can be null.
	 * @throws IOException
	 *             if there is a problem writing to the java.io.Writer specified
	 *             in the constructor.
	 * @throws WorkflowException
	 *             if the action is of an unknown type.
	 */
	protected void writeAction(Action p_action) throws IOException,
			WorkflowException {
		// The indent is written before the action type is checked. If an unknown type causes the
		// exception below, the indent has already reached the Writer.
		writeIndent();
		if (p_action instanceof AddCurrentStatus) {
			AddCurrentStatus l_acs = (AddCurrentStatus) p_action;
			write("<addCurrentStatus");
			writeAttribute("label", l_acs.getStatus().getLabel());
			write("/>\n");
		} else if (p_action instanceof RemoveCurrentStatus) {
			RemoveCurrentStatus l_rcs = (RemoveCurrentStatus) p_action;
			write("<removeCurrentStatus");
			writeAttribute("label", l_rcs.getStatus().getLabel());
			write("/>\n");
		} else if (p_action instanceof ChangeState) {
			ChangeState l_csd = (ChangeState) p_action;
			// The state value is written straight into the quoted attribute instead of going
			// through writeAttribute.
			write("<changeState state=\"");
			write(toStateString(l_csd.getState()));
			write("\"/>\n");
		} else if (p_action != null) {
			throw new WorkflowException("Unknown action type: " + p_action);
		}
	}

	static {
		ClassVersionCache
				.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/util/ActivityXMLWriter.java#14 $");
	}

}
