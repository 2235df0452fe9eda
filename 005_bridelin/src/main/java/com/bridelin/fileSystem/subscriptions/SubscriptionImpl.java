/*
 * Represents one subscription as a group of SubscriptionItems that share a subscription group
 * number, with one item per event type. Each scalar getter reads its value from the first item.
 * The static finders fetch item arrays from SubscriptionManager, and convert splits them into runs
 * of adjacent items that have the same group. convertOne then hands each run to the first
 * registered SubscriptionInfo that accepts it, and stores the items on the new instance. New
 * subscriptions are built by init, which creates one item per event type under a freshly allocated
 * group number.
 */
package com.bridelin.fileSystem.subscriptions;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.Subscription;
import com.bridelin.storageServer.notification.SubscriptionItem;
import com.bridelin.storageServer.notification.SubscriptionManager;
import com.bridelin.util.InternalUsersUtil;
import com.bridelin.util.XSSLog;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Vector;

/**
 * Base class for subscriptions made up of a group of SubscriptionItems<br>
 *
 */

public abstract class SubscriptionImpl implements Subscription
{

    //
    // implementation of Subscription interface
    //

    public Timestamp getExpirationDate()
    {
	// Reading from the first item is enough because createSubscriptions gives every item in a
	// group the same principal, resource, aggregation type and expiration date. Like every getter
	// here, this throws IllegalStateException while no items are stored.
	return getAnySubscription().getExpirationDate();
    }

    public int getID()
    {
        // A subscription's ID is the group number its items share, so equals and hashCode compare
        // groups rather than object identity.
        return getAnySubscription().getSubscriptionGroup();
    }

    public int getNotificationType()
    {
        return getAnySubscription().getAggregationType();
    }

    public FileSystemEntry getResource()
    {
	return getAnySubscription().getResource();
    }

    public String getSubscriberPrincipalID()
    {
        return getAnySubscription().getSubscriberPrincipalID();
    }

    public int getModuleID()
    {
        return getAnySubscription().getModuleID();
    }

    public static Subscription[] getSubscriptions(Context p_context,
                  String p_subscriberPrincipalID) throws BridelinException
    {

        // The principal ID is resolved to a user through the cached lookup, and only that user
        // object is passed to the manager.
        UserBase l_subscriber = InternalUsersUtil.findUserCached(p_subscriberPrincipalID);

        SubscriptionItem[] l_subscriptionItems = null;
	try
	{
	  l_subscriptionItems = SubscriptionManager.findSubscriptions(p_context, l_subscriber);
	}
	catch(InternalException l_ie)
	{
	  // InternalException is rewrapped as StorageServerException together with the context, so
	  // callers only see BridelinException subtypes.
	  throw new StorageServerException("SubscriptionImpl:87", l_ie, p_context);
        }
	// If the manager returns null, convert yields an empty array rather than null.
	return convert(l_subscriptionItems);
    }

    public static Subscription[] getSubscriptions(Context p_context,
                             FileSystemEntry p_entry) throws BridelinException
    {
        SubscriptionItem[] l_subscriptionItems = null;
	try
	{
	    l_subscriptionItems = SubscriptionManager.findSubscriptions(p_context, p_entry);
	}
	catch(InternalException l_ie)
	{
	    throw new StorageServerException("SubscriptionImpl:101", l_ie, p_context);
        }
        return convert(l_subscriptionItems);
    }

    public void delete() throws BridelinException
    {
        // The resource must be a DirectoryEntry, otherwise the cast throws ClassCastException;
        // delete passes false as the expiration flag and removeExpired passes true.
        DirectoryEntry l_entry = (DirectoryEntry)getResource();
        l_entry.deleteSubscription(this, false);
    }

    public void removeExpired() throws BridelinException
    {
        DirectoryEntry l_entry = (DirectoryEntry)getResource();
        l_entry.deleteSubscription(this, true);
    }

    public void delete(Context p_context, boolean p_expiration) throws BridelinException
    {
        try
        {
            // Works on a fresh array of this subscription's items, so the stored array is not
            // traversed directly while items are deleted.
            SubscriptionItem[] l_subscriptionItems = convert(this);
            for(int i = 0; i < l_subscriptionItems.length; i++)
            {
                // Each item is deleted separately with the same expiration flag; the first
                // InternalException ends the loop and is rethrown wrapped.
                SubscriptionManager.deleteSubscription(p_context, l_subscriptionItems[i], p_expiration);
            }
        }
        catch(InternalException l_ie)
        {
            throw new StorageServerException("SubscriptionImpl:306", l_ie, p_context);
        }
    }

