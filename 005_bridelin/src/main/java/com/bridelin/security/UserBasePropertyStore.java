/*
 * Adapts a user or group property owner to the InternalPropertyOwner interface by pairing it with
 * a PropertyStore built around this adapter. Every property read, add and delete first passes this
 * adapter to the caller's ContextImpl through addUserBasePropertyStore, then delegates to the
 * PropertyStore with the same arguments. Callers must therefore pass a ContextImpl. The owner's
 * storage identity is looked up through PrincipalIDCache on the BRIDELIN_POOL pool. Versioning is
 * fixed at a single version 1, properties are always readable, dead properties are always allowed,
 * and the change, add and remove event hooks have empty bodies, so they never veto.
 */
package com.bridelin.security;

import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.properties.ClobDeadProperty;
import com.bridelin.common.properties.InternalPropertyOwner;
import com.bridelin.common.properties.PropertyCache;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyStore;
import com.bridelin.common.properties.UnsupportedPropertyException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.RevisionNotFoundException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.VetoEventException;
import com.bridelin.storageServer.properties.api.BigDecimalArrayProperty;
import com.bridelin.storageServer.properties.api.BigDecimalProperty;
import com.bridelin.storageServer.properties.api.BooleanArrayProperty;
import com.bridelin.storageServer.properties.api.BooleanProperty;
import com.bridelin.storageServer.properties.api.DuplicatePropertyException;
import com.bridelin.storageServer.properties.api.InvalidPropertyValueException;
import com.bridelin.storageServer.properties.api.LongArrayProperty;
import com.bridelin.storageServer.properties.api.LongProperty;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyException;
import com.bridelin.storageServer.properties.api.PropertyOwner;
import com.bridelin.storageServer.properties.api.PropertyValueFormatException;
import com.bridelin.storageServer.properties.api.PropertyWriteException;
import com.bridelin.storageServer.properties.api.ShortStringArrayProperty;
import com.bridelin.storageServer.properties.api.ShortStringProperty;
import com.bridelin.storageServer.properties.api.StringArrayProperty;
import com.bridelin.storageServer.properties.api.StringProperty;
import com.bridelin.storageServer.properties.api.TimestampArrayProperty;
import com.bridelin.storageServer.properties.api.TimestampProperty;
import com.bridelin.util.InternalUsersUtil;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * implements InternalPropertyOwner for objects that can be PropertyOwners and
 * SecPrincipals (User and Group)
 * 
 */

