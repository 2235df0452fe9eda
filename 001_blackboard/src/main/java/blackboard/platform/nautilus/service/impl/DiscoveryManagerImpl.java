package blackboard.platform.nautilus.service.impl;

import blackboard.data.content.Content;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.db.Transaction;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.nautilus.AvailableItem;
import blackboard.platform.nautilus.BaseSourceId;
import blackboard.platform.nautilus.DiscoverableItem;
import blackboard.platform.nautilus.SchedulableItem;
import blackboard.platform.nautilus.SourceId;
import blackboard.platform.nautilus.internal.NotificationItem;
import blackboard.platform.nautilus.internal.NotificationItemComposite;
import blackboard.platform.nautilus.internal.NotificationItemRecipient;
import blackboard.platform.nautilus.service.NotificationActors;
import blackboard.platform.nautilus.service.internal.InternalDiscoveryManager;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManager;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManagerFactory;

/**
 * The platform's discovery manager: keeps one stored notification per source id in the
 * notification store, with its senders and receivers.
 */
public class DiscoveryManagerImpl implements InternalDiscoveryManager
{
  public DiscoverableItem getNotification( SourceId sourceId )
  {
    NotificationItem stored = getStore().getNotification( sourceId, false );
    if ( stored == null )
    {
      return null;
    }
    DiscoverableItem item;
    // The type returned follows the stored dates, not the method used to add the item. Example: a
    // SchedulableItem added with neither a start nor an end date comes back as an AvailableItem.
    if ( stored.getStartDate() != null || stored.getEndDate() != null )
    {
      SchedulableItem scheduled = new SchedulableItem( sourceId );
      scheduled.setStartDate( stored.getStartDate() );
      scheduled.setEndDate( stored.getEndDate() );
      scheduled.setImportant( stored.isImportant() );
      item = scheduled;
    }
    else
    {
      item = new AvailableItem( sourceId );
    }
    item.setTitle( stored.getTitle() );
    item.setCourseId( stored.getCourseId() );
    item.setOriginatorUserId( stored.getOriginatorUserId() );
    return item;
  }

  @Transaction
  public void addAvailableNotification( AvailableItem item, NotificationActors senders, NotificationActors receivers,
                                        DiscoverableItem.RecipientDeletionPolicy recipientDeletionPolicy )
  {
    // A null schedule leaves the dates and importance of an existing row untouched. Re-adding an
    // item as available therefore keeps a stored schedule.
    store( item, null, senders, receivers, recipientDeletionPolicy );
  }

  @Transaction
  public void addScheduledNotification( SchedulableItem item, NotificationActors senders, NotificationActors receivers,
                                        DiscoverableItem.RecipientDeletionPolicy recipientDeletionPolicy )
  {
    // The item serves as its own schedule, so its start date, end date and importance are written,
    // nulls included.
    store( item, item, senders, receivers, recipientDeletionPolicy );
  }

  @Transaction
  public void removeByParentPk1AndSourcePk1( Id parentId, Id sourceId )
  {
    // A parent id that fails Id.isValid is passed as null rather than as its external string. The
    // store matches a missing parent only against rows stored without one.
    getStore().removeByParentPk1AndSourcePk1( Id.isValid( parentId ) ? parentId.toExternalString() : null,
                                              sourceId.toExternalString() );
  }

  @Transaction
  public void removeItem( SourceId sourceId )
  {
    getStore().removeNotification( sourceId, false );
  }

  /**
   * Stores the notification about the item (or updates the one stored under its source id),
   * replaces earlier recipients as the policy says and adds the senders and receivers.
   */
  private void store( DiscoverableItem item, SchedulableItem schedule, NotificationActors senders, NotificationActors receivers,
                      DiscoverableItem.RecipientDeletionPolicy recipientDeletionPolicy )
  {
    try
    {
      storeItem( item, schedule, senders, receivers, recipientDeletionPolicy );
    }
    catch ( PersistenceException e )
    {
      // The exception is wrapped as unchecked so these methods keep the interface signatures,
      // which declare no checked exceptions.
      throw new PersistenceRuntimeException( e );
    }
  }

