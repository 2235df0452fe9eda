package blackboard.platform.tracking.data;

/**
 * A product reported in the product tracking export.
 */
public class Product
{
}
