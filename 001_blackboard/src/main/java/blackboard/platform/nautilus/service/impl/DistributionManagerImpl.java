package blackboard.platform.nautilus.service.impl;

import blackboard.persist.Id;
import blackboard.platform.email.EMailDistributorImpl;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.nautilus.DistributionException;
import blackboard.platform.nautilus.SimpleMessage;
import blackboard.platform.nautilus.internal.DistributionMessage;
import blackboard.platform.nautilus.internal.NotificationDigestBatch;
import blackboard.platform.nautilus.internal.NotificationDistributionInfo;
import blackboard.platform.nautilus.internal.NotificationGeneralSetting;
import blackboard.platform.nautilus.service.DistributionManager;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManager;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManagerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The platform's distribution manager: e-mails each user the digest of the notifications the store
 * collects for it, to users whose e-mail setting is the digest.
 */
public class DistributionManagerImpl implements DistributionManager
{
  public void postDigestEmail()
  {
    // A new distributor is created on each run.
    EMailDistributorImpl distributor = new EMailDistributorImpl();
    // When e-mail distribution is off, the method returns before reading the batch. The store's
    // digest window therefore does not move, and the next run still covers these notifications.
    if ( !distributor.isEnabled() )
    {
      return;
    }
    InternalNotificationStoreManager store = InternalNotificationStoreManagerFactory.getInstance();
    NotificationDigestBatch batch = store.getNotificationDigestBatch();
    // The subject is read once per run, and every user gets the same one.
    String subject = BundleManagerFactory.getInstance().getBundle( "nautilus" ).getString( "nautilus.digest.subject" );
    for ( Map.Entry<Id, List<NotificationDistributionInfo>> digest : batch.getDigests().entrySet() )
    {
      Id userId = digest.getKey();
      // Users not set to digest are skipped, but their notifications still count as handled. The
      // window already moved when the batch was read.
      if ( !wantsDigest( store, userId ) )
      {
        continue;
      }
      StringBuilder body = new StringBuilder();
      for ( NotificationDistributionInfo info : digest.getValue() )
      {
        // One line per notification: "course name: title", or just the title when the notification
        // has no course name.
        body.append( info.getCourseName() == null ? "" : info.getCourseName() + ": " ).append( info.getTitle() ).append( '\n' );
      }
      DistributionMessage message = new DistributionMessage();
      // The first notification's info stands for the whole message.
      message.setInfo( digest.getValue().get( 0 ) );
      message.setMessage( new SimpleMessage( subject, body.toString() ) );
      message.setTargetUsers( Collections.singleton( userId ) );
      List<DistributionMessage> messages = new ArrayList<DistributionMessage>();
      messages.add( message );
      try
      {
        // A failure for one user is logged, and the loop goes on with the next user.
        distributor.postNotifications( messages );
      }
      catch ( DistributionException e )
      {
        NautilusToolbox.logError( "Could not send the notification digest to user " + userId.toExternalString(), e );
      }
    }
  }

  /** @return true when the user's e-mail setting, or the administrator's where the user has none, is the digest */
  private static boolean wantsDigest( InternalNotificationStoreManager store, Id userId )
  {
    // The user's own setting is looked up first and the administrator's only when the user has
    // none. With no setting at either level, the user gets no digest.
    NotificationGeneralSetting setting = store.getGeneralSetting( NotificationGeneralSetting.AdminAttribute.EMAIL_SETTING,
                                                                  NotificationGeneralSetting.GeneralSettingLevel.USER, userId, null );
    if ( setting == null )
    {
      setting = store.getGeneralSetting( NotificationGeneralSetting.AdminAttribute.EMAIL_SETTING,
                                         NotificationGeneralSetting.GeneralSettingLevel.ADMIN, null, null );
    }
    return setting != null && NotificationGeneralSetting.EmailSettingValue.getSettingValueByMappingKey( setting.getAttributeValue() )
                              == NotificationGeneralSetting.EmailSettingValue.DIGEST;
  }
}
