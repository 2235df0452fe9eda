/*
 * Manages notification subscriptions, which are stored as rows in each document store's database
 * and reached through the caller's Context. Creating one builds a subscription item, saves its row
 * through a SQL helper looked up on the connection, then counts the rows in its subscription group
 * and raises an added event only for the first member. Deleting one mirrors this, raising an
 * expired or deleted event only once the group is empty. Finding reads rows by file or by
 * subscriber and rebuilds item subclasses from them, skipping rows that fail. After changes to a
 * Directory, its SubscriptionCache entry is removed so later lookups reload it.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.fileSystem.Directory;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEvent;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.webApplication.WebApplicationManager;
import com.bridelin.storageServer.notification.sql.SubscriptionManagerSql;
import com.bridelin.util.InternalUsersUtil;
import com.bridelin.util.XSSLog;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Vector;

public class SubscriptionManager
{

	static
	{
		// Registers this class's version string with ClassVersionCache once, when the class is
		// first loaded.
		ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/notification/SubscriptionManager.java#79 $" );
	};

	/** Used by findSubscriptions */
	private static final int FIND_SUBSCRIPTIONS_USE_FILE 			   = 0;
	/**
	 * The private findSubscriptions treats these values as two flags: 1 and 3 filter by
	 * subscriber, 2 and 3 filter by event type, and 0 filters by file alone.
	 */
	private static final int FIND_SUBSCRIPTIONS_USE_FILE_SUBSCRIBER    = 1;
	private static final int FIND_SUBSCRIPTIONS_USE_FILE_EVENT   	   = 2;
	private static final int FIND_SUBSCRIPTIONS_USE_FILE_SUBSCRIBER_EVENT = 3;

	/**
	 * Items given the same group number count as one logical subscription, so the added and
	 * deleted events fire once per group rather than once per row.
	 */
	public static int newSubscriptionGroup() throws InternalException
	{
		return SequenceGenerator.getNextval("xyf_subscription_groups");
	}

	/**
	 * The module ID comes from the web application configured on the context. The item is
	 * persisted before returning, and an added event is raised if it is the first row in its
	 * group.
	 */
	public static PerResourceSubscriptionItem createPerResourceSubscriptionItem(int p_subscriptionGroup, String p_subscriberPrincipalID, FileSystemEntry p_resource, int p_eventType,
	                                                                            int p_deliveryType, Timestamp p_expirationDate, Context p_context) throws InternalException
	{
		PerResourceSubscriptionItem l_subscription = new PerResourceSubscriptionItem(p_subscriptionGroup, p_subscriberPrincipalID, p_resource, p_eventType, p_deliveryType, p_expirationDate, getModuleID(p_context));
		saveSubscriptionAndCreateEvent(p_context, l_subscription);
		return l_subscription;
	}

	/**
	 * Returns 1 for every subscriber. It is used both when a multi-resource item is created and
	 * when one is rebuilt from a database row.
	 */
	public static int getMultiResourceReportFrequency(Principal p_subscriber) throws InternalException
	{
		return 1;
	}

	/**
	 * Converts the configured offset from seconds to milliseconds. For example, 30 seconds becomes
	 * 30000 ms.
	 */
	public static int getMultiResourceReportTimeOffsetMillis(Principal p_subscriber) throws InternalException
	{
		int l_offset = Parameters.getNotificationReportOffsetSeconds();
		l_offset *= 1000;
		return l_offset;
	}

	/**
	 * The subscriber is looked up only to derive the report frequency and offset. A failed lookup
	 * is wrapped in an InternalException, and nothing is saved.
	 */
	public static MultiResourceSubscriptionItem createMultiResourceSubscriptionItem(int p_subscriptionGroup, String p_subscriberPrincipalID, FileSystemEntry p_resource, int p_eventType,
	                                                                                int p_deliveryType, Timestamp p_expirationDate, Context p_context) throws InternalException
	{
		UserBase l_subscriber = null;
		try
		{
			l_subscriber = InternalUsersUtil.findUserCached(p_subscriberPrincipalID);
		}
		catch (BridelinException l_xe)
		{
			throw new InternalException("SubscriptionManager:110", l_xe);
		}

		int l_reportFrequency = getMultiResourceReportFrequency(l_subscriber);
		int l_reportTimeOffsetMillis = getMultiResourceReportTimeOffsetMillis(l_subscriber);

		MultiResourceSubscriptionItem l_subscription = new MultiResourceSubscriptionItem(p_subscriptionGroup, p_subscriberPrincipalID, p_resource, p_eventType, p_deliveryType, p_expirationDate,
		  l_reportFrequency, l_reportTimeOffsetMillis, getModuleID(p_context));
		saveSubscriptionAndCreateEvent(p_context, l_subscription);
		return l_subscription;
	}

	/**
	 * Collects the subscriber's subscriptions from every document store, appended in the order the
	 * store names are returned. Each store maps the principal to its own internal ID before
	 * querying. No store names means an empty array, with no database access.
	 */
	public static SubscriptionItem[] findSubscriptions(Context p_context, Principal p_subscriber) throws InternalException
	{
		String l_docStore[];
		try
		{
			l_docStore = DocumentStore.getAllDocumentStoreNames(p_context);
		}
		catch (BridelinException l_xe)
		{
			throw new InternalException("SubscriptionManager:183", l_xe);
		}
		if (l_docStore.length == 0)
			return new SubscriptionItem[0];

		Vector l_subscription = new Vector();
		for (int d = 0; d < l_docStore.length; d++)
		{
			JDBCConnection l_dbcon = getJDBCConnection(p_context, l_docStore[d]);
			SubscriptionManagerSql l_sql = getSubscriptionManagerSql(l_dbcon);
			int l_internalPrincipalID = PrincipalIDCache.getInternalPrincipalID(l_docStore[d], p_subscriber, l_dbcon);
			JDBCResultSetWrapper l_rset = null;
			SubscriptionItem l_s[];
			// The finally block closes the result set even when instantiation throws, so a bad row
			// cannot leak the cursor.
			try
			{
				l_rset = l_sql.findAllForSubscriber(l_dbcon, l_internalPrincipalID);
				l_s = instantiateSubscriptions(l_rset, l_docStore[d], p_context);
			}
			finally
			{
				if (l_rset != null)
					l_rset.close();
				l_rset = null;
			}
			l_subscription.addAll(Arrays.asList(l_s));
		}
		return (SubscriptionItem[]) l_subscription.toArray(new SubscriptionItem[0]);
	}

	/**
	 * Returns every subscription on the entry, whatever its subscriber or event type.
	 */
	public static SubscriptionItem[] findSubscriptions(Context p_context, FileSystemEntry p_entry) throws InternalException
	{
		return findSubscriptions(p_context, p_entry, FIND_SUBSCRIPTIONS_USE_FILE, (Principal) null, 0);
	}

	/**
	 * Unlike the other finders, this one never throws. Any failure rolls back the context (if
	 * there is one), is logged, and yields null instead of an array, so callers must check for
	 * null.
	 */
	public static SubscriptionItem[] findExpiredSubscriptions(Context p_context, String p_docStoreName)
	{
		SubscriptionItem l_s[] = null;
		JDBCConnection l_dbcon = null;
		SubscriptionManagerSql l_sql = null;
		JDBCResultSetWrapper l_rset = null;
		try
		{
			l_dbcon = getJDBCConnection(p_context, p_docStoreName);
			l_sql = getSubscriptionManagerSql(l_dbcon);
			try
			{
				l_rset = l_sql.findAllExpired(l_dbcon);
				l_s = instantiateSubscriptions(l_rset, p_docStoreName, p_context);
			}
			finally
			{
				if (l_rset != null)
					l_rset.close();
				l_rset = null;
			}
		}
		catch (Exception l_e)
		{
			if (p_context != null)
			{
				try
				{
					p_context.rollbackContext();
				}
				catch (BridelinException l_e2)
				{
					XSSLog.logException(0, "somewhere", "Rollback failed", l_e2);
				}
			}
			Log.error("SubscriptionManager:378", "Failed to find expired subscriptions on " + p_docStoreName, l_e);
		}
		return l_s;
	}

	/**
	 * Moves subscriptions from one entry to another. Rows are read through the source context and
	 * deleted by source file ID, then each clone is retargeted and written through the destination
	 * context. Because save is called directly rather than saveSubscriptionAndCreateEvent, the
	 * move raises no added or deleted events.
	 */
	public static void moveSubscriptions(FileSystemEntry p_from, FileSystemEntry p_to) throws InternalException
	{
		DirectoryEntry l_from = (DirectoryEntry) p_from;
		DirectoryEntry l_to = (DirectoryEntry) p_to;
		Context l_fromContext = l_from.getContext();
		Context l_toContext = l_to.getContext();
		SubscriptionItem l_subscription[];

		l_subscription = findSubscriptions(l_fromContext, p_from);
		if (l_subscription != null && l_subscription.length > 0)
		{
			Log.trace("SubscriptionManager:208", "Moving subscriptions from " + l_from.getName() + " to " + l_to.getName());
			deleteAllSubscriptionsFor(l_fromContext, p_from.getVirtualServer(), p_from.getName(), ((DirectoryEntry) p_from).getDocstoreName(), ((DirectoryEntry) p_from).getID());
			// save writes whatever subscription ID and group number each clone carries, with the
			// destination's file ID and docstore.
			for (int s = 0; s < l_subscription.length; s++)
			{
				SubscriptionItem l_clone = (SubscriptionItem) l_subscription[s].clone();
				l_clone.m_resource = p_to;
				save(l_toContext, l_clone);
			}
		}
		// The destination's cache entry is dropped even when nothing was moved. The source entry
		// is dropped by deleteAllSubscriptionsFor.
		if (l_to instanceof Directory)
		{
			SubscriptionCache.getInstance().remove(l_to.getID(), l_toContext);
		}
	}

	/**
	 * Removes every subscription held by the principal ID in all document stores. A failure in one
	 * store is logged, and the loop goes on to the others, so the method can return after only a
	 * partial deletion.
	 */
	public static void deleteAllSubscriptionsFor(Context p_context, String p_principalID) throws InternalException
	{
		String[] l_docStore;
		try
		{
			l_docStore = DocumentStore.getAllDocumentStoreNames(p_context);
		}
		catch (BridelinException l_xe)
		{
			throw new InternalException("SubscriptionManager:251", l_xe);
		}

		for (int d = 0; d < l_docStore.length; d++)
		{
			try
			{
				JDBCConnection l_dbcon = getJDBCConnection(p_context, l_docStore[d]);
				SubscriptionManagerSql l_sql = getSubscriptionManagerSql(l_dbcon);
				int l_internalPrincipalID = PrincipalIDCache.getInternalPrincipalIDNoPrincipal(l_docStore[d], p_principalID, l_dbcon);
				l_sql.deleteAllForSubscriber(l_dbcon, l_internalPrincipalID);
			}
			catch (Exception l_e)
			{
				Log.error("SubscriptionManager:272", "Failed to delete subscriptions", l_e);
			}
		}
	}

	/**
	 * Deletes by file ID in the given docstore and drops the cache entry for that ID without
	 * checking its type. It raises no deleted events.
	 */
	public static void deleteAllSubscriptionsFor(Context p_context, VirtualServer p_virtualServer, String p_entryName, String p_docstoreName, int p_id) throws InternalException
	{
		JDBCConnection l_dbcon = getJDBCConnection(p_context, p_docstoreName);
		SubscriptionManagerSql l_sql = getSubscriptionManagerSql(l_dbcon);
		l_sql.deleteAllForFile(l_dbcon, p_id);
		SubscriptionCache.getInstance().remove(p_id, p_context);
	}

	/**
	 * Deletes the row by its sequence number, then counts what remains in the group. Only a count
	 * of exactly 0, meaning the last member is gone, raises an expired event (when p_expiration is
	 * true) or a deleted event. If counting fails, the count stays at -1 and no event is raised.
	 */
	public static void deleteSubscription(Context p_context, SubscriptionItem p_subscription, boolean p_expiration) throws InternalException
	{
		Log.trace("SubscriptionManager:278", "Deleting " + p_subscription);
		DirectoryEntry l_entry = (DirectoryEntry) p_subscription.m_resource;
		String l_docStore = l_entry.getDocstoreName();
		JDBCConnection l_dbcon = getJDBCConnection(p_context, l_docStore);
		SubscriptionManagerSql l_sql = getSubscriptionManagerSql(l_dbcon);
		l_sql.delete(l_dbcon, p_subscription.m_subscriptionID.getSequenceNumber());

		int l_count = -1;
		try
		{
			l_count = getNumberInSubscriptionGroup(p_context, p_subscription);
		}
		catch (Exception l_e)
		{
			Log.error("SubscriptionManager:270", "Unable to get subscription group count", l_e);
		}

		if (l_count == 0)
		{
			try
			{
				FileSystemEvent l_event = null;
				if (p_expiration)
				{
					l_event = new SubscriptionExpiredEvent(p_subscription.m_resource, p_subscription);
				}
				else
				{
					l_event = new SubscriptionDeletedEvent(p_subscription.m_resource, p_subscription);
				}
				((ContextImpl) p_context).addEvent(l_event, true);
			}
			catch (Exception l_e)
			{
				Log.error("SubscriptionManager:274", "Unable to add event", l_e);
			}
		}

		if (l_entry instanceof Directory)
		{
			SubscriptionCache.getInstance().remove(l_entry.getID(), p_context);
		}
	}

	/**
	 * The SQL helper does all the work and decides which rows are invalid. It returns the number
	 * of rows it deleted.
	 */
	public static int deleteInvalidSubscriptions(Context p_context, String p_docStore) throws InternalException
	{
		JDBCConnection l_dbcon = getJDBCConnection(p_context, p_docStore);
		SubscriptionManagerSql l_sql = getSubscriptionManagerSql(l_dbcon);
		return l_sql.deleteInvalidSubscriptions(l_dbcon);
	}

	/**
	 * Finds all subscriptions for a specified file system entry (file or folder), for events of a specific type.
	 */
	protected static SubscriptionItem[] find(Context p_context, FileSystemEntry p_entry, int p_eventType) throws InternalException
	{
		// The event type is converted to its database string before the query.
		return findSubscriptions(p_context, p_entry, FIND_SUBSCRIPTIONS_USE_FILE_EVENT, (Principal) null, p_eventType);
	}

	/**
	 * Forge a temporary (transient) subscription for the given entry
	 * from the given subscription info.
	 */
	protected static SubscriptionItem[] forgeSubscriptionSubscription(FileSystemEntry p_entry, Context p_context, SubscriptionInfo p_subscriptionInfo, int p_eventType)
	{

		// Builds one non-aggregated item with group 0 from the supplied info. It never touches the
		// database, so the item is not persisted and raises no events. If construction fails, it
		// returns an empty array instead.
		SubscriptionItem l_subscription[] = null;

		try
		{
			l_subscription = new SubscriptionItem[1];
			l_subscription[0] = new NonAggregatedSubscriptionItem(0, p_subscriptionInfo.getSubscriberPrincipalID(), p_entry, p_eventType, p_subscriptionInfo.getDeliveryType(), p_subscriptionInfo
			  .getExpirationDate(), p_subscriptionInfo.getModuleId());
		}
		catch (InternalException l_ie)
		{
			Log.error("SubscriptionManager:374", "Failed to forge subscription");
			l_subscription = new SubscriptionItem[0];
		}
		return l_subscription;
	}

	/**
	 * Turns each row into an item. A row that fails, including an orphaned one whose file no
	 * longer exists, is logged at trace level and skipped. A failure while advancing the cursor
	 * stops reading and returns the items collected so far.
	 */
	private static SubscriptionItem[] instantiateSubscriptions(JDBCResultSetWrapper p_rset, String p_docStore, Context p_context)
	{
		Vector l_subscription = new Vector();
		try
		{
			while (p_rset.next())
			{
				try
				{
					SubscriptionItem l_s = instantiateSubscription(p_rset, p_docStore, p_context);
					l_subscription.add(l_s);
				}
				catch (InternalException l_ie)
				{
					Log.trace("SubscriptionManager:341", "Unable to instantiate a subscription", l_ie);
				}
			}
		}
		catch (InternalException l_ie)
		{
			Log.error("SubscriptionManager:334", "Unable to instantiate subscriptions", l_ie);
		}
		return (SubscriptionItem[]) l_subscription.toArray(new SubscriptionItem[0]);
	}

	private static SubscriptionItem instantiateSubscription(JDBCResultSetWrapper p_rset, String p_docStore, Context p_context) throws InternalException
	{
		// Columns are read by position: ID, group, internal principal, file ID, event, delivery,
		// aggregation, expiration, module. Every query feeding this method must return them in
		// this order.
		int l_subscriptionID = p_rset.getInt(1);
		int l_subscriptionGroup = p_rset.getInt(2);
		int l_internalPrincipalID = p_rset.getInt(3);
		int l_fileID = p_rset.getInt(4);
		String l_eventType = p_rset.getString(5);
		String l_deliveryType = p_rset.getString(6);
		String l_aggregationType = p_rset.getString(7);
		Timestamp l_expirationDate = p_rset.getTimestamp(8);
		int l_moduleID = p_rset.getInt(9);

		// Stored rows hold a per-store internal principal number, which is mapped back to the
		// principal ID string here.
		String l_principalID = PrincipalIDCache.getPrincipalID(p_docStore, l_internalPrincipalID, p_context).getPrincipalID();
		Principal l_subscriber;
		FileSystemEntry l_resource;
		try
		{
			// The user lookup runs for every row, but its result is only used for multi-resource
			// items. A failed lookup makes the caller skip the row.
			l_subscriber = InternalUsersUtil.findUserCached(l_principalID);
			l_resource = null;
		}
		catch (BridelinException l_xe)
		{
			throw new InternalException("SubscriptionManager:365", l_xe);
		}
		try
		{
			l_resource = DirectoryEntry.find(p_docStore, l_fileID, (ContextImpl) p_context);
		}
		catch (StorageServerException l_sse)
		{
			throw new InternalException("SubscriptionManager:380", l_sse);
		}
		// A null result means the file row is gone, so the subscription is reported as orphaned
		// and skipped by instantiateSubscriptions.
		if (l_resource == null)
			throw new InternalException("SubscriptionManager:382 - Orphaned subscription");
		int l_eventTypeEnum = EventType.enumFromDB(l_eventType);
		int l_deliveryTypeEnum = DeliveryType.enumFromDB(l_deliveryType);
		int l_aggregationTypeEnum = AggregationType.enumFromDB(l_aggregationType);
		SubscriptionID l_id = new SubscriptionID(l_subscriptionID);
		SubscriptionItem l_s = null;

		// Aggregation codes 0, 1 and 2 choose non-aggregated, per-resource and multi-resource
		// items. Multi-resource items get their report settings recomputed instead of reading them
		// from the row.
		switch (l_aggregationTypeEnum)
		{
		case 0:
			l_s = new NonAggregatedSubscriptionItem(l_id, l_subscriptionGroup, l_principalID, l_resource, l_eventTypeEnum, l_deliveryTypeEnum, l_expirationDate, l_moduleID);
			break;
		case 1:
			l_s = new PerResourceSubscriptionItem(l_id, l_subscriptionGroup, l_principalID, l_resource, l_eventTypeEnum, l_deliveryTypeEnum, l_expirationDate, l_moduleID);
			break;
		case 2:
			int l_reportFrequency = getMultiResourceReportFrequency(l_subscriber);
			int l_reportTimeOffsetMillis = getMultiResourceReportTimeOffsetMillis(l_subscriber);
			l_s = new MultiResourceSubscriptionItem(l_id, l_subscriptionGroup, l_principalID, l_resource, l_eventTypeEnum, l_deliveryTypeEnum, l_expirationDate, l_reportFrequency, l_reportTimeOffsetMillis, l_moduleID);
			break;
		}
		return l_s;
	}

	/**
	 * Entries reporting no subscriptions return an empty array without opening a connection. The
	 * subscriber is resolved only for modes 1 and 3, and the event type only for modes 2 and 3.
	 * Any other mode throws IllegalArgumentException.
	 */
	private static SubscriptionItem[] findSubscriptions(Context p_context, FileSystemEntry p_entry, int p_parametersToUse, Principal p_subscriber, int p_eventType) throws InternalException
	{
		DirectoryEntry l_dentry = (DirectoryEntry) p_entry;
		if (!l_dentry.hasSubscriptions())
			return new SubscriptionItem[0];

		String l_docStore = l_dentry.getDocstoreName();
		JDBCConnection l_dbcon = getJDBCConnection(p_context, l_docStore);
		SubscriptionManagerSql l_sql = getSubscriptionManagerSql(l_dbcon);
		int l_internalPrincipalID = -1;
		if (p_parametersToUse == FIND_SUBSCRIPTIONS_USE_FILE_SUBSCRIBER || p_parametersToUse == FIND_SUBSCRIPTIONS_USE_FILE_SUBSCRIBER_EVENT)
		{
			try
			{
				l_internalPrincipalID = PrincipalIDCache.getInternalPrincipalID(l_docStore, p_subscriber, l_dbcon);
			}
			catch (BridelinException l_xe)
			{
				throw new InternalException("SubscriptionManager:516", l_xe);
			}
		}

		String l_eventType = null;
		if (p_parametersToUse == FIND_SUBSCRIPTIONS_USE_FILE_EVENT || p_parametersToUse == FIND_SUBSCRIPTIONS_USE_FILE_SUBSCRIBER_EVENT)
		{
			l_eventType = EventType.dbFromEnum(p_eventType);
		}

		JDBCResultSetWrapper l_rset = null;
		SubscriptionItem l_s[];
		try
		{

			switch (p_parametersToUse)
			{
			case FIND_SUBSCRIPTIONS_USE_FILE:
				// The boolean arguments switch the subscriber and event filters on or off. Filters
				// that are off receive the placeholders 0 and null.
				l_rset = l_sql.findForFile(l_dbcon, l_dentry.getID(), false, 0, false, null);
				break;
			case FIND_SUBSCRIPTIONS_USE_FILE_SUBSCRIBER:
				l_rset = l_sql.findForFile(l_dbcon, l_dentry.getID(), true, l_internalPrincipalID, false, null);
				break;
			case FIND_SUBSCRIPTIONS_USE_FILE_EVENT:
				l_rset = l_sql.findForFile(l_dbcon, l_dentry.getID(), false, 0, true, l_eventType);
				break;
			case FIND_SUBSCRIPTIONS_USE_FILE_SUBSCRIBER_EVENT:
				l_rset = l_sql.findForFile(l_dbcon, l_dentry.getID(), true, l_internalPrincipalID, true, l_eventType);
				break;
			default:
				throw new IllegalArgumentException("SubscriptionManager:523");
			}
			l_s = instantiateSubscriptions(l_rset, l_docStore, p_context);
		}
		finally
		{
			if (l_rset != null)
				l_rset.close();
			l_rset = null;
		}
		return l_s;
	}

	/**
	 * Saves the row, then counts its group. A count of 1 means this row started the group, so
	 * exactly one added event is raised per group. A failed count leaves -1, and no event is
	 * raised. Event failures are logged, not thrown.
	 */
	private static void saveSubscriptionAndCreateEvent(Context p_context, SubscriptionItem p_subscription) throws InternalException
	{
		save(p_context, p_subscription);

		int l_count = -1;
		try
		{
			l_count = getNumberInSubscriptionGroup(p_context, p_subscription);
		}
		catch (Exception l_e)
		{
			Log.error("SubscriptionManager:590", "Unable to get subscription group count", l_e);
		}
		if (l_count == 1)
		{
			try
			{
				FileSystemEvent l_event = new SubscriptionAddedEvent(p_subscription.m_resource, p_subscription);
				((ContextImpl) p_context).addEvent(l_event, true);
			}
			catch (Exception l_e)
			{
				Log.error("SubscriptionManager:593", "Unable to add event", l_e);
			}
		}

		// Only directories are cached, so the cache is invalidated only for a Directory resource.
		if (p_subscription.m_resource != null)
		{
			if ((DirectoryEntry) p_subscription.m_resource instanceof Directory)
			{
				SubscriptionCache.getInstance().remove(((DirectoryEntry) p_subscription.m_resource).getID(), p_context);
			}
		}
		else
		{
			Log.error("SubscriptionManager:610", "Subscription has no resourse attached. " + p_subscription.toString());
		}
	}

	/**
	 * Converts the event, delivery and aggregation enums to their database strings. It then maps
	 * the principal ID to that store's internal number and inserts the row under the item's
	 * existing sequence number. An insert failure is logged with the item and rethrown.
	 */
	private static void save(Context p_context, SubscriptionItem p_subscription) throws InternalException
	{
		String l_eventType = EventType.dbFromEnum(p_subscription.m_eventType);
		String l_deliveryType = DeliveryType.dbFromEnum(p_subscription.m_deliveryType);
		String l_aggregationType = AggregationType.dbFromEnum(p_subscription.getAggregationType());
		DirectoryEntry l_entry = (DirectoryEntry) p_subscription.m_resource;
		String l_docStore = l_entry.getDocstoreName();

		JDBCConnection l_dbcon = getJDBCConnection(p_context, l_docStore);
		String l_principalID = p_subscription.getSubscriberPrincipalID();
		int l_internalPrincipalID = PrincipalIDCache.getInternalPrincipalIDNoPrincipal(l_docStore, l_principalID, l_dbcon);
		SubscriptionManagerSql l_sql = getSubscriptionManagerSql(l_dbcon);
		try
		{
			l_sql.addSubscription(l_dbcon, p_subscription.m_subscriptionID.getSequenceNumber(), p_subscription.m_subscriptionGroup, l_internalPrincipalID, l_entry.getID(), l_eventType,
			  l_deliveryType, l_aggregationType, p_subscription.m_expirationDate, p_subscription.m_moduleID);
		}
		catch (InternalException l_ie)
		{
			Log.error("SubscriptionManager:277", "Failed to add subscription: " + p_subscription);
			throw l_ie;
		}
	}

	/**
	 * Counts the rows sharing the item's group number in the document store of the item's resource
	 * only.
	 */
	private static int getNumberInSubscriptionGroup(Context p_context, SubscriptionItem p_subscription) throws InternalException
	{
		DirectoryEntry l_dentry = (DirectoryEntry) p_subscription.m_resource;
		String l_docStore = l_dentry.getDocstoreName();
		JDBCConnection l_dbcon = getJDBCConnection(p_context, l_docStore);
		SubscriptionManagerSql l_sql = getSubscriptionManagerSql(l_dbcon);
		int l_subscriptionGroup = p_subscription.m_subscriptionGroup;
		int l_number = l_sql.getNumberInSubscriptionGroup(l_dbcon, l_subscriptionGroup);
		return l_number;
	}

	/**
	 * Requires the Context to be a ContextImpl, because the connection comes from that class's
	 * per-docstore lookup. StorageServerException is wrapped in an InternalException.
	 */
	private static JDBCConnection getJDBCConnection(Context p_context, String p_docStore) throws InternalException
	{
		try
		{
			JDBCConnection l_dbcon = ((ContextImpl) p_context).getDBConnection(p_docStore);
			return l_dbcon;
		}
		catch (StorageServerException l_sse)
		{
			throw new InternalException("SubscriptionManager:436", l_sse);
		}
	}

	/**
	 * The SQL helper is resolved on the connection by this class's full name, the same string as
	 * m_className. The returned object is cast to SubscriptionManagerSql.
	 */
	private static SubscriptionManagerSql getSubscriptionManagerSql(JDBCConnection l_dbcon) throws InternalException
	{
		Object l_sql = l_dbcon.sqlClassLookup("com.bridelin.storageServer.notification.SubscriptionManager");
		return (SubscriptionManagerSql) l_sql;
	}

	/**
	 * Reads the web application module configured for the context and returns its ID. Any
	 * BridelinException is wrapped in an InternalException.
	 */
	private static int getModuleID(Context p_context) throws InternalException
	{
		try
		{
			return WebApplicationManager.getWebApplicationModuleFromContextConfig(p_context.getContextConfigData()).getId();
		}
		catch (BridelinException l_xye)
		{
			throw new InternalException("SubscriptionManager:687", l_xye);
		}
	}

	/**
	 * The class has only static members, so instances are never created.
	 */
	private SubscriptionManager()
	{
	}

	/**
	 * Holds the same fully qualified name that getSubscriptionManagerSql uses as its lookup key.
	 */
	public static final String m_className = "com.bridelin.storageServer.notification.SubscriptionManager";
}
