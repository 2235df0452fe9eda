package blackboard.platform.tracking.data;

/**
 * An installed product instance reported in the product tracking export.
 */
public class ProductInstance
{
}
