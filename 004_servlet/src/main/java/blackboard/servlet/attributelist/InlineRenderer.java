package blackboard.servlet.attributelist;

/**
 * This class serves as a marker interface for a view-specific definition of a column that is directly defined in the view.
 */
public interface InlineRenderer {
  
}
