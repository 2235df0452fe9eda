/*
 * Gives subclasses typed read access to delete-event data stored under fixed keys in the
 * Properties of a Context. The constructor keeps the Properties object that the context returns,
 * and each internal getter reads one key and casts it to the type that key is expected to hold.
 * Most getters assume the key is present with the right type; the trash-can, deleted and
 * subscription checks accept a missing value.
 */
package com.bridelin.storageServer.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.Subscription;
import com.bridelin.storageServer.properties.api.Property;

import java.util.Properties;
import java.util.Vector;

/**
 * Describes an object that is part of an immediate delete event, backed by the
 * properties of the passed Context.
 */


public abstract class ImmediateDeleteEventInfo
{

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/events/ImmediateDeleteEventInfo.java#6 $");
    }

    /**
     * Keys under which values are looked up in the context properties; each getter below reads one
     * of them.
     */
    public static final String ID = "Bridelin.ID";
    public static final String DOCSTORE = "Bridelin.DOCSTORE";
    public static final String FILE_TYPE = "Bridelin.FILE_TYPE";
    public static final String CREATED_BY = "Bridelin.CREATED_BY";
    public static final String PROPERTIES = "Bridelin.PROPERTIES";
    public static final String IS_RECORD = "Bridelin.IS_RECORD";
    public static final String IS_RECORD_FOLDER = "Bridelin.IS_RECORD_FOLDER";
    public static final String IS_RECORD_CATEGORY = "Bridelin.IS_RECORD_CATEGORY";
    public static final String IS_SERIES = "Bridelin.IS_SERIES";
    public static final String HAS_TRASH_CAN = "Bridelin.HAS_TRASH_CAN";
    public static final String IS_DELETED = "Bridelin.IS_DELETED";
    public static final String READ_PRINCIPAL_IDS = "Bridelin.READ_PRINCIPAL_IDS";
    public static final String SUBSCRIPTIONS = "Bridelin.SUBSCRIPTIONS";

    /**
     * Whether delete notification information is wanted; one setting for the whole process.
     */
    private static boolean m_notification = false;

    private Properties m_props;

    public enum FILE_TYPES { FILE, DIRECTORY, NULL_RESOURCE }

    /**
     * Construct an ImmediateDeleteEventInfo using the passed Context.
     */
    protected ImmediateDeleteEventInfo(Context p_context)
	{
        // Every getter reads through this Properties object, so the values must be stored under
        // the keys above before they are read.
        m_props = p_context.getProperties();
    }


    protected int internalGetID()
    {
        // A missing ID gives null, and unboxing it throws a NullPointerException; a value of
        // another type throws a ClassCastException.
        return ((Integer)m_props.get(ID)).intValue();
    }


    protected String internalGetDocstoreName()
    {
        return (String)m_props.get(DOCSTORE);
    }


    protected boolean internalIsDirectory()
    {
        // Compares the FILE_TYPES constant with the stored value, so the stored value must be the
        // enum constant itself; a missing value, or a string such as its name, gives false.
        return FILE_TYPES.DIRECTORY.equals(m_props.get(FILE_TYPE));
    }


    protected boolean internalIsFile()
    {
        return FILE_TYPES.FILE.equals(m_props.get(FILE_TYPE));
    }


    protected String internalGetCreatedBy()
    {
        return (String)m_props.get(CREATED_BY);
    }


    protected Property[] internalGetProperties()
    {
        return (Property[])m_props.get(PROPERTIES);
    }


    protected boolean internalIsRecord() {
    	// Like the other record flags, this unboxes directly, so a missing key throws instead of
    	// reading as false.
    	return ((Boolean)m_props.get(IS_RECORD)).booleanValue();
    }


    protected boolean internalIsRecordFolder() {
    	return ((Boolean)m_props.get(IS_RECORD_FOLDER)).booleanValue();
    }


    protected boolean internalIsRecordCategory() {
    	return ((Boolean)m_props.get(IS_RECORD_CATEGORY)).booleanValue();
    }


    protected boolean internalIsSeries() {
    	return ((Boolean)m_props.get(IS_SERIES)).booleanValue();
    }

    
    /**
     * 
     * @return <code>false</code> if the trash can does not exist or 
     * <code>true</code> if it does exist
     */
	protected boolean internalHasTrashcan()
	{
		// may not always return a value
		Boolean l_hasTrashcan = (Boolean) m_props.get(HAS_TRASH_CAN);
		if (l_hasTrashcan == null)
		{
			// Unlike the record flags, a missing value is read as no trash can.
			return false;
		}
		return l_hasTrashcan.booleanValue();
	}


    protected static void internalSetNotification(boolean p_on)
    {
        // The field is static, so setting it affects every instance in the process.
        m_notification = p_on;
    }


    /**
     * A missing flag is read as "not deleted".
     */
    protected boolean internalIsDeleted()
    {
        // Boolean.TRUE.equals also returns false for a stored value that is not a Boolean.
        return Boolean.TRUE.equals(m_props.get(IS_DELETED));
    }


    protected Vector internalGetReadPrincipalIDs()
    {
        return (Vector)m_props.get(READ_PRINCIPAL_IDS);
    }


    protected boolean internalHasSubscriptions()
    {
        Subscription[] l_subscriptions = internalGetSubscriptions();
        // A missing array and an empty array both count as having no subscriptions.
        return l_subscriptions != null && l_subscriptions.length > 0;
    }


    protected Subscription[] internalGetSubscriptions()
    {
        return (Subscription[])m_props.get(SUBSCRIPTIONS);
    }

}
