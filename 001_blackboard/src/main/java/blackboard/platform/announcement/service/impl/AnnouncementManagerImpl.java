package blackboard.platform.announcement.service.impl;

import blackboard.data.ValidationException;
import blackboard.data.announcement.Announcement;
import blackboard.data.announcement.ExtendedAnnouncement;
import blackboard.data.content.Link;
import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.announcement.AnnouncementDbLoader;
import blackboard.persist.announcement.AnnouncementDbPersister;
import blackboard.persist.announcement.impl.AnnouncementEventManager;
import blackboard.persist.content.LinkDbLoader;
import blackboard.persist.content.LinkDbPersister;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.UserEmailView;
import blackboard.platform.announcement.AnnouncementUtil;
import blackboard.platform.announcement.service.AnnouncementManager;
import blackboard.platform.announcement.service.AnnouncementManagerExFactory;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.email.BbMail;
import blackboard.platform.email.BbMailManagerFactory;
import blackboard.platform.email.EmailUserLoaderUtil;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.nautilus.NotificationException;
import blackboard.util.BundleUtil;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Loads, saves, deletes and e-mails announcements.
 */
public class AnnouncementManagerImpl implements AnnouncementManager
{
  /**
   * Gives the list of available/activated announcements for the given course ID.
   * @param courseId - the course ID for which the announcements are required.
   * @param dtSince - only announcements since this date, or null for all.
   * @return List - List of all the announcemnts in course.
   */
  @Override
  public List<ExtendedAnnouncement> getAnnouncementsList(Id courseId, Calendar dtSince)
    throws NotificationException
  {
    List<ExtendedAnnouncement> lstAnnouncements;

    // A null dtSince loads all course announcements, including system ones (true).
    if (dtSince != null) {
      lstAnnouncements =
        AnnouncementManagerExFactory.getInstance().loadExtendedByCourseAndDateSince(courseId, dtSince);
    } else {
      lstAnnouncements =
        AnnouncementManagerExFactory.getInstance().loadExtendedByCourse(courseId, true);
    }

    return lstAnnouncements;
  }
  
  /**
   * Returns available and unavailable Announcements list.
   */
  @Override
  public List<ExtendedAnnouncement> getAnnouncementsListWithUnavailable(Id courseId)
      throws NotificationException
  {
    List<ExtendedAnnouncement> lstAnnouncements = null;
    lstAnnouncements =
        AnnouncementManagerExFactory.getInstance().loadExtendedByCourseWithUnavailable(
            courseId);
    return lstAnnouncements;
  }

  
  /**
   * get announcements list for the selected course, with or without system announcements
   * @param courseId
   * @param dtSince only announcements since this date, or null for all
   * @param includeSystemAnnouncements whether system announcements are included when dtSince is null
   * @return the announcements of the course
   * @throws NotificationException
   */
  @Override
  public List<ExtendedAnnouncement> getAnnouncementsList(Id courseId, Calendar dtSince,
      boolean includeSystemAnnouncements)
      throws NotificationException
  {
    List<ExtendedAnnouncement> lstAnnouncements = null;

    if (dtSince != null)
    {
      lstAnnouncements =
          AnnouncementManagerExFactory.getInstance()
              .loadExtendedByCourseAndDateSince(courseId, dtSince);
    }
    else
    {
      // Unlike the two-argument overload, the caller decides on system announcements, but only
      // when dtSince is null; the date-filtered load ignores the flag.
      lstAnnouncements =
          AnnouncementManagerExFactory.getInstance().loadExtendedByCourse(
              courseId, includeSystemAnnouncements);
    }

    return lstAnnouncements;
  }

