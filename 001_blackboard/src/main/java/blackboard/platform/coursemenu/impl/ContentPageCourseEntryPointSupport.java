/*
 * Decides whether a request is the course entry point by loading the course menu entry that owns
 * the context's content item and reading that entry's entry-point flag.
 */
package blackboard.platform.coursemenu.impl;

import blackboard.data.navigation.CourseToc;
import blackboard.data.navigation.NavigationItemControl;
import blackboard.persist.Id;
import blackboard.persist.navigation.CourseTocDbLoader;
import blackboard.platform.context.Context;
import blackboard.platform.coursemenu.CourseEntryPointSupport;

import javax.servlet.http.HttpServletRequest;

public class ContentPageCourseEntryPointSupport implements CourseEntryPointSupport
{

	public ContentPageCourseEntryPointSupport() {}

	@Override
	public boolean isCourseEntryPoint( HttpServletRequest request, NavigationItemControl nic, Context context ) throws Exception
  {

      boolean isEntryPoint = false;

      Id contentId = context.getContentId();
      // An absent or unset content id, or no menu entry found for it, leaves the answer false.
      if( contentId != null && contentId.isSet() )
      {
        CourseToc courseToc = CourseTocDbLoader.Default.getInstance().loadByContentId( contentId );
        if( courseToc != null )
          isEntryPoint = courseToc.getIsEntryPoint();
      }
      return isEntryPoint;
  }


}