public class UserBasePropertyStore
    implements InternalPropertyOwner
{

    /**
     * Runs once when the class is loaded, recording this class with ClassVersionCache.
     */
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/security/UserBasePropertyStore.java#14 $");
    }


    /**
     * p_owner is stored as given. getPropertyOwnerID later casts it to UserBase, so an owner of
     * another type fails there with ClassCastException, not here.
     */
    public UserBasePropertyStore(PropertyOwner p_owner)
    {
        m_propOwner = p_owner;
        // The store is built from this adapter rather than the raw owner, so it sees the
        // InternalPropertyOwner view defined in this class; clearCaches repeats this same
        // construction.
        m_propStore = new PropertyStore(this);
    }


    ///////////////////// InternalPropertyOwner interface //////////////////////////////////////////////////////////////

    /**
     * return the PropertyOwner
     * 
     * @return PropertyOwner
     */
    public PropertyOwner getPropertyOwner()
    {
        // Returns the owner passed to the constructor; no method here replaces it, so it stays the
        // same for the life of this adapter.
        return m_propOwner;
    }


    /**
     * @return the property owner type of user base objects
     */
    @Override
    public int getPropertyOwnerType()
    {
        // A fixed code of 1 for every instance, whether the owner is a user or a group; it depends
        // on neither the owner nor any context.
        return 1;
    }


    /**
     * @param p_context
     *            the Context of the datastore in which this item is to be
     *            stored
     * @return the internal principal ID of the owner, used as a key to track
     *         changes to the owner in the ContextImpl object
     * @see ContextImpl
     */
    @Override
    public int getPropertyOwnerID(Context p_context) throws StorageServerException
    {
        try
        {
            // The pool name matches the one returned by getConnectionPoolNameForPropertyStorage.
            // The ID is requested from PrincipalIDCache on each call, with the owner cast to
            // UserBase and the caller's context passed along.
            return PrincipalIDCache.getInternalPrincipalID("BRIDELIN_POOL",
                                                           (UserBase)m_propOwner, p_context);
        }
        catch (InternalException l_ie)
        {
            // Only InternalException is converted, into a StorageServerException carrying the
            // cause and the context; any other exception from the lookup propagates unchanged.
            throw new StorageServerException("UserBasePropertyStore:60", l_ie, p_context);
        }
    }


    /**
     * @return the connection pool that can be used to store properties for this
     *         PropertyOwner
     */
    @Override
    public String getConnectionPoolNameForPropertyStorage()
    {
        // The same constant pool name is passed to PrincipalIDCache in getPropertyOwnerID, so ID
        // lookup and property storage name one pool.
        return "BRIDELIN_POOL";
    }


    /**
     * locks the owner.
     * 
     * @param p_context
     *            the Context
     */
    @Override
    public void lockOwner(Context p_context) throws StorageServerException
    {
        // The internal principal ID is resolved first, so a failed lookup surfaces as the
        // StorageServerException from getPropertyOwnerID before lockUser is ever called.
        InternalUsersUtil.lockUser(getPropertyOwnerID(p_context), true, p_context);
    }


    /**
     * @see com.bridelin.common.properties.InternalPropertyOwner
     */
    @Override
    public void canWritePropertiesToPropertyOwner() throws PropertyException, StorageServerException
    {

    }


    /**
     * this user interface is always readable
     * 
     * @return true always
     */
    @Override
    public boolean arePropertiesReadableOnPropertyOwner() throws StorageServerException
    {
        // No check is made at this level; the answer is the same for every owner and every caller,
        // and the StorageServerException in the signature is never thrown here.
        return true;
    }


    /**
     * @see PropertyDefinitionImpl
     */
    @Override
    public void throwPropChangeEvent(PropertyDefinitionImpl p_prop, String p_newValue) throws VetoEventException
    {
    }


    /**
     * @see PropertyDefinitionImpl
     */
    @Override
    public void throwPropRemovedEvent(PropertyDefinitionImpl p_prop) throws VetoEventException
    {
    }


    /**
     * @param p_prop
     *            the property that is added to the user base
     * @see PropertyDefinitionImpl
     */
    @Override
    public void throwPropAddedEvent(PropertyDefinitionImpl p_prop, String p_value) throws VetoEventException
    {
    }


    /**
     * @see com.bridelin.common.properties.InternalPropertyOwner
     * @return true
     */
    @Override
    public boolean mayHaveDeadProperties() throws StorageServerException
    {
        // Constant, so changeMayHaveDeadProperties below has nothing to record and ignores its
        // argument.
        return true;
    }


    /**
     * does nothing for UserBase properties
     */
    @Override
    public void changeMayHaveDeadProperties(boolean p_value) throws StorageServerException
    {
    }


    /**
     * @see com.bridelin.common.properties.InternalPropertyOwner
     * @return a default value of 1
     */
    @Override
    public int getCurrentVersionForProperties() throws StorageServerException
    {
        // Properties of a user or group have exactly one version here. This pairs with
        // setCurrentVersionForProperties, which accepts 1 and nothing else.
        return 1;
    }


    /**
     * @see com.bridelin.common.properties.InternalPropertyOwner
     */
    @Override
    public void setCurrentVersionForProperties(int p_version, Context p_context) throws StorageServerException,
                                                                                RevisionNotFoundException
    {
        // Setting version 1 does nothing. Any other value, for example 2 or 0, throws
        // RevisionNotFoundException carrying the given context; no state changes in either case.
        if (p_version != 1)
        {
            throw new RevisionNotFoundException("UserBasePropertyStore:111", p_context);
        }
    }


    /**
     * @see com.bridelin.common.properties.InternalPropertyOwner
     */
    @Override
    public Property[] getProperties(boolean p_checkPermissions, Context p_context) throws StorageServerException
    {
        ((ContextImpl)p_context).addUserBasePropertyStore(this);
        // The cast requires p_context to be a ContextImpl, or a ClassCastException is thrown
        // before any property is read. Registration comes before delegation, so the context holds
        // this adapter even if the read then throws.
        return m_propStore.getProperties(p_checkPermissions, p_context);
    }


    /**
     * @see com.bridelin.common.properties.InternalPropertyOwner
     */
    @Override
    public Property getProperty(PropertyDefinition p_propDef, boolean p_checkPermissions, Context p_context)
        throws StorageServerException
    {
        ((ContextImpl)p_context).addUserBasePropertyStore(this);
        // Same order as getProperties: the context registration runs first, then the PropertyStore
        // resolves the single definition with the same permission flag and context.
        return m_propStore.getProperty(p_propDef, p_checkPermissions, p_context);
    }


    /**
     * @see com.bridelin.common.properties.InternalPropertyOwner
     */
    @Override
    public Property addProperty(PropertyDefinition p_propDef, String p_value, boolean p_checkPermissions,
                                Context p_context) throws PropertyException, StorageServerException,
                                                  UnsupportedPropertyException, DuplicatePropertyException,
                                                  PropertyWriteException, PropertyValueFormatException,
                                                  InvalidPropertyValueException
    {
        ((ContextImpl)p_context).addUserBasePropertyStore(this);
        // The generic add takes the value as a String. Each typed add below follows this same
        // register-then-delegate order and differs only in the value type handed to the
        // PropertyStore.
        return m_propStore.addProperty(p_propDef, p_value, p_checkPermissions, p_context);
    }


    /**
     * @see com.bridelin.common.properties.InternalPropertyOwner
     */
    @Override
    public StringProperty addStringProperty(PropertyDefinition p_propDef, String p_value, boolean p_checkPermissions,
                                            Context p_context) throws PropertyException, StorageServerException,
                                                              UnsupportedPropertyException, DuplicatePropertyException,
                                                              PropertyWriteException, PropertyValueFormatException,
                                                              InvalidPropertyValueException
    {
        ((ContextImpl)p_context).addUserBasePropertyStore(this);
        // String value. The context registration above has already run, even if the store then
        // rejects the value or reports a duplicate property.
        return m_propStore.addStringProperty(p_propDef, p_value, p_checkPermissions, p_context);
    }


    /**
     * @see com.bridelin.common.properties.InternalPropertyOwner
     */
    @Override
    public StringArrayProperty addStringArrayProperty(PropertyDefinition p_propDef, String[] p_value,
                                                      boolean p_checkPermissions, Context p_context)
        throws PropertyException, StorageServerException, UnsupportedPropertyException, DuplicatePropertyException,
                PropertyWriteException, PropertyValueFormatException, InvalidPropertyValueException
    {
        ((ContextImpl)p_context).addUserBasePropertyStore(this);
        // The String array is handed to the store unchanged; this method does no checking of its
        // length or elements.
        return m_propStore.addStringArrayProperty(p_propDef, p_value, p_checkPermissions, p_context);
    }


    /**
     * @see com.bridelin.common.properties.InternalPropertyOwner
     */
    @Override
    public LongProperty addLongProperty(PropertyDefinition p_propDef, Long p_value, boolean p_checkPermissions,
                                        Context p_context) throws PropertyException, StorageServerException,
                                                          UnsupportedPropertyException, DuplicatePropertyException,
                                                          PropertyWriteException, PropertyValueFormatException,
                                                          InvalidPropertyValueException
    {
        ((ContextImpl)p_context).addUserBasePropertyStore(this);
        // The boxed Long is passed through unchanged; this method does not check it for null.
        return m_propStore.addLongProperty(p_propDef, p_value, p_checkPermissions, p_context);
    }


    /**
     * @see com.bridelin.common.properties.InternalPropertyOwner
     */
    @Override
    public LongArrayProperty addLongArrayProperty(PropertyDefinition p_propDef, Long[] p_value,
                                                  boolean p_checkPermissions, Context p_context)
        throws PropertyException, StorageServerException, UnsupportedPropertyException, DuplicatePropertyException,
                PropertyWriteException, PropertyValueFormatException, InvalidPropertyValueException
    {
        ((ContextImpl)p_context).addUserBasePropertyStore(this);
        // The Long array goes to the store as given, after the same context registration as every
        // other add.
        return m_propStore.addLongArrayProperty(p_propDef, p_value, p_checkPermissions, p_context);
    }


    /**
     * @see com.bridelin.common.properties.InternalPropertyOwner
     */
    @Override
    public BigDecimalProperty addBigDecimalProperty(PropertyDefinition p_propDef, BigDecimal p_value,
                                                    boolean p_checkPermissions, Context p_context)
        throws PropertyException, StorageServerException, UnsupportedPropertyException, DuplicatePropertyException,
                PropertyWriteException, PropertyValueFormatException, InvalidPropertyValueException
    {
        ((ContextImpl)p_context).addUserBasePropertyStore(this);
        // The BigDecimal value is forwarded unchanged; scale and precision are not touched here.
        return m_propStore.addBigDecimalProperty(p_propDef, p_value, p_checkPermissions, p_context);
    }


    /**
     * @see com.bridelin.common.properties.InternalPropertyOwner
     */
    @Override
    public BigDecimalArrayProperty addBigDecimalArrayProperty(PropertyDefinition p_propDef, BigDecimal[] p_value,
                                                              boolean p_checkPermissions, Context p_context)
        throws PropertyException, StorageServerException, UnsupportedPropertyException, DuplicatePropertyException,
                PropertyWriteException, PropertyValueFormatException, InvalidPropertyValueException
    {
        ((ContextImpl)p_context).addUserBasePropertyStore(this);
        // The BigDecimal array is forwarded without any per-element checks at this level.
        return m_propStore.addBigDecimalArrayProperty(p_propDef, p_value, p_checkPermissions, p_context);
    }


    /**
     * @see com.bridelin.common.properties.InternalPropertyOwner
     */
    @Override
    public BooleanProperty addBooleanProperty(PropertyDefinition p_propDef, Boolean p_value,
                                              boolean p_checkPermissions, Context p_context)
        throws PropertyException, StorageServerException, UnsupportedPropertyException, DuplicatePropertyException,
                PropertyWriteException, PropertyValueFormatException, InvalidPropertyValueException
    {
        ((ContextImpl)p_context).addUserBasePropertyStore(this);
        // The boxed Boolean is passed through unchanged; a null value is not checked here.
        return m_propStore.addBooleanProperty(p_propDef, p_value, p_checkPermissions, p_context);
    }


    /**
     * @see com.bridelin.common.properties.InternalPropertyOwner
     */
    @Override
    public BooleanArrayProperty addBooleanArrayProperty(PropertyDefinition p_propDef, Boolean[] p_value,
                                                        boolean p_checkPermissions, Context p_context)
        throws PropertyException, StorageServerException, UnsupportedPropertyException, DuplicatePropertyException,
                PropertyWriteException, PropertyValueFormatException, InvalidPropertyValueException
    {
        ((ContextImpl)p_context).addUserBasePropertyStore(this);
        // The Boolean array goes to the store as given, after registering this adapter with the
        // context.
        return m_propStore.addBooleanArrayProperty(p_propDef, p_value, p_checkPermissions, p_context);
    }


    /**
     * @see com.bridelin.common.properties.InternalPropertyOwner
     */
    @Override
    public TimestampProperty addTimestampProperty(PropertyDefinition p_propDef, Timestamp p_value,
                                                  boolean p_checkPermissions, Context p_context)
        throws PropertyException, StorageServerException, UnsupportedPropertyException, DuplicatePropertyException,
                PropertyWriteException, PropertyValueFormatException, InvalidPropertyValueException
    {
        ((ContextImpl)p_context).addUserBasePropertyStore(this);
        // The Timestamp is forwarded unchanged; no time zone or precision handling happens in this
        // class.
        return m_propStore.addTimestampProperty(p_propDef, p_value, p_checkPermissions, p_context);
    }


    /**
     * @see com.bridelin.common.properties.InternalPropertyOwner
     */
    @Override
    public TimestampArrayProperty addTimestampArrayProperty(PropertyDefinition p_propDef, Timestamp[] p_value,
                                                            boolean p_checkPermissions, Context p_context)
        throws PropertyException, StorageServerException, UnsupportedPropertyException, DuplicatePropertyException,
                PropertyWriteException, PropertyValueFormatException, InvalidPropertyValueException
    {
        ((ContextImpl)p_context).addUserBasePropertyStore(this);
        // The Timestamp array is forwarded as given; any per-element validation is left to the
        // PropertyStore call.
        return m_propStore.addTimestampArrayProperty(p_propDef, p_value, p_checkPermissions, p_context);
    }


    /**
     * @see com.bridelin.common.properties.InternalPropertyOwner
     */
    @Override
    public ShortStringProperty addShortStringProperty(PropertyDefinition p_propDef, String p_value,
                                                      boolean p_checkPermissions, Context p_context)
        throws PropertyException, StorageServerException, UnsupportedPropertyException, DuplicatePropertyException,
                PropertyWriteException, PropertyValueFormatException, InvalidPropertyValueException

    {
        ((ContextImpl)p_context).addUserBasePropertyStore(this);
        // Takes a String like addStringProperty, but routes it to the store's short-string add;
        // nothing here checks the length.
        return m_propStore.addShortStringProperty(p_propDef, p_value, p_checkPermissions, p_context);
    }


    /**
     * @see com.bridelin.common.properties.InternalPropertyOwner
     */
    @Override
    public ShortStringArrayProperty addShortStringArrayProperty(PropertyDefinition p_propDef, String[] p_value,
                                                                boolean p_checkPermissions, Context p_context)
        throws PropertyException, StorageServerException, UnsupportedPropertyException, DuplicatePropertyException,
                PropertyWriteException, PropertyValueFormatException, InvalidPropertyValueException

    {
        ((ContextImpl)p_context).addUserBasePropertyStore(this);
        // The short-string array counterpart; it forwards the array exactly as received, after the
        // context registration.
        return m_propStore.addShortStringArrayProperty(p_propDef, p_value, p_checkPermissions, p_context);
    }


    /**
     * @see com.bridelin.common.properties.InternalPropertyOwner
     */
    @Override
    public ClobDeadProperty addClobProperty(PropertyDefinition p_propDef, String p_value, boolean p_checkPermissions,
                                            Context p_context) throws PropertyException, StorageServerException,
                                                              UnsupportedPropertyException, DuplicatePropertyException,
                                                              PropertyWriteException, PropertyValueFormatException,
                                                              InvalidPropertyValueException
    {
        ((ContextImpl)p_context).addUserBasePropertyStore(this);
        // The String value is stored through the store's CLOB add, which returns a
        // ClobDeadProperty rather than a typed live property.
        return m_propStore.addClobProperty(p_propDef, p_value, p_checkPermissions, p_context);
    }


    /**
     * @see com.bridelin.common.properties.InternalPropertyOwner
     */
    @Override
    public void deleteProperty(Property p_prop, boolean p_checkPermissions, Context p_context)
        throws PropertyException, PropertyWriteException, StorageServerException
    {
        ((ContextImpl)p_context).addUserBasePropertyStore(this);
        // Deletion also registers this adapter with the context first; the PropertyException and
        // PropertyWriteException in the signature come from the delegated call, not from this
        // method.
        m_propStore.deleteProperty(p_prop, p_checkPermissions, p_context);
    }


    /**
     * @see com.bridelin.common.properties.InternalPropertyOwner
     */
    public PropertyCache getVersionedProperties(Context p_context) throws StorageServerException
    {
        ((ContextImpl)p_context).addUserBasePropertyStore(this);
        // Even though this owner has only version 1, the versioned cache still comes from the
        // store, after the same context registration as reads and writes.
        return m_propStore.getVersionedProperties(p_context);
    }


    /**
     * drops all cached properties by replacing the property store with a new
     * one
     * 
     * @see com.bridelin.common.properties.InternalPropertyOwner
     */
    public void clearCaches()
    {
        // Replaces the store with a new one built around this adapter, so anything the old store
        // held is dropped and the next read or add starts fresh. Unlike the other methods, this
        // one takes no context and registers nothing.
        m_propStore = new PropertyStore(this);
    }


    /** the owner whose properties are managed here
     */
    private PropertyOwner m_propOwner;

    /** the property store that manages the owner's properties
     */
    private PropertyStore m_propStore;

}
