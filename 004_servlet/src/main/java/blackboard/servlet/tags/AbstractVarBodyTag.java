package blackboard.servlet.tags;

import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Body Tag that can specify a variable name and scope to use when capturing contents
 * of the tag.
 * 
 * The variable name can be specified using the var attribute.
 * 
 * The scope can be specified using the scope attribute.  The scope values can be any of the 
 * default scope values of the pageContext, plus Application.
 * 
 */
public class AbstractVarBodyTag extends BodyTagSupport 
{
  /**
   * Maps attribute text to PageContext scope constants. This is a separate type from
   * AbstractVarTag.Scope even though the values are the same.
   */
  public enum Scope
  {
    Page(PageContext.PAGE_SCOPE),
    Request(PageContext.REQUEST_SCOPE),
    Session(PageContext.SESSION_SCOPE),
    Application(PageContext.APPLICATION_SCOPE);
    
    private final int _pageContextScope;
    
    private Scope(int pageContextScope)
    {
      _pageContextScope = pageContextScope;
    }
    
    public int getPageContextScope()
    {
      return _pageContextScope;
    }
    
    /**
     * Case-insensitive match on the constant name, so "request" and "REQUEST" both give Request.
     * Any other value, and null, throws IllegalArgumentException naming the value.
     */
    public static Scope getScope(String value)
    {
      for (Scope s : Scope.values())
      {
        if (s.name().equalsIgnoreCase(value))
          return s;
      }
      
      throw new IllegalArgumentException(value);
    }
  }
  
  private String _var;
  /**
   * With no scope attribute, the value is stored in page scope.
   */
  private Scope _scopeValue = Scope.Page;
  
  protected Scope getScopeValue()
  {
    return _scopeValue;
  }
  
  protected void setScopeValue(Scope scopeValue)
  {
    _scopeValue = scopeValue;
  }
  
  public String getScope()
  {
    return getScopeValue().name();
  }
  
  public void setScope(String scope)
  {
    setScopeValue(Scope.getScope(scope));
  }
  
  public String getVar()
  {
    return _var;
  }
  

  public void setVar(String var)
  {
    _var = var;
  }
  
  /**
   * Stores the value under the var attribute. If var was never set, the name passed on is null.
   */
  protected void setAttribute(Object value)
  {
    setAttribute(getVar(), value);  
  }
  
  protected void setAttribute(String name, Object value)
  {
    pageContext.setAttribute(name, value, getScopeValue().getPageContextScope());
  }
}