  /**
   * Gives the list of available/activated announcements for the given user ID across all of that user's enrolled courses.
   *
   *
   * @param userId
   * @param announceType the announcement type, or null for all types.
   * @param dtSince
   * @return List - List of all the courses and announcements they contain.
   */
  @Override
  public List<ExtendedAnnouncement> getAnnouncementsList(Id userId, Character announceType, Calendar dtSince)
    throws NotificationException,
           KeyNotFoundException,
           PersistenceException
  {
    List<ExtendedAnnouncement> lstAnnouncements = null;

    Context ctx = ContextManagerFactory.getInstance().getContext();

		// retrieve the announcements
		if( announceType == null )
		{
			if (dtSince != null)
		    lstAnnouncements =
		      AnnouncementManagerExFactory.getInstance().loadExtendedByUserAndDateSince(userId, dtSince, ctx.getUser().getSystemRole());
		  else
			  lstAnnouncements =
		      AnnouncementManagerExFactory.getInstance().loadExtendedByUser(userId, ctx.getUser().getSystemRole());
		}
		else
		{
			// With a type given, dtSince is passed through as is and may be null.
			lstAnnouncements =
	      AnnouncementManagerExFactory.getInstance().loadExtendedByUserAndType( announceType, userId, ctx.getUser().getSystemRole(), dtSince );
		}

		// filter the list of announcements if the current context is a guest context
		// users only get to see announcements that have the show on login new flag set
    if( !ctx.hasUserContext() || ctx.getUser().isGuest() )
    {
      List<ExtendedAnnouncement> newlst = new ArrayList<ExtendedAnnouncement>();
      for( ExtendedAnnouncement a : lstAnnouncements )
      {
        if( a.getAnnouncement().getShowOnLogin() )
        {
          newlst.add(a);
        }
      }
      lstAnnouncements = newlst;
    }

    return lstAnnouncements;
  }

  /**
   * Delete Announcement.
   * @param announcementId
   * @throws PersistenceException
   * @throws ValidationException
   */
  @Override
  public void deleteAnnouncement(Id announcementId)
      throws PersistenceException, ValidationException
  {
    deleteAnnouncement(announcementId, null);
  }

  /**
   * Delete Announcement, for courseId = null, do normal non course-specific deletion,
   * for a valid courseId, then check if announcement belongs to course, if not, throw ValidationException,
   * otherwise execute normal non course-specific deletion.
   * @param 	announcementId
   * @param 	courseId - can be null
   * @throws 	PersistenceException
   * @throws 	ValidationException, if courseId was not null and then
   * 			if announcement specified did not belong to the course.
   */
  @Override
  public void deleteAnnouncement(Id announcementId, Id courseId)
      throws PersistenceException, ValidationException
  {
  	// Loads before any check, so an unknown announcementId fails with KeyNotFoundException before
  	// the course check or any deletion.
  	ExtendedAnnouncement extAnnouncement = getAnnouncement(announcementId);
  	Announcement announcement = extAnnouncement.getAnnouncement();

  	// A null or invalid courseId skips the ownership check entirely, which the one-argument
  	// overload relies on.
  	if(null != courseId
  			&& Id.isValid(courseId))
  	{
      if(!announcement.getCourseId().equals(courseId))
      {
        throw new ValidationException("Cannot delete announcement id: "+announcementId.toExternalString()+
            			" of course id: "+announcement.getCourseId().toExternalString()+
            			" that doesn't belong to specified course id: "+courseId.toExternalString());
      }
  	}

  	// if the link to the announcement still exists, delete it
  	if( extAnnouncement.getLink() != null )
  	{
      // The link is removed before the announcement row, so no link is left pointing at a deleted
      // announcement if the later steps run.
      LinkDbPersister linkPersister = LinkDbPersister.Default.getInstance();
      linkPersister.deleteById( extAnnouncement.getLink().getId() );
  	}

    // get the announcement persister
    AnnouncementDbPersister persister = AnnouncementDbPersister.Default.getInstance();

    // using the persister we will delete the announcement
    persister.deleteById(announcementId);

    // Only a valid PK course id unregisters resource links; with a null courseId (the one-argument
    // overload) this step is skipped, though the row and its link are still deleted.
    if (Id.isValidPkId(courseId))
    {
      // unregister the resource links of the deleted announcement
      ContentSystemServiceExFactory.getInstance().getDocumentManagerEx()
        .unregisterResourceLinks(courseId, announcementId);
    }

    // reset position for announcements after deleted one
    resetPosition(announcement.getCourseId(), announcement.getPosition(), -1);

    // register the delete event so others know about it
    AnnouncementEventManager.Factory.getInstance().registerAnnouncementRemoved( announcementId );
  }

