package blackboard.platform.institutionalhierarchy.service;

import blackboard.persist.PersistenceException;
import blackboard.platform.institutionalhierarchy.NodeAffiliate;
import blackboard.platform.institutionalhierarchy.NodeAffiliateModule;
import blackboard.platform.institutionalhierarchy.NodeInternal;

/**
 * Maintains the affiliates (per-node settings of a module) of the nodes.
 */
public interface NodeAffiliateManagerEx<T extends NodeAffiliate>
{
  /**
   * Creates the module's affiliates for a newly saved node, inherited from its parent.
   */
  public void createAffiliates( NodeAffiliateModule<T> module, NodeInternal node )
    throws PersistenceException, InstitutionalHierarchyException;
}
