/*
 * Delivers notification messages by email, one message per target user. postNotifications passes
 * each DistributionMessage to sendMessage. sendMessage reads the admin email setting and picks a
 * sender address: the admin-configured address, else the system admin email, else the
 * "administrator" user's address. It skips announcements flagged for push notification, then
 * resolves the subject and body for each recipient and appends a footer linking to that user's
 * notification settings. Bad recipient addresses are logged and skipped; any other failure is
 * wrapped in a DistributionException.
 */
package blackboard.platform.email;

import blackboard.data.announcement.Announcement;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.announcement.AnnouncementDbLoader;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.branding.service.BrandingManager;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.nautilus.BaseSourceId;
import blackboard.platform.nautilus.DistributionException;
import blackboard.platform.nautilus.Distributor;
import blackboard.platform.nautilus.DistributorCharacteristics;
import blackboard.platform.nautilus.SimpleMessage;
import blackboard.platform.nautilus.internal.DistributionMessage;
import blackboard.platform.nautilus.internal.DistributionMessageFormatter;
import blackboard.platform.nautilus.internal.NotificationDistributionInfo;
import blackboard.platform.nautilus.internal.NotificationGeneralSetting;
import blackboard.platform.nautilus.internal.NotificationMethodSetting;
import blackboard.platform.nautilus.service.impl.NautilusToolbox;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManagerFactory;
import blackboard.portal.view.FramesetUtil;
import blackboard.util.EmailUtil;
import blackboard.util.GeneralUtil;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;
import blackboard.util.resolver.Resolver;

import com.sun.mail.smtp.SMTPAddressFailedException;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.mail.MessagingException;

/**
 * Implementation of a mail (email) distributor
 */