  /**
   *  The function will reset the position of the announcement
   *
   *  @param courseId Course Id
   *  @param position actual position of the removing announcement
   *  @param down direction by which number of record to be shifted
   *
   *  @throws PersistenceException
   *  @throws ValidationException
   *  @throws NotificationException
   */
	protected void resetPosition(Id courseId, int position, int down)
  throws PersistenceException,
         ValidationException,
         NotificationException
  {
    AnnouncementDbPersister persister = AnnouncementDbPersister.Default.getInstance();

    // get the list of annoucements for the given course
    List<ExtendedAnnouncement> announcements =
      AnnouncementManagerExFactory.getInstance().loadExtendedByCourse(courseId, false);

    // cycle through them and for each that has the rank above the current rank update its rank
    for( ExtendedAnnouncement extAnnouncement : announcements )
    {
      Announcement announcement = extAnnouncement.getAnnouncement();

      // if the position is >= to the position recevied then we will update it
      if( announcement.getPosition() >= position )
      {
      	announcement.setPosition( announcement.getPosition() + down );

        persister.persistSimple(announcement, null);
      }
    }
  }

	/**
	 * The function will return the extended announcemnt
   * @param announcementId announcement Id.
	 * @return the announcment
	 */
	 @Override
	 public ExtendedAnnouncement getAnnouncement(Id announcementId)
        throws KeyNotFoundException,
               PersistenceException
	 {
		 Announcement announcement = AnnouncementDbLoader.Default.getInstance()
		 	  											     .loadById(announcementId);
		 User user = null;

    try
    {
      // The creator may no longer exist; the announcement is then returned without a user rather
      // than failing.
      user = UserDbLoader.Default.getInstance().loadById(announcement.getCreatorUserId());
    }
    //
    // Catching the KeyNotFoundException is ok here since the creating user may not exist;
    // the announcement is then returned without a user.
    //
    catch (KeyNotFoundException knfe)
		{
		}

		ExtendedAnnouncement  extAnnouncement = new ExtendedAnnouncement(announcement);

    if (user != null)
		{
			extAnnouncement.setUser(user);
		}

    extAnnouncement.setCourseId(announcement.getCourseId());
		// Availability is computed from the announcement itself, not from the course.
		extAnnouncement.setAvailable(AnnouncementUtil.isAnnouncementAvailable(announcement));

		Link link = null;

    try
    {
      // A missing link is normal, and link stays null.
      link = LinkDbLoader.Default.getInstance()
                                 .loadByReferrerIdAndType(announcement.getId(), Link.ReferrerType.ANNOUNCEMENT);
    }
    catch (KeyNotFoundException knfe)
    {
      // the announcement has no link
    }

    // if there is a link for the announcement
		if( link != null )
		{
			extAnnouncement.setLink(link);

      String strLocation = "";

      // get the orginal title from the link
      try
      {
        // Any failure resolving the location falls back to the localized "unknown" text and is
        // logged instead of thrown.
        strLocation = new AnnouncementUtil().getLocation(link);
      }
      catch(Exception e)
      {
        // fallback
        strLocation = BundleUtil.getMessage(
          "announcements", "announcement.location.unknown");

        LogServiceFactory.getInstance().logError(
          "In getAnnouncement, Error in getting Location for link " + link, e);
      }

      // An empty location, whether from the lookup or from the fallback message, is replaced by
      // the announcement title, so the link title is never left empty at this point.
      if(StringUtil.isEmpty(strLocation))
      {
        strLocation = extAnnouncement.getAnnouncement().getTitle();
      }

      extAnnouncement.setLinkTitle(strLocation);
		}

    // The URL is built for every announcement, linked or not, from its external id and course id,
    // e.g. ...launchLink.jsp?ann_id=<id>&course_id=<course>&mode=view.
    StringBuilder result = new StringBuilder("/webapps/blackboard/content/launchLink.jsp?ann_id=");
		result.append(extAnnouncement.getAnnouncement().getId().toExternalString());
		result.append("&course_id=").append(extAnnouncement.getAnnouncement().getCourseId().toExternalString());
		result.append("&mode=").append("view");

		extAnnouncement.setUrl(result.toString());

		return extAnnouncement;

	 }

	/**
     * Returns the list of course enrolled for the announcements
     * @param userId    the userId for which the announcemnets needs to be displayed.
     * @return a List of courses in  which user is enrolled
     * @throws PersistenceException
     */

