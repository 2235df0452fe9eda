package com.bridelin.storageServer.api;

/**
 * An entry for a resource that does not yet exist: a name locked before its content was
 * written. Most content operations on it are rejected.
 */
public interface FileSystemNullResource extends FileSystemEntry
{
}
