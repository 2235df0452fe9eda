package blackboard.servlet.tags;

import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Tag that can specify a variable name and scope to use when evaluating the tag.
 * 
 * The variable name can be specified using the var attribute.
 * 
 * The scope can be specified using the scope attribute.  The scope values can be any of the 
 * default scope values of the pageContext, plus Application.
 * 
 */
public class AbstractVarTag extends TagSupport 
{
  /**
   * Scope names accepted by the scope attribute, each tied to its PageContext constant.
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
     * Matches names ignoring case, so "session" gives Session. An unknown value or null throws
     * IllegalArgumentException with that value.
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
   * Page scope is used unless a scope attribute is given.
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
    // A bad scope string fails here, when the attribute is set, not later when the value is
    // stored.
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
   * Stores the value under the var attribute in the chosen scope. Var must be set first.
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
