/*
 * Decides whether a navigation item is the first item shown on entering a course. If the request
 * carries a toc_id parameter that loads a table of contents entry, that entry's own entry-point
 * flag is the answer, even when it is false. Otherwise each extension registered under
 * CourseEntryPointSupport.EXTENSION_POINT is asked in turn, and the first one that answers true
 * wins. Any exception is logged, and the value reached so far is returned, which is false unless
 * an extension had said true.
 */
package blackboard.platform.coursemenu;

import blackboard.data.navigation.CourseToc;
import blackboard.data.navigation.NavigationItemControl;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.navigation.CourseTocDbLoader;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.RequestUtil;
import blackboard.util.StringUtil;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

public class CourseEntryPointSupportService
{
  public boolean isCourseEntryPoint(HttpServletRequest request, NavigationItemControl nic)
  {
    boolean isEntryPoint = false;
    Context context = ContextManagerFactory.getInstance().getContext();

    // If a TOC id is given, use the TOC's own entry point flag
    String tocId = RequestUtil.getStringParameter(request, "toc_id", null);
    try
    {
      if(StringUtil.notEmpty(tocId)) {
        // The raw request string is turned into a CourseToc-typed id before it is loaded.
        Id courseTocId = Id.generateId(CourseToc.DATA_TYPE, tocId);
        CourseToc toc = CourseTocDbLoader.Default.getInstance().loadById(courseTocId);

        if(toc != null) {
          return toc.getIsEntryPoint();
        }
      }

      Collection<CourseEntryPointSupport> entryPointSupports =
          ExtensionRegistryFactory.getInstance().getExtensions(CourseEntryPointSupport.EXTENSION_POINT);
      for(CourseEntryPointSupport support : entryPointSupports)
      {
        isEntryPoint = support.isCourseEntryPoint(request, nic, context);
        // Stopping at the first true means later extensions are not consulted once one has claimed
        // the item.
        if(isEntryPoint)
        {
          break;
        }
      }
    }
    catch (KeyNotFoundException knf)
    {
      // An unknown toc id is logged only at debug level. The method then returns false without
      // asking the extensions.
      LogServiceFactory.getInstance().logDebug("Exception occured", knf);
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Exception occured", e);
    }

    return isEntryPoint;
  }
}
