package com.bridelin.storageServer.recordsManagement.disposition;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.EndTransactionEvent;
import com.bridelin.storageServer.api.EndTransactionEventListener;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.recordsManagement.RecordsManagementPolicyException;
import com.bridelin.storageServer.api.recordsManagement.disposition.DispositionRuleModifiedEvent;
import com.bridelin.storageServer.api.recordsManagement.disposition.RetentionPhaseModifiedEvent;
import com.bridelin.storageServer.security.api.roles.Ability;
import com.bridelin.storageServer.security.api.roles.RolesManager;
import com.bridelin.util.XSSLog;

/**
 * Listens for end transactions and handles events for the records
 * management event system
 *
*/
public class DispositionEndTransactionListener implements EndTransactionEventListener
{
    /**
     * The singleton is created in a static initializer. A null here means this was called while
     * class initialization was still running, typically through a cycle.
     */
    public static DispositionEndTransactionListener getInstance() {
        if ( m_singleton == null )
            throw new NullPointerException( "probable circular dependency" );
        return m_singleton;
    }

    /**
    * Checks the abilities for modified retention phases and disposition rules,
    * saves the modified process definitions and raises the modification events.
    */
   public void endTransaction(Context p_context,  EndTransactionEvent p_event)
       throws BridelinException
   {
	   // Check for modified retention and disposition rules

	   try
       {
		   // Apply ability policy to retention phase and disposition rule action events
		   RetentionPhaseEventTransactionalData [] l_modifiedPhases =
			   RetentionPhaseUtil.getRetentionPhaseModifiedEventsTransactionalData(
					   p_context);

		   applyAbilityPolicyForRetentionPhaseActionEvent(
				   l_modifiedPhases,
				   "RETENTION_PHASE_MODIFIED",
				   p_event,
				   p_context);

		   DispositionRuleEventTransactionalData [] l_modifiedRules =
			   DispositionRuleUtil.getDispositionRuleModifiedEventsTransactionalData(p_context);
	       applyAbilityPolicyForDispositionRuleActionEvent(
			   l_modifiedRules,
			   "DISPOSITION_RULE_MODIFIED",
			   p_event,
			   p_context);

	       // Now save the modified disposition rules and phases
	       DispositionRuleUtil.saveAllModifiedProcessDefinitions(p_context);

		   raiseRetentionPhaseFileSystemEvent(
				   l_modifiedPhases,
				   "RETENTION_PHASE_MODIFIED",
				   p_context);

		   raiseDispositionRuleFileSystemEvent(
			   l_modifiedRules,
			   "DISPOSITION_RULE_MODIFIED",
			   p_context);

	   }
       catch ( StorageServerException l_wfe )
       {
		   // The error is logged and rethrown so the transaction still fails. Other
		   // BridelinExceptions propagate without being logged.
		   XSSLog.logException( 53, "DispositionEndTransaction:20", l_wfe );
		   throw l_wfe;
       }

   }

   /**
    * Private, so the static field holds the only instance.
    */
   private DispositionEndTransactionListener() {

   }

    /**
     * Applies the ability policy, if necessary, to modified retention phases.
     *
     * @param p_phaseTransactionalDataEvents The array of phase events to be applied
     * @param p_eventType The element types of the modified phases.
     *
     * @param p_event The current event; passed to [[RecordsManagementPolicyException]]
     *
     * @param p_context The security context.
     *
     * @exception BridelinException A RecordsManagementPolicyException is thrown to indicate that the user
     * does not have the ability to act on the retention phase.
     */
	private static void applyAbilityPolicyForRetentionPhaseActionEvent(
		RetentionPhaseEventTransactionalData [] p_phaseTransactionalDataEvents,
		String p_eventType,
		EndTransactionEvent p_event,
		Context p_context) throws BridelinException
	{

		if (p_phaseTransactionalDataEvents != null) {

			// Only the "RETENTION_PHASE_MODIFIED" event type is checked. Any other type, or a null
			// array, passes with no checks.
			if (p_eventType.equals("RETENTION_PHASE_MODIFIED"))
			{
				for (int i=0; i < p_phaseTransactionalDataEvents.length; i++) {
					VirtualServer l_vs = p_phaseTransactionalDataEvents[i].getVirtuaServer();

					// Check whether current user has ability to modify retention phases
					Ability l_abilityToModifyRetentionPhases = RolesManager.findAbility(
						"XY_ABILITY_TO_MODIFY_DISPOSITION_RULES",
						l_vs,
						p_context);

					// The first phase that fails the check throws and stops the loop, so later
					// phases are not checked.
					if (!p_context.hasAbility(l_abilityToModifyRetentionPhases, p_context))
					{
						throw new RecordsManagementPolicyException( "DispositionEndTransactionListener:95 "
							+ "Illegal Modification of Retention Phase Forbidden, for phase: "
							+ p_phaseTransactionalDataEvents[i].getPhaseName(),
							p_event,
							p_context);
					}
				}
			}

		}
	}