public class EMailDistributorImpl implements Distributor

  {
  /**
   * Identifier of this distributor
   */
  public static final String EMAIL_DISTRIBUTOR_KEY = "EM";

  /** The bundle key for the email footer. */
  private static final String EMAIL_FOOTER = "email.footer";
  /* (non-Javadoc)
   * @see blackboard.platform.nautilus.Distributor#postNotifications(java.util.List)
   */
  public void postNotifications(List<DistributionMessage> notificationInfo) throws DistributionException
    {
    // Messages are sent in order, so a DistributionException from one message stops all the
    // messages after it.
    for (DistributionMessage data : notificationInfo)
      {
      sendMessage(data.getInfo(), data.getMessage(), data.getTargetUsers());
      }
    }

  /*
   * (non-Javadoc)
   * @see blackboard.platform.nautilus.Distributor#isEnabled()
   */
  public boolean isEnabled()
    {
    // Reads the admin-level EMAIL_SETTING; email counts as enabled for every value except NONE.
    NotificationGeneralSetting emailGeneralSetting = InternalNotificationStoreManagerFactory.getInstance().getGeneralSetting(
        NotificationGeneralSetting.AdminAttribute.EMAIL_SETTING, NotificationGeneralSetting.GeneralSettingLevel.ADMIN, null, null);
    NotificationGeneralSetting.EmailSettingValue emailSetting = NotificationGeneralSetting.EmailSettingValue.getSettingValueByMappingKey(emailGeneralSetting
        .getAttributeValue());
    return emailSetting != NotificationGeneralSetting.EmailSettingValue.NONE;
    }

  /*
   * (non-Javadoc)
   * @see blackboard.platform.nautilus.Distributor#isEnabledForUser(Id)
   */
  public String isEnabledForUser(Id userId)
    {
    // Returns null when email is enabled and an empty string when it is not; the user id is not
    // consulted, so every user gets the same answer.
    return isEnabled() ? null : "";
    }

  /*
   * (non-Javadoc)
   * @see blackboard.platform.nautilus.Distributor#isNotificationAvailable(java.lang.String, java.lang.String, Id, NotificationMethodSetting.ContextType)
   */
  public boolean isNotificationAvailable(String sourceType, String eventType, Id userId, NotificationMethodSetting.ContextType contextType)
    {
    // Every source type, event type, user and context is reported as available.
    return true;
    }

  /* (non-Javadoc)
   * @see blackboard.platform.nautilus.Distributor#getDestination(Id)
   */
  public String getDestination(Id userId)
    {
    try 
      {
      // The destination is the user's stored email address; if the user cannot be loaded, the
      // error is logged and null is returned.
      return UserDbLoader.Default.getInstance().loadById(userId).getEmailAddress();
      }
    catch (PersistenceException pe)
      {
      LogServiceFactory.getInstance().logError("Error while generating user id from user id string to get Email distributor destination", pe);
      }
    
    return null;
      
    }
  
  /**
   * @return the email address of the "administrator" user, or null if it cannot be loaded
   */
  private String getAdminUserEmail()
    {
    try 
      {
      // Looks up the account by the literal user name "administrator".
      return UserDbLoader.Default.getInstance().loadByUserName("administrator").getEmailAddress();
      }
    catch (PersistenceException pe)
      {
      LogServiceFactory.getInstance().logError("Error while loading admin user", pe);
      }
    return null;
    }

  private String getFromEmailAddress()
    {
    NotificationGeneralSetting emailAddressGeneralSetting = 
      InternalNotificationStoreManagerFactory.getInstance().getGeneralSetting(NotificationGeneralSetting.AdminAttribute.EMAIL_ADDRESS, NotificationGeneralSetting.GeneralSettingLevel.ADMIN, null, null);
    // Falls back to the system admin email when the admin setting is missing or its value is
    // empty; for example, a stored value of "" yields GeneralUtil.getSystemAdminEmail().
    String emailAddress = (emailAddressGeneralSetting == null || !StringUtil.notEmpty(emailAddressGeneralSetting.getAttributeValue())) ? 
      GeneralUtil.getSystemAdminEmail() : emailAddressGeneralSetting.getAttributeValue();
    // If the chosen address fails validation, the "administrator" user's address replaces it; that
    // replacement is not validated and may be null.
    if (!EmailUtil.isValidEmail(emailAddress))
      {
      emailAddress = getAdminUserEmail();
      }
    return emailAddress;
    }
  
  /**
   * Sends the message by email to each of the given users.
   * @param notificationInfo
   * @param message
   * @param users
   * @throws DistributionException
   */
  public void sendMessage(NotificationDistributionInfo notificationInfo, SimpleMessage message, Set<Id> users) throws DistributionException
    {
    String subject = message.getSubject();
    String body;
    // When the notification's owner is marked anonymous, the anonymous body variant is used
    // instead of the normal body.
    if (notificationInfo.isAnonymousOwner())
      {
      body = message.getAnonymousBody();
      }
    else
      {
      body = message.getBody();
      }
    
    try 
      {
      NotificationGeneralSetting emailGeneralSetting = InternalNotificationStoreManagerFactory.getInstance().getGeneralSetting(
          NotificationGeneralSetting.AdminAttribute.EMAIL_SETTING, NotificationGeneralSetting.GeneralSettingLevel.ADMIN, null, null);
      UserDbLoader uLoader = UserDbLoader.Default.getInstance();
      
      // get the sender address
      String fromEmailAddress = getFromEmailAddress();
      
      boolean isPushAnnouncement = false;
      // Only the "AN" source type triggers the announcement lookup; every other source type is
      // never treated as a push announcement.
      if(StringUtil.isEqual(notificationInfo.getSourceType(), "AN"))
    	{//if it is announcements then we have to check whether it is push notification or not  
        isPushAnnouncement = isAnnouncementAndPushNotification(notificationInfo);
    	}
      // Mail goes out if users may change the email setting or the admin value is not NONE, and
      // the notification is not a push announcement. For example, NONE with getCanUserChange false
      // sends nothing, while NONE with getCanUserChange true still sends.
      if ((emailGeneralSetting.getCanUserChange() || NotificationGeneralSetting.EmailSettingValue.getSettingValueByMappingKey(emailGeneralSetting.getAttributeValue()) != NotificationGeneralSetting.EmailSettingValue.NONE)
    	  &&  !isPushAnnouncement)
        {
        for(Id userId : users)
          {
          // The user id must be set on the shared info before getResolver is called, so that
          // tokens resolve for this recipient. After the loop, the info keeps the last user's id.
          notificationInfo.setUserId(userId);
          Resolver resolver = DistributionMessageFormatter.getResolver(notificationInfo);
          User user = uLoader.loadById(userId);
          // Users with no email address are skipped without any log entry.
          if(StringUtil.notEmpty(user.getEmailAddress()))
            {
            try
              {
              BbMail eMail = BbMailManagerFactory.getInstance().createMessage();
              eMail.setFrom(fromEmailAddress);
              eMail.setIncludeAliasInSubject(false);
              eMail.doNotBccSender();
              // Each recipient gets a separate message with their address as the only Bcc, and the
              // sender is not copied.
              eMail.addBcc(user.getEmailAddress());
              eMail.setRecipientAlias(notificationInfo.getCourseIdentifier());
              eMail.setSubject(subject != null ? resolver.resolve(subject) : null);
              // The footer is added after token resolution, so the footer text is never passed
              // through the resolver. A null body stays null and gets no footer.
              eMail.setBody(body != null ? appendFooter(resolver.resolve(body), userId.toExternalString()) : null);
              eMail.send();
              }
            
            catch (MessagingException me)
              {
              // Only a nested exception whose class is exactly SMTPAddressFailedException is
              // logged, after which the loop moves on to the next user. Anything else is rethrown
              // and ends the whole send.
              Exception e = me.getNextException();
              if (e != null && SMTPAddressFailedException.class.equals(e.getClass()))
                {
                NautilusToolbox.logError(me.getMessage() + ": Failed to send to user " + user.getUserName() + " (" + user.getEmailAddress() + ")", me);
                }
              else
                {
                throw me;
                }
              }
            }
          }
        }
      }
    catch (Exception e)
      {
      // Every failure in the try block, including user loading and rethrown mail errors, becomes a
      // DistributionException with a localized message naming the subject and course.
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("nautilus_messages");
      String strMessage = bundle.getString("nautilus.email.distributor.failed.to.send", subject, notificationInfo.getCourseName());
      throw new DistributionException(strMessage, e);
      }
    }

  /* (non-Javadoc)
   * @see blackboard.platform.nautilus.Distributor#getDistributorCharacteristics()
   */
  public DistributorCharacteristics getDistributorCharacteristics()
    {
    // The distributor's display name and destination label come from the nautilus_messages bundle.
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("nautilus_messages");
    HashMap<String, String> labels = new HashMap<String, String>();
    labels.put("distributorName", bundle.getString("nautilus.email.distributor.name"));
    labels.put("distributorDestinationLabel", bundle.getString("nautilus.email.distributor.destinationLabel"));
    
    // The key "EM" identifies this distributor, and every admin setting is marked available.
    return new DistributorCharacteristics(EMAIL_DISTRIBUTOR_KEY,
                                          "nautilus.settings.method.email",
                                          false,
                                          1, 
                                          getAdminSettingAvailablityMap(), 
                                          labels);
    }

  /**
   * Appends a footer to an email on its way out
   * @param message original message
   * @return message with footer
   */
  private String appendFooter(String message, String userId)
    {
    String host = "";
    // A non-empty user id selects that user's first available branded host name. An empty id falls
    // back to the configured front-end full host name.
    if(StringUtil.notEmpty(userId))
      {
      BrandingManager brandingManager = BrandingManager.Factory.getInstance();
      host = brandingManager.getFirstAvailableBrandedHostName(userId);
      }
    else
      {
      host = ConfigurationServiceFactory.getInstance().getBbProperties().getProperty("bbconfig.frontend.fullhostname");
      }
    // The user id is appended to the query string unencoded.
    String notificationsUrl = "/webapps/blackboard/execute/nautilus/notificationSettingsCaret?action=display&user_id="+userId;
    String framesetUrl = FramesetUtil.getDefaultTabUrl(notificationsUrl);
    String notificationSetting = UrlUtil.calculateFullUrl(host, framesetUrl, false, false, true); 
    
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("nautilus_messages");
    // The body is joined to the footer with HTML line-break and rule tags, so the body is treated
    // as HTML. The footer string receives the opening and closing anchor tags as its two
    // arguments.
    return message + "<br/> <hr/>" + bundle.getString(EMAIL_FOOTER, " <a href=\"" + notificationSetting + "\">", "</a>");
    }

  /**
   * @return map marking every admin setting as available
   */
  private static HashMap<String, Boolean> getAdminSettingAvailablityMap()
    {
    HashMap<String, Boolean> adminSettingMap = new HashMap<String, Boolean>();
    // Each AdminSetting value is mapped by its sName() to true, with none left out.
    for(DistributorCharacteristics.AdminSetting adminSetting : DistributorCharacteristics.AdminSetting.values())
      {
      adminSettingMap.put(adminSetting.sName(), true);
      }
    return adminSettingMap;
    }

  private boolean isAnnouncementAndPushNotification(NotificationDistributionInfo notificationInfo) 
    {
    boolean isPushAnnouncement = false;
    try
      {
      // The notification's source id is reduced to its pk1 external string and rebuilt as an
      // Announcement id for loading.
      String sourceIdStr = BaseSourceId.getPk1ExternalString(notificationInfo.getSourceId());
      Id sourceId = Id.generateId(Announcement.DATA_TYPE, sourceIdStr);
      Announcement announcement = AnnouncementDbLoader.Default.getInstance().loadById(sourceId);
      isPushAnnouncement = announcement.getPushNotify();
      }
    catch (KeyNotFoundException knfe)
      {
      // A load failure is logged and false is returned, so the announcement is still emailed.
      LogServiceFactory.getInstance().logError("Error while loading announcement", knfe);
      }
    catch (PersistenceException e)
      {
      LogServiceFactory.getInstance().logError("Error while loading announcement", e);
      }
    return isPushAnnouncement;
    }

  }
