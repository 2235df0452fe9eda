package com.bridelin.storageServer.api;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.storageServer.api.classification.properties.DocumentClassProperty;

/**
 * Raised when a document class was changed.
 */
public interface DocumentClassChangedEvent extends FileSystemEvent
{
    /**
     * The virtual server has one value. Name, description and properties come as before/after
     * pairs.
     */
    VirtualServer getDocumentClassVirtualServer();
    DocumentClassProperty[] getDocumentClassPropertiesBefore();
    DocumentClassProperty[] getDocumentClassPropertiesAfter();
    String getDocumentClassNameBefore();
    String getDocumentClassNameAfter();
    String getDocumentClassDescriptionBefore();
    String getDocumentClassDescriptionAfter();
}