    public boolean equals(Object p_obj)
    {
        if(p_obj instanceof SubscriptionImpl)
        {
            try
            {
        	// getID throws IllegalStateException for an instance with no items; that exception is
        	// caught here, so equals then returns false.
        	return this.getID() == ((SubscriptionImpl)p_obj).getID();
            }
            catch(Exception l_e)
            {
                CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_e);
                return false;
            }
        }
        else return false;
    }

    public int hashCode()
    {
        // Uses the group number, so objects that are equal under equals also get equal hashes.
        return this.getID();
    }

    public SubscriptionItem[] getSubscriptionItems()
    {
	// Returns the stored array itself, not a copy.
	return m_subscriptionItems;
    }

    protected SubscriptionImpl()
    {
    }

    protected final void init(
		      String p_subscriberPrincipalID,
		      FileSystemEntry p_resource,
		      int p_aggregationType,
		      Timestamp p_expirationDate,
                      int p_eventTypes[],
                      Context p_context)
	throws InternalException
    {
	    // Items are created before any are stored, so a failing item creation leaves this instance
	    // with its empty default array.
	    SubscriptionItem l_subscriptions[] =
		createSubscriptions(p_eventTypes,
				    p_subscriberPrincipalID,
				    p_resource,
				    p_aggregationType,
				    p_expirationDate,
				    p_context);
	    init(l_subscriptions);
    }

    protected static Subscription[] getExpiredSubscriptions(
				    Context p_context,
				    String p_docStoreName)
    {
        // Expired items go through the same grouping as the other finders, so each expired
        // subscription comes back once, not once per item.
        SubscriptionItem l_expired[] = SubscriptionManager.findExpiredSubscriptions(p_context, p_docStoreName);
	return convert(l_expired);
    }

    //
    // the following are private to this class
    //

    private final void appendSubscriptionsTo(Vector p_dst)
    {
	p_dst.addAll(Arrays.asList(m_subscriptionItems));
    }

    private final SubscriptionItem getAnySubscription()
    {
	// The field starts as an empty array, so calling this before init, or after init with no event
	// types, fails here.
	if ( m_subscriptionItems.length < 1 )
	    throw new IllegalStateException("SubscriptionImpl:124");

	return m_subscriptionItems[0];
    }

    private final void init(SubscriptionItem p_subscriptionItems[])
    {
	m_subscriptionItems = p_subscriptionItems;
    }

    private static SubscriptionItem[] createSubscriptions(
				    int p_eventTypes[],
				    String p_subscriberPrincipalID,
				    FileSystemEntry p_resource,
				    int p_aggregationType,
				    Timestamp p_expirationDate,
				    Context p_context)
	throws InternalException
    {
	// One item per event type; with an empty event-type array, no item is created and the
	// aggregation type is never checked.
	SubscriptionItem l_subscription[] =
		    new SubscriptionItem[p_eventTypes.length];

	//
	// In an internal sense, every subscription must have a SubscriptionGroup ID.
	//
	int l_subscriptionGroup =
                        SubscriptionManager.newSubscriptionGroup();

	for ( int i = 0; i < p_eventTypes.length; ++i )
	{
	    // Aggregation type 1 creates per-resource items and 2 creates multi-resource items; any
	    // other value throws IllegalStateException on the first event type.
	    switch (p_aggregationType)
	    {
		case 1:
		    l_subscription[i] =
			SubscriptionManager.createPerResourceSubscriptionItem(
				    l_subscriptionGroup,
				    p_subscriberPrincipalID,
				    p_resource,
				    p_eventTypes[i],
				    0,
				    p_expirationDate,
				    p_context);
		    break;

		case 2:
		    l_subscription[i] =
			SubscriptionManager.createMultiResourceSubscriptionItem(
				    l_subscriptionGroup,
				    p_subscriberPrincipalID,
				    p_resource,
				    p_eventTypes[i],
				    0,
				    p_expirationDate,
				    p_context);
		    break;

		default:
		    throw new IllegalStateException("SubscriptionImpl:84");
	    }
	}

	return l_subscription;
    }

    private static Subscription[] convert(
				SubscriptionItem[] p_subscriptionItems)
    {
        Vector          l_dst               = new Vector();
        Subscription    l_subscription      = null;
        SubscriptionItem[] l_subscriptionGroup = null;

        int i=0;
        if(p_subscriptionItems != null)
        {
            // For group numbers [7, 7, 9]: the run at index 0 has two items, so i becomes 2; the
            // run at 2 has one item, so i becomes 3 and two Subscriptions result. Non-adjacent
            // items of one group, such as [7, 9, 7], would produce three.
            while(i<p_subscriptionItems.length)
            {
                l_subscriptionGroup = subsetSubscriptionGroup(p_subscriptionItems, i);
                l_subscription = convertOne(l_subscriptionGroup);
                l_dst.add(l_subscription);
                // subsetSubscriptionGroup always returns at least the item at i when i is in
                // range, so i advances on every pass and the loop ends.
                i += l_subscriptionGroup.length;
            }
        }
        return (Subscription[])l_dst.toArray(new Subscription[0]);
    }

    private static Subscription convertOne(SubscriptionItem[] p_subscriptionItems)
    {
        SubscriptionImpl    l_subscription      = null;

        // The registry is filled on first use, before it is scanned.
        initSubclasses();

        //
        // map the Subscription to the appropriate subclass of Subscription.
        //
	for ( int sc = 0; sc < m_subclasses.length; ++sc )
	{
	    FileSystemEntry l_entry =
                p_subscriptionItems[0].getResource();
            // Null registry slots are logged and skipped instead of failing the conversion.
            if(m_subclasses[sc] == null)
                XSSLog.log(0, "SubscriptionImpl:251", "m_subclasses["+sc+"] is null");
	    else if ( m_subclasses[sc].isSubscription(p_subscriptionItems) )
	    {
		l_subscription = m_subclasses[sc].newSubscription(l_entry);
		break;
	    }
	}

	// A group that no registered type accepts is treated as an illegal state.
	if ( l_subscription == null )
	    throw new IllegalStateException("SubscriptionImpl:115");

	// The subclass instance is created empty from the resource, and its items are attached only
	// here.
	l_subscription.init(p_subscriptionItems);

        return l_subscription;
    }

    
    private static SubscriptionItem[] convert(Subscription p_subscription)
    {
        Vector src = new Vector();
        // Any Subscription that is not a SubscriptionImpl makes this cast throw
        // ClassCastException.
        SubscriptionImpl l_impl = (SubscriptionImpl) p_subscription;
        l_impl.appendSubscriptionsTo(src);

	return ((SubscriptionItem[]) src.toArray(new SubscriptionItem[0]));
    }

    // expects all SubscriptionItems that share the same
    // SubscriptionGroup to be next to each other in
    // p_subscription
    private static SubscriptionItem[] subsetSubscriptionGroup(
                    SubscriptionItem[] p_subscription,
                    int p_index)
    {
        Vector l_dst = new Vector();
        // An index at or past the end gives an empty array; otherwise collection stops at the
        // first item whose group differs from the one at p_index.
        if(p_index < p_subscription.length)
        {
            int l_subscriptionGroup = p_subscription[p_index].getSubscriptionGroup();
            for(int i=p_index;i<p_subscription.length;i++)
            {
                if(l_subscriptionGroup == p_subscription[i].getSubscriptionGroup())
                    l_dst.add(p_subscription[i]);
                else
                    break;
            }
        }
        return ((SubscriptionItem[]) l_dst.toArray(new SubscriptionItem[0]));
    }

    private synchronized static void initSubclasses()
    {
        // The method is synchronized, so concurrent first calls build the registry only once.
        if ( m_subclasses == null )
	{
            m_subclasses = new SubscriptionInfo[] {
                ResourceChangedSubscriptionImpl.getSubscriptionInfo(),
                ResourceCommentChangedSubscriptionImpl.getSubscriptionInfo(),
		ResourceReadSubscriptionImpl.getSubscriptionInfo() };
	}
    }

    //
    // member data
    //

    private SubscriptionItem[] m_subscriptionItems = new SubscriptionItem[0];

    /**
     * Holds the SubscriptionInfo registry in match order; it stays null until the first
     * convertOne.
     */
    static private SubscriptionInfo[] m_subclasses = null;

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/subscriptions/SubscriptionImpl.java#30 $");
    }

} // end of SubscriptionImpl
