package blackboard.platform.evidencearea.service;

import blackboard.data.Identifiable;

/**
 * An evidence area (a version of a collection of student work) as listed in searches and version
 * pickers. Implemented by the outcomes assessment module.
 */
public interface OutcomesEvidenceAreaView extends Identifiable
{
}