  private void storeItem( DiscoverableItem item, SchedulableItem schedule, NotificationActors senders, NotificationActors receivers,
                          DiscoverableItem.RecipientDeletionPolicy recipientDeletionPolicy ) throws PersistenceException
  {
    InternalNotificationStoreManager store = getStore();
    SourceId sourceId = item.getSourceId();
    // The lookup uses source id, type and event, plus the parent when the source id has one. A
    // match is updated; otherwise a new row is built.
    NotificationItem stored = store.getNotification( sourceId, false );
    boolean isNew = ( stored == null );
    // Identity fields and the content and outcome links are set only when the row is created.
    // Later calls for the same source id never change them.
    if ( isNew )
    {
      stored = new NotificationItem();
      stored.setSourceId( sourceId.getSourceIdString() );
      stored.setParentId( sourceId.getParentIdString() );
      stored.setSourceType( sourceId.getSourceType() );
      stored.setEventType( sourceId.getEventType() );
      // The content link comes from the source id string when that string names a content.
      // Otherwise it comes from the source id's content id, but only when that id is of the
      // content data type.
      Id contentId = idOfType( sourceId.getSourceIdString(), Content.DATA_TYPE );
      if ( contentId == null && sourceId.getContentId() != null && Content.DATA_TYPE.equals( sourceId.getContentId().getDataType() ) )
      {
        contentId = sourceId.getContentId();
      }
      if ( contentId != null )
      {
        stored.setContentId( contentId );
      }
      // The outcome definition link is taken from the parent id only.
      Id outcomeDefinitionId = idOfType( sourceId.getParentIdString(), OutcomeDefinition.DATA_TYPE );
      if ( outcomeDefinitionId != null )
      {
        stored.setOutcomeDefinitionId( outcomeDefinitionId );
      }
    }
    stored.setTitle( item.getTitle() );
    stored.setCourseId( item.getCourseId() );
    stored.setOriginatorUserId( item.getOriginatorUserId() );
    if ( schedule != null )
    {
      stored.setStartDate( schedule.getStartDate() );
      stored.setEndDate( schedule.getEndDate() );
      stored.setImportant( schedule.isImportant() );
    }
    // A new row has no recipients yet, so only an existing row goes through REPLACE_ALL. That
    // policy deletes every recipient row, senders included.
    if ( isNew )
    {
      store.addNotification( new NotificationItemComposite( stored, null ) );
    }
    else
    {
      store.updateNotification( stored );
      if ( recipientDeletionPolicy == DiscoverableItem.RecipientDeletionPolicy.REPLACE_ALL )
      {
        store.deleteOverridenRecipients( stored.getId(), recipientDeletionPolicy );
      }
    }
    // This step runs for new rows as well. It deletes the receivers of every stored notification
    // with the same source pk1 and source type, including this one.
    if ( recipientDeletionPolicy == DiscoverableItem.RecipientDeletionPolicy.REPLACE_RELATED )
    {
      store.deleteOverridenRecipients( sourceId, null, null, recipientDeletionPolicy );
    }
    // Senders and receivers are added only after all deletions above, so the policy never removes
    // the actors given in this call.
    store.addActors( senders, null, stored, NotificationItemRecipient.Type.SENDER, sourceId.getSourceType() );
    store.addActors( receivers, null, stored, NotificationItemRecipient.Type.RECEIVER, sourceId.getSourceType() );
  }

  /** @return the id in a "pk1|data type" string when it is of the data type, else null */
  private static Id idOfType( String idAndDataType, DataType dataType )
  {
    // Returns a typed id only when the string ends with the separator followed by the data type.
    // Null, or a string of another type, gives null.
    if ( idAndDataType == null || !idAndDataType.endsWith( BaseSourceId.SEPARATOR + dataType ) )
    {
      return null;
    }
    return Id.toId( dataType, BaseSourceId.getPk1ExternalString( idAndDataType ) );
  }

  private static InternalNotificationStoreManager getStore()
  {
    return InternalNotificationStoreManagerFactory.getInstance();
  }
}
