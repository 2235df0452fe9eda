package blackboard.platform.integration.extension;

/**
 * The support provider used when an integration has none: it supports no feature.
 */
public class NullSupportProvider extends AbstractSupportProvider
{
}