    public List<Course> getEnrolledCourses(Id userId)
      throws KeyNotFoundException,
             PersistenceException
    {
    	return CourseDbLoader.Default.getInstance().loadByUserId(userId);
    }

    /**
     * Method to return a list of System announcements
     *
     * @param numberOfAnnouncement number of announcements to be displayed
     * @return List<Announcement> list of system announcements
     * @throws PersistenceException
     */
    @Override
    public List<Announcement> getSystemLoginAnnouncements( int numberOfAnnouncement )
      throws PersistenceException
    {
    	return AnnouncementDbLoader.Default.getInstance().getSystemLoginAnnouncements( numberOfAnnouncement );
    }

    public void reposition(Id announcementId, int position)
      throws PersistenceException, KeyNotFoundException
    {
    	AnnouncementDbPersister.Default.getInstance().reposition(announcementId, position);
    }


    /**
     * function to send the emails
     * @param announcement
     * @param displayText
     * @return true if the e-mail was sent
     * @throws KeyNotFoundException
     * @throws PersistenceException
     */
	@Override
	public boolean sendAnnouncementEmail(Announcement announcement, String displayText)
			throws KeyNotFoundException, PersistenceException
	{
		boolean success = false;

		// get the current context
		Context ctx = ContextManagerFactory.getInstance().getContext();
		User currentUser = ctx.getUser(); // get the current user
		String currentUserEmail = currentUser.getEmailAddress(); // get the current user email from the user

		Id courseId = announcement.getCourseId(); // get the course id
		Course course = CourseDbLoader.Default.getInstance().loadById(courseId); // get the course
		// Every course user is placed in Bcc, so recipients do not see each other's addresses; the
		// course id is shown as the recipient alias instead.
		List<UserEmailView> courseUserList = EmailUserLoaderUtil.loadByCourseId(courseId); // get a list of course users

		List<String> courseUserEmails = new ArrayList<String>(courseUserList.size()); // get the list of user emails
		for( UserEmailView courseUser : courseUserList )
		{
			courseUserEmails.add(courseUser.getEmailAddress());
		}

		// create the email message
		BbMail eMail = BbMailManagerFactory.getInstance().createMessage();
		// The alias is kept out of the subject, which is set from the course title and
		// announcement title joined by the "common.pair.colon" pattern.
		eMail.setIncludeAliasInSubject(false);
		eMail.setRecipientAlias(course.getCourseId());
		eMail.setFrom(currentUserEmail);
		eMail.setBcc(courseUserEmails);

		// create the subject line from the course title and the announcement title
		BbResourceBundle commonBundle = BundleManagerFactory.getInstance().getBundle("common");
		String emailSubject =
			commonBundle.getString("common.pair.colon",
			                       course.getTitle(), announcement.getTitle());

		eMail.setSubject(emailSubject);

		// add the body of the announcment
		if( StringUtil.notEmpty(displayText) )
		{
			eMail.setBody(displayText);
		}
		else
		{
			eMail.setBody(announcement.getBody().getFormattedText());
		}

		// send the e-mail message
		try
		{
			// Any send failure is logged and reported as false rather than thrown; loading
			// failures above still propagate.
			eMail.send();
			success = true;
		}
		catch( Exception emailExc )
		{
			LogServiceFactory.getInstance().logError("Error in sending email announcment.", emailExc);
			success = false;
		}

		return success;
	}

	@Override
	public void saveAnnouncement(Announcement announcement, Link link)
	  throws PersistenceException, ValidationException
	{
	  // The id is captured before saving because the save may assign one; a null id beforehand
	  // means the announcement was new.
	  Id announcementId = announcement.getId();
	  AnnouncementManagerExFactory.getInstance().saveAnnouncementInternal(announcement, link);
	  // Events are registered only for COURSE announcements; other types are saved without
	  // notifying listeners.
	  if(announcement.getType().equals(Announcement.Type.COURSE))
	  {
      if (announcementId != null)
      {
        // The announcement already existed, so it was updated
        AnnouncementEventManager.Factory.getInstance().registerAnnouncementUpdated(announcement);
      }
      else
      {
        AnnouncementEventManager.Factory.getInstance().registerAnnouncementAdded(announcement);
      }
	  }
	}
}
