/*
 * Sets a content item's visibility for the current user in a course, for remote calls. The course
 * id sets the request context's course, and the context's membership id goes to the content user
 * manager. A system admin with no membership falls back to a membership object holding only the
 * user id. Errors are logged, not returned.
 */
package blackboard.servlet.tags.ajax.facade.content;

import blackboard.data.content.Content;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.content.ContentUserManager;
import blackboard.platform.content.ContentUserManagerFactory;
import blackboard.platform.context.Context;
import blackboard.platform.log.LogServiceFactory;
import blackboard.servlet.tags.ajax.facade.BaseDWRFacade;

public class ContentListDWRFacade extends BaseDWRFacade
{

	public void setItemVisibility(String courseIdStr, String contentIdStr, boolean isVisible)
	{
		// Declared outside the try so the catch can check the user; it stays null if
		// initCourseContext threw.
		Context context = null;

		try
		{
			context = initCourseContext(courseIdStr);

			CourseMembership cm = context.getCourseMembership();
			setVisibility(contentIdStr, isVisible, cm);
		}
		catch (Exception e)
		{
			// CourseMembership will be null if the User is a System Admin
			try
			{
				// Rethrowing sends every non-admin case, and a null context or user, to the inner
				// catch, where it is only logged.
				if (null == context || null == context.getUser()
						|| context.getUser().getSystemRole() != User.SystemRole.SYSTEM_ADMIN)
					throw e;

				CourseMembership cm = new CourseMembership();
				cm.setId(context.getUserId());
				setVisibility(contentIdStr, isVisible, cm);
			}
			catch (Exception ex)
			{
				LogServiceFactory.getInstance().logError("Error setting visibility", ex);
			}
		}
	}

	/**
	 * A malformed content id is logged here and never reaches the caller's fallback; a null cm
	 * instead throws NullPointerException at cm.getId(), which is what triggers the admin path.
	 */
	private void setVisibility(String contentIdStr, boolean isVisible, CourseMembership cm)
	{
		try
		{
			Id contentId = Id.generateId(Content.DATA_TYPE, contentIdStr);
			ContentUserManager manager = ContentUserManagerFactory.getInstance();
			manager.setItemVisibility(cm.getId(), contentId, isVisible);
		}
		catch (PersistenceException e)
		{
			LogServiceFactory.getInstance().logError("Error setting visibility", e);
		}
	}
}
