package blackboard.platform.coursemenu.impl;

import blackboard.data.content.Link;
import blackboard.data.navigation.CourseToc;
import blackboard.data.navigation.NavigationItemControl;
import blackboard.data.navigation.Tab;
import blackboard.persist.Id;
import blackboard.persist.content.LinkDbLoader;
import blackboard.persist.navigation.CourseTocDbLoader;
import blackboard.platform.context.Context;
import blackboard.platform.coursemenu.CourseEntryPointSupport;
import blackboard.portal.servlet.TabPortalRequestContext;
import blackboard.util.StringUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Determines whether the requested course module page is the course entry point.
 */
public class CourseModulePageCourseEntryPointSupport implements CourseEntryPointSupport
{

	public CourseModulePageCourseEntryPointSupport()
	{
		
	}

	/**
	 * Check if it is course entry point or not, based on the cmp_tab_id request parameter.
	 * The page is the course entry point if a course toc linking to the module page
	 * is marked as the course entry point.
	 * 
	 * @param request
	 * @param nic
	 * @param context
	 * @return true if the module page is the course entry point
	 * @throws Exception
	 */
	@Override
	public boolean isCourseEntryPoint( HttpServletRequest request, NavigationItemControl nic, Context context ) throws Exception
  {

      //1. get the blackboard.data.navigation.CourseToc associate with the cmp.tab
      //2. check if it is set to CourseToc.getIsEntryPoint() == true?
      // if there is a tab marked as coursetoc.getisCourseEntryPoint = true
      // then true, not then return false.
      
      final String cmpIdStr = request.getParameter( TabPortalRequestContext.PortalUrlQueryKey.cmp_tab_id.name() );	    	  
			// A missing or empty cmp_tab_id parameter means the page cannot be identified, so the
			// answer is false.
			if( StringUtil.notEmpty(cmpIdStr) )
			{
    		//found CMP tab id, is it the cmp tab that denotes as course Entry Point?
    		Id cmpId = Id.generateId( Tab.DATA_TYPE, cmpIdStr );
        
    		// 1. get the blackboard.data.navigation.CourseToc associate with the cmp.tab  
     		List<Link> linkList = LinkDbLoader.Default.getInstance().loadByReferredToIdAndType( cmpId, Link.ReferredToType.MODULE_PAGE );
    		// A module page can be referred to by several links; any one of them coming from an
    		// entry-point toc is enough.
    		if( linkList != null && !linkList.isEmpty() )
    		{
    			for( Link aLink : linkList )
    			{
    			  // Both checks are needed: the referrer type says the link belongs to a toc, and
    			  // the data type check keeps the id from being loaded as a CourseToc when it is
    			  // of another type.
    			  if ((aLink.getReferrerType() == Link.ReferrerType.COURSE_TOC) && aLink.getReferrerId().getDataType().equals(CourseToc.DATA_TYPE))
    			    {
    			    // get the Course TOC
              CourseToc toc = CourseTocDbLoader.Default.getInstance().loadById( aLink.getReferrerId() );
              // 2. check if this CourseToc set entry point or not.
              if( toc.getIsEntryPoint() )
                return toc.getIsEntryPoint();
    			    }
    			}
    		}
 			}
			

			// Reached when no parameter, no links or no linked toc is marked as the entry point.
			return false;
  }
	
}
