package com.bridelin.common.properties;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.RevisionNotFoundException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.VetoEventException;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyException;
import com.bridelin.storageServer.properties.api.PropertyOwner;

/**
 * This interface defines the parts of the PropertyOwner interface which should only be called by Bridelin packages.
 */
public interface InternalPropertyOwner extends PropertyOwner {

    /**
     * Owner type codes returned by getPropertyOwnerType(). IndexedDeadProperty passes the type
     * together with getPropertyOwnerID() to every load, create, update and delete, so stored rows
     * are keyed by type, ID and version. The codes must stay distinct, or a user and a directory
     * entry with the same ID would share property rows.
     */
    int PROPERTY_OWNER_DIR_ENTRY = 0;
    /**
     * The second owner type code. It must differ from PROPERTY_OWNER_DIR_ENTRY for the reason
     * above.
     */
    int PROPERTY_OWNER_USER_BASE = 1;

    /**
     * All property data living in the pool like this will be schama qualified by this name so that connecting to any
     * docstore can look up the data. This name should also be suitable for a connection pool name.
     */
    String GLOBAL_SCHEMA = "BRIDELIN_POOL";

    /**
     * Returns one of the constants identifying a particular type of property owner.
     */
    int getPropertyOwnerType();

    /**
     * For use by package code to get PropertyOwner-specific identifying information (for queries about properties on
     * this object). IPO's getPropertyOwnerType should be used in conjuction with this to uniquely identify an object
     * (for example, the same int could apply to a propOwnType of DIR_ENTRY, for a file, and USER_BASE for a user.
     */
    int getPropertyOwnerID(Context p_context) throws StorageServerException;

    /**
     * Returns the connection pool name in which the object's properties should be stored. Used load and store DB data.
     */
    String getConnectionPoolNameForPropertyStorage();

    /**
     * Lock owner to prevent changes from others. Only should be used when the owner is being modified and we need to
     * protect from other changes that must be applied atomically with the first.
     */
    void lockOwner(Context p_context) throws StorageServerException;

    /**
     * Determines whether properties can be written to this PropertyOwner, either to add or remove properties, and
     * throws appropriate exceptions if they cannot be written to.
     */
    void canWritePropertiesToPropertyOwner() throws PropertyException, StorageServerException;

    /**
     * Determines whether properties can be read to this PropertyOwner and throws appropriate exceptions if they cannot
     * be read.
     */
    boolean arePropertiesReadableOnPropertyOwner() throws StorageServerException;

    /*********************************************************************************************
     * Event-throwing Methods
     *********************************************************************************************/

    /**
     * Throws a VetoEventException if user does not have event listener(s).
     */
    public void throwPropChangeEvent(PropertyDefinitionImpl p_propDef, String p_oldValue) throws VetoEventException;

    /**
     * Throws a VetoEventException if user does not have event listener(s).
     */
    public void throwPropRemovedEvent(PropertyDefinitionImpl p_propDef) throws VetoEventException;

    /**
     * Throws a VetoEventException if user does not have event listener(s).
     */
    public void throwPropAddedEvent(PropertyDefinitionImpl p_propDef, String p_value) throws VetoEventException;

    /**
     * This is used in tree walk and deleting files to know whether to cache live / dead properties so dead properties
     * will be deleted when foreign key constraints remove other properties.
     */
    public boolean mayHaveDeadProperties() throws StorageServerException;

    /**
     * This needs to happen when a dead property is added to a file/folder for the first time, so we know objects have
     * their dead properties loaded (if necessary) when an object loads. May expose async issues with deleting if this
     * property changes to false after it is originally set, as there may already be cached items not being deleted with
     * dead properties.
     * 
     * @param p_mayHaveDeadProperties
     * @throws StorageServerException
     */
    public void changeMayHaveDeadProperties(boolean p_mayHaveDeadProperties) throws StorageServerException;

    /**
     * Gets the transaction number for this object the last time properties were moved to this object. Specifically,
     * properties are applied forward when the transaction number is moved forward (from one user editing them to
     * another, or from an old revision to edit mode), and applied backwards when a transaction number is moved backwards
     * (from an edited file to an older revision of it, or from a deleted or moved directory to a new one.)
     */
    public int getCurrentVersionForProperties() throws StorageServerException;

    /**
     * Moves properties forward or backwards to a new transaction number, so that poropertes can be updated when moving
     * from a user to a different user and/or old/current revision of the object.
     */
    void setCurrentVersionForProperties(int p_newTransNumber, Context p_context) throws StorageServerException,
            RevisionNotFoundException;

    /**
     * Adds a generic property (so its class type is known) Currently the returned value is not yet needed, but it seems
     * a good idea to return something in case we need to add code later that needs the returned type. Needed for now to
     * clarify VFS's addProperty method.
     */
    public ClobDeadProperty addClobProperty(PropertyDefinition p_propDef, String p_propValue,
            boolean p_throwSpecializedExceptions, Context p_context) throws BridelinException;

}