    /**
     * Applies the ability policy, if necessary, to modified disposition rules.
     *
     * @param p_ruleTransactionalDataEvents The array of events to be applied
     * @param p_eventType The element types of the modified disposition rules.
     *
     * @param p_event The current event; passed to [[RecordsManagementPolicyException]]
     *
     * @param p_context The security context.
     *
     * @exception BridelinException A RecordsManagementPolicyException is thrown to indicate that the user
     * does not have the ability to act on the disposition rule
     */
	private static void applyAbilityPolicyForDispositionRuleActionEvent(
		DispositionRuleEventTransactionalData [] p_ruleTransactionalDataEvents,
		String p_eventType,
		EndTransactionEvent p_event,
		Context p_context) throws BridelinException
	{
		if (p_ruleTransactionalDataEvents != null) {

			// Any event type other than "DISPOSITION_RULE_MODIFIED" is silently accepted.
			if (p_eventType.equals("DISPOSITION_RULE_MODIFIED"))
			{

				for (int i=0; i < p_ruleTransactionalDataEvents.length; i++) {

					VirtualServer l_vs =
						p_ruleTransactionalDataEvents[i].getVirtuaServer();

					// Check whether current user has ability to modify disposition rules
					Ability l_abilityToModifyDispositionRules = RolesManager.findAbility(
						"XY_ABILITY_TO_MODIFY_DISPOSITION_RULES",
						l_vs,
						p_context);

					// Checked per rule, because the ability is resolved per virtual server.
					if (!p_context.hasAbility(l_abilityToModifyDispositionRules, p_context))
					{
						throw new RecordsManagementPolicyException( "DispositionEndTransactionListener:136 "
							+ "Illegal Modification of Disposition Rule Forbidden, for rule: "
							+ p_ruleTransactionalDataEvents[i].getRuleName(),
							p_event,
							p_context);
					}

				}

			}

	    }
	}

    /**
     * One modification event is raised per phase, in array order. A null array raises nothing.
     */
    private static void raiseRetentionPhaseFileSystemEvent(
    		RetentionPhaseEventTransactionalData [] p_phaseTransactionalDataEvents,
    		String p_eventType,
    		Context p_context) throws BridelinException
    {
    	if (p_phaseTransactionalDataEvents != null) {

			if (p_eventType.equals("RETENTION_PHASE_MODIFIED"))
			{

			    for (int i=0; i < p_phaseTransactionalDataEvents.length; i++) {
					RetentionPhaseModifiedEvent l_event =
				    	new RetentionPhaseModifiedEvent(
							p_phaseTransactionalDataEvents[i].getPhaseName(),
							p_phaseTransactionalDataEvents[i].getVirtuaServer());
					l_event.raiseEvent(p_context);
				}

			}
		}
    }


    /**
     * One event is raised per modified rule. If raiseEvent throws partway through, the remaining
     * rules get no event.
     */
    private static void raiseDispositionRuleFileSystemEvent(
    		DispositionRuleEventTransactionalData [] p_ruleTransactionalDataEvents,
    		String p_eventType,
    		Context p_context) throws BridelinException
    {

		if (p_ruleTransactionalDataEvents != null) {

			if (p_eventType.equals("DISPOSITION_RULE_MODIFIED"))
			{
			    for (int i=0; i < p_ruleTransactionalDataEvents.length; i++) {
			    	DispositionRuleModifiedEvent l_event =
				    	new DispositionRuleModifiedEvent(
							p_ruleTransactionalDataEvents[i].getRuleName(),
							p_ruleTransactionalDataEvents[i].getVirtuaServer());
			    	l_event.raiseEvent(p_context);
				}

			}
		}
    }

	/**
	 * This is declared after the methods but initialised at class load, before getInstance can see
	 * it outside a circular initialization.
	 */
	private static DispositionEndTransactionListener m_singleton = new DispositionEndTransactionListener();

    static
    {
    	ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/recordsManagement/disposition/DispositionEndTransactionListener.java#15 $");
    }

}
