package blackboard.servlet;

/**
 * Supplies the HTML that wraps rendered content.
 */
public interface WrappingRenderer {

  /**
   * 
   * @return HTML for the start of the wrapper
   */
  public StringBuilder getStartHtml() throws Exception;
  
  /**
   * 
   * @return HTML for the end of the wrapper
   */
  public StringBuilder getEndHtml() throws Exception;
}
