/*
 * Supplies the text for the "reportlabel" token from the "navigation_item" bundle. Only the
 * "display" method gives a label, and the label depends on the course and on the resolvers
 * attached to the context.
 */
package blackboard.util.resolver;

import blackboard.data.course.Course;
import blackboard.data.course.CourseManagerExFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;

import java.util.List;

/**
 * This resolver has a single getter {@link #resolve(String, String[])} which returns the
 * label matching the type of report being run.
 *
 */

public class ReportLabelResolver implements ResolverComponent {
	
	Course _course;
	
	public ReportLabelResolver(Course course){
		_course = course;
	}
	
	public String[] getKeys() {
		return new String[]{"reportlabel"};
	}

	public String resolve(String method, String[] attributes) {
		
		BundleManager bundleMgr = BundleManagerFactory.getInstance();
		BbResourceBundle bundle = bundleMgr.getBundle("navigation_item"); 
				
		if ("display".equalsIgnoreCase(method)) {
			// A missing course or a system course gets the learning-standards label when a
			// context-attached resolver has that class name, compared case-insensitively.
			// Otherwise it gets the common label. A community-level course gets the org label, and
			// any other course gets the course label.
			if (_course == null || CourseManagerExFactory.getInstance().isSystemCourse(_course)){
				List<ResolverComponent> rcs = Resolver.retrieveResolversFromContext();
				for (ResolverComponent rc : rcs) {
					if(rc.getClass().getName().equalsIgnoreCase("blackboard.plugin.goal.util.LearningStandardResolver")){
						return bundle.getString("reports.label.learning_standards");
					}
				}
				return bundle.getString("reports.label.common");
			} else
			if (_course.getServiceLevelType() == Course.ServiceLevel.COMMUNITY){
				return bundle.getString("reports.label.org");
			} else {
				return bundle.getString("reports.label.course");
			}
		} else {
			// Any other method returns null, so Resolver keeps the token unless it fills empties.
			return null;
		}
	}

}
