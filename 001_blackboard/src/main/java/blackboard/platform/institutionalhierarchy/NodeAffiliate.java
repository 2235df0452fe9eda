package blackboard.platform.institutionalhierarchy;

import blackboard.data.Identifiable;

/**
 * A per-node setting of a tool or module, kept by its {@link NodeAffiliateModule} for a
 * {@link NodeAffiliateContext}.
 */
public interface NodeAffiliate extends Identifiable
{
}
