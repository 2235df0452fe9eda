package blackboard.platform.tracking.persist.impl;

/**
 * XML definition for IntegrationInstance export elements.
 */
public interface IntegrationInstanceXmlDef
{
}
