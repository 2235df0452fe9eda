package blackboard.platform.nautilus.service.internal;

import blackboard.platform.impl.services.task.BackendProcess;
import blackboard.platform.impl.services.task.TaskDescriptor;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.nautilus.internal.NotificationGeneralSetting;
import blackboard.platform.nautilus.service.DistributionManagerFactory;
import blackboard.platform.nautilus.service.impl.NautilusToolbox;
import blackboard.util.singleton.SingletonTimerTask;

import java.util.Calendar;

/**
 * Runs periodically. The SingletonTimerTask lock id keeps it to one running instance. Housekeeping
 * runs on every pass, while digest mail and stale-recipient removal run only when their scheduled
 * time falls between the last pass and this one.
 */
@BackendProcess
public class NotificationRemoveStaleDataTask extends SingletonTimerTask
{
   public NotificationRemoveStaleDataTask()
   {
       super( LOCK_ID );
   }

   /**
    * Task init records the current time as the last check time.
    *
    * @param tDesc  The task description object.
    */
   @Override
   public void init( TaskDescriptor tDesc )
   {
       super.init( tDesc );
       // This sets the lower bound for the first scheduled-time check. A schedule time that passed
       // before startup does not fire.
       _lastCheckTime = Calendar.getInstance();
   }

   /**
    * (non-Javadoc)
    *
    * @see blackboard.util.singleton.SingletonTimerTask#execute()
    */
   @Override
   public void execute() throws Exception
   {
       try
       {
           InternalNotificationStoreManager notificationManager = InternalNotificationStoreManagerFactory.getInstance();
           // Captured before the work starts, so a scheduled time that passes while this run is
           // busy is caught by the next window instead of being skipped.
           Calendar currentTime = Calendar.getInstance();
           if( notificationManager.isNotificationsEnabled() )
           {
               notificationManager.performDueNotificationHousekeeping();

               // send out Digest
               NotificationGeneralSetting setting =  InternalNotificationStoreManagerFactory.getInstance().getGeneralSetting(
                       NotificationGeneralSetting.AdminAttribute.DEFAULT_SEND_DIGEST_TIME,
                       NotificationGeneralSetting.GeneralSettingLevel.ADMIN, null, null );
               // The admin digest time may be unset, in which case no digest is sent.
               if( setting != null && NautilusToolbox.hasScheduledTimeArrived(setting.getAttributeValue(), currentTime, _lastCheckTime) )
               {
                   DistributionManagerFactory.getInstance().postDigestEmail();
               }

               // do the remove stale recipient batch
               String staleDataRemovalTime = NautilusToolbox.getNautilusProperties()
                       .getProperty( STALE_DATA_REMOVAL_TIME_PROPERTY, DEFAULT_STALE_DATA_REMOVAL_TIME );
               if( NautilusToolbox.hasScheduledTimeArrived(staleDataRemovalTime, currentTime, _lastCheckTime) )
               {
                   notificationManager.removeStaleNotificationRecipients();
               }
           }
           // This is reached only when no exception was thrown. After a failure the old check time
           // is kept, so the next run looks back over the missed window again and may retry a
           // schedule that already fired earlier in this run.
           _lastCheckTime = currentTime;
       }
       catch( Exception e )
       {
           BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle( "nautilus" );
           String str = bundle.getString( "remove.stale.data.task.execute.failure" );
           LogServiceFactory.getInstance().logError( str, e );
       }
   }

   /** The lock id for the <code>SingletonTimerTask</code>. */
   private static final String LOCK_ID = "bb.remove.stale.notification.data";
   /** The configTool's property name for scheduled time to do stale data removal. */
   private static final String STALE_DATA_REMOVAL_TIME_PROPERTY = "nautilus.staleDataRemove.executionTime";
   /** Default stale data removal time */
   private static final String DEFAULT_STALE_DATA_REMOVAL_TIME = "1:00";
   /** The time of the last check for scheduled digest and stale data removal. */
   private static Calendar _lastCheckTime = null;
}
