package blackboard.portal.servlet;

import blackboard.portal.data.Module;
import blackboard.portal.data.ModuleDisplayCriteria;
import blackboard.portal.data.ModuleLayout;
import blackboard.portal.data.ModuleType;
import blackboard.util.CalendarUtil;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A Module is part of a tab. It can perform just about any function and is
 * classed as a tool, or portlet for the Blackboard pages
 * <p/>
 * The Module implements its own functionality, but can also just be a fragment
 * of the large cross Blackboard functionality.
 */
public abstract class ModuleClass
{

  private ModuleLayout _moduleLayout;
  private Module _module;
  private ModuleType _moduleType;

  /**
   * Returns the layout info on this module.
   *
   * @return the module layout
   */
  public ModuleLayout getModuleLayout()
  {
    return _moduleLayout;
  }

  /**
   * sets the layout info on this module.
   *
   * @param moduleLayout The layout to set.
   */
  public void setModuleLayout(ModuleLayout moduleLayout)
  {
    _moduleLayout = moduleLayout;
  }

  /**
   * gets the module info
   *
   * @return Returns the _module.
   */
  public Module getModule()
  {
    return _module;
  }

  /**
   * Sets the module info
   *
   * @param module The _module to set.
   */
  public void setModule(Module module)
  {
    _module = module;
  }

  /**
   * Gets the module type info
   *
   * @return Returns the _moduleType.
   */
  public ModuleType getModuleType()
  {
    return _moduleType;
  }

  /**
   *  sets the module type
   *
   * @param moduleType The _moduleType to set.
   */
  public void setModuleType(ModuleType moduleType)
  {
    _moduleType = moduleType;
  }

  /**
   * Returns whether this module can be personalized: its type has an edit page
   * and the module allows personalization.
   */
  public boolean isPersonalizable()
  {
    ModuleType mt = this.getModuleType();
    Module m = this.getModule();
    // Throws NullPointerException if the module type or module has not been set, or if the type's
    // edit page is null. An empty edit page means there is nothing to personalize.
    return (!mt.getEditJsp().equals("") && m.getAllowPersonalization());
  }

  /* abstract methods --------------------------------- */
  /**
   * Called whenever we redraw the page (i.e. any request) the module
   * determines what to draw. The class must write whatever
   * body component the module has
   */
  public abstract void displayModuleBody(
                                          ServletContext ctx,
                                          ServletRequest req,
                                          ServletResponse res)
          throws IOException,
          ServletException;

  /**
   * Called whenever we load the page that holds the module.
   * It should be used to write to the response object.
   * Does nothing by default.
   *
   * @param ctx The context usually same context as jsp pages.
   * @param req The current request object.
   * @param res The current response object.
   * @param tabId The id of the tab.
   *
   * @throws IOException
   */
  public void displayPleaseWait(
                                 ServletContext ctx,
                                 ServletRequest req,
                                 ServletResponse res,
                                 String tabId)
          throws IOException
  {
  }

  /**
   * This is similar to the displayPleaseWait() method but it does not write to the
   * response object, instead returning a string. Returns an empty string by default.
   *
   * @param ctx The servlet context, usually same as jsp pages.
   * @param req The current request object.
   * @param res The current response object.
   * @param tabId The id of the tab.
   *
   * @throws IOException
   */
  public String getPleaseWait(ServletContext ctx,
                               HttpServletRequest req,
                               HttpServletResponse res,
                               String tabId)
          throws IOException
  {
    // Subclasses that show a waiting message override this; callers can treat the empty string as
    // no message.
    return "";
  }

  /**
   * Similar to displayModuleBody() method but returns the body instead of
   * writing to the given response object.
   *
   * @throws IOException
   * @throws ServletException
   */
  public abstract String getModuleBody(
                                        ServletContext ctx,
                                        HttpServletRequest req,
                                        HttpServletResponse res)
          throws IOException,
          ServletException;

  /**
   * Returns whether the module should be displayed now: true when it has no
   * display criteria, otherwise whether the current time is within the
   * criteria's date range.
   */
  public boolean shouldDisplay()
  {
    // Requires setModule to have been called; a null module throws NullPointerException.
    ModuleDisplayCriteria mdc = _module.getModuleDisplayCriteria();
    if(mdc == null)
      return true;
    // The range check uses the current time, so the result can change between requests without any
    // change to the module.
    return (CalendarUtil.isCurrentInDateRange(mdc.getStartDate(), mdc.getEndDate()));
  }

}
