/*
 * Contract for filtering one request parameter. The result pairs one of three statuses with a
 * value that may have been sanitized.
 */
package blackboard.platform.security;

import javax.servlet.http.HttpServletRequest;

public interface XssParameterFilter
{
  FilterResult filter( HttpServletRequest request, String parameterName, String parameterValue );

  /**
   * Mutable pair. Both fields are public, and the constructor here only assigns them, without
   * checks.
   */
  class FilterResult
  {
    public FilterResult( FilterResultStatus theStatus, String theValue )
    {
      status = theStatus;
      sanitizedValue = theValue;
    }
    
    public FilterResultStatus status;
    public String sanitizedValue;
    
    /**
     * Yields e.g. FilterResult { status="Sanitized" sanitizedValue="abc" }, and a null field
     * prints as null.
     */
    @Override
    public String toString()
    {
      StringBuilder sb = new StringBuilder();
      sb.append("FilterResult {");
      sb.append(" status=\"").append(status).append("\"");
      sb.append(" sanitizedValue=\"").append(sanitizedValue).append("\"");
      sb.append(" }");
      
      return sb.toString();
    }
  }
  
  public static enum FilterResultStatus
  {
    Invalid,
    Sanitized,
    Valid
  }
}
