package com.bridelin.installer.databases;

import com.bridelin.common.api.NoValueException;
import com.bridelin.storageServer.api.installer.CanNotConnectException;
import com.bridelin.storageServer.api.installer.JDBCDriverNotFoundException;

import java.sql.Connection;

/**
 * Objects implementing this interface can create a connection to the database as the owner of the schema.
 */
public interface HasDatabaseOwner
{
    /**
     * Creates a connection to the database as the schema owner.
     * @throws NoValueException If a required value cannot be constructed
     * @throws CanNotConnectException If a connection cannot be made to the database
     * @throws JDBCDriverNotFoundException If the driver cannot be loaded
     */
    public Connection createOwnerConnection() throws NoValueException, CanNotConnectException, JDBCDriverNotFoundException;
}
