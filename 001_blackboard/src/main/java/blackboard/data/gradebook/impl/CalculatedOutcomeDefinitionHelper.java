package blackboard.data.gradebook.impl;

import blackboard.data.course.CourseMembership;
import blackboard.data.course.CourseMembershipRoleFilter;
import blackboard.persist.Id;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Fills a calculated outcome definition with student outcomes and attempts
 * derived from non calculated outcome definitions.
 */
public abstract class CalculatedOutcomeDefinitionHelper
{
	/**
	 * Resets the calculated outcome definition, adds an outcome for each student membership
	 * and then adds the attempts calculated from the scorable non calculated outcome definitions.
	 */
	public void setup(OutcomeDefinition calculatedOutcomeDefinition,
						Iterator<OutcomeDefinition> nonCalculatedOutcomeDefinitionIterator,
						List<CourseMembership> courseMemberships)
	{
		// Must run first: it empties the outcome list, so outcomes added before this call would be
		// discarded.
		initCalculatedOutcomeDefinition(calculatedOutcomeDefinition);
		// Member outcomes must exist before attempts are added, because addAttempt looks each one
		// up by membership id.
		addMemberOutcomes(calculatedOutcomeDefinition, courseMemberships);
		addAttempts(calculatedOutcomeDefinition, nonCalculatedOutcomeDefinitionIterator);
	}

	/**
	 * Adds an attempt for each outcome of the non calculated outcome definition
	 * whose last attempt is complete.
	 */
	protected void addAttempts(OutcomeDefinition calculatedOutcomeDefinition,
								OutcomeDefinition nonCalculatedOutcomeDefinition)
	{
		// Only outcomes whose last attempt status is complete are turned into attempts; the others
		// are skipped.
		Outcome[] outcomes = nonCalculatedOutcomeDefinition.getOutcomes(true);
		List<Outcome> outcomesList = Arrays.asList(outcomes);
		Iterator<Outcome> outcomeIterator = new FilterIterator<Outcome>(outcomesList.iterator(),
				new IsOutcomeLastAttemptStatusCompleteFilter(true));
			while(outcomeIterator.hasNext())
		{
			Outcome outcome = outcomeIterator.next();
			addAttempt(calculatedOutcomeDefinition, nonCalculatedOutcomeDefinition, outcome);
		}
	}

	/**
	 * Returns the initial possible value for the calculated outcome definition.
	 */
	protected abstract float getInitPossible();

	/**
	 * Returns the score stored on the completed attempt added for one outcome of a scorable non
	 * calculated definition.
	 */
	protected abstract float calculateScore(OutcomeDefinition nonCalculatedOutcomeDefinition, Outcome outcome);

	/**
	 * @param calculatedOutcomeDefinition
	 */
	private void initCalculatedOutcomeDefinition(OutcomeDefinition calculatedOutcomeDefinition)
	{
		// Resets to an empty list so repeated setup calls do not accumulate outcomes from earlier
		// runs.
		List<Outcome> outcomes = Collections.emptyList();
		calculatedOutcomeDefinition.setOutcomes(outcomes);
		calculatedOutcomeDefinition.setPossible(getInitPossible());
	}

	/**
	 * @param calculatedOutcomeDefinition
	 * @param courseMemberships
	 */
	private void addMemberOutcomes(
			OutcomeDefinition calculatedOutcomeDefinition, 
			List<CourseMembership> courseMemberships)
	{
		// Only memberships in the student role get an outcome; an empty list leaves the definition
		// with no outcomes.
		Iterator<CourseMembership> membershipIterator = new FilterIterator<CourseMembership>(
				courseMemberships.iterator(), 
				new CourseMembershipRoleFilter(CourseMembership.Role.STUDENT));
				
		while(membershipIterator.hasNext())
		{
			CourseMembership courseMembership = membershipIterator.next();
			addMemberOutcome(calculatedOutcomeDefinition, courseMembership.getId());
		}
		
	}

	/**
	 * @param calculatedOutcomeDefinition
	 * @param courseMembershipId
	 */
	private void addMemberOutcome(
			OutcomeDefinition calculatedOutcomeDefinition, 
			Id courseMembershipId)
	{
		CalculatedOutcome outcome = new CalculatedOutcome();
		outcome.setOutcomeDefinitionId(calculatedOutcomeDefinition.getId());
		outcome.setCourseMembershipId(courseMembershipId);
		calculatedOutcomeDefinition.addOutcome(outcome);
	}

	/**
	 * Iterates each non calculated outcome definition and all of its member outcomes before getting the next one.
	 * 
	 * @param calculatedOutcomeDefinition
	 * @param nonCalculatedOutcomeDefinitionIterator
	 */
	private void addAttempts(OutcomeDefinition calculatedOutcomeDefinition,
							Iterator<OutcomeDefinition> nonCalculatedOutcomeDefinitionIterator)
	{
		// Definitions that are not scorable contribute no attempts at all.
		while(nonCalculatedOutcomeDefinitionIterator.hasNext())
		{
			OutcomeDefinition nonCalculatedOutcomeDefinition = nonCalculatedOutcomeDefinitionIterator.next();
			if(nonCalculatedOutcomeDefinition.isScorable())
			{
				addAttempts(calculatedOutcomeDefinition, nonCalculatedOutcomeDefinition);
			}
		}
	}

	/**
	 * @param calculatedOutcomeDefinition
	 * @param nonCalculatedOutcomeDefinition
	 * @param outcome
	 */
	private void addAttempt(
			OutcomeDefinition calculatedOutcomeDefinition, 
			OutcomeDefinition nonCalculatedOutcomeDefinition,
			Outcome outcome)
	{
		Attempt attempt = new Attempt();
		attempt.setStatus(IAttempt.Status.COMPLETED);
		attempt.setScore(calculateScore(nonCalculatedOutcomeDefinition, outcome));
		
		// If the membership has no student outcome, the attempt lands on a detached outcome and is
		// not kept on the definition.
		getOutcome(calculatedOutcomeDefinition, outcome.getCourseMembershipId()).addAttempt(attempt);
	}

	/**
	 * @param calculatedOutcomeDefinition
	 * @param courseMembershipId
	 * @return the outcome for the membership, or a new unattached outcome if none is found
	 */
	protected CalculatedOutcome getOutcome(
			OutcomeDefinition calculatedOutcomeDefinition, 
			Id courseMembershipId)
	{
		// Falls back to a new outcome that has the definition id but no membership id and is never
		// added to the definition.
		try
		{
			return (CalculatedOutcome) calculatedOutcomeDefinition.findOutcome(courseMembershipId);
		}
		catch(NoSuchOutcomeException e)
		{
			//this should not actually happen. we should be able to find the outcome since we added the membership outcomes already.
			CalculatedOutcome outcome = new CalculatedOutcome();
			outcome.setOutcomeDefinitionId(calculatedOutcomeDefinition.getId());
			return outcome;
		}
	}
}
