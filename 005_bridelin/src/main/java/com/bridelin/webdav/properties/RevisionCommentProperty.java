/*
 * Maps the DAV "comment" property of a file resource onto that resource's version comment. Reads
 * go through getVersionComment and writes through setVersionComment, and all instances share the
 * single COMMENT definition.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.InvalidPropertyValueException;
import com.bridelin.storageServer.properties.api.PropertyException;
import com.bridelin.storageServer.properties.api.PropertyValueFormatException;
import com.bridelin.storageServer.properties.api.PropertyWriteException;
import com.bridelin.webdav.FileResource;

import java.util.Set;

public class RevisionCommentProperty extends WebdavPropertyImpl
{

    public RevisionCommentProperty(FileResource p_revision)
    {
        super(COMMENT, p_revision);
    }

    /**
     * A null comment is reported as an empty string, so clients cannot tell an unset comment from
     * an empty one.
     */
    public String getValue()
    {      
        String l_value = ((FileResource)m_resource).getVersionComment();
        return l_value == null ? "" : l_value;
    }

    /**
     * Stores the value unchanged. The language and namespace arguments are ignored, and any
     * exception from setVersionComment propagates to the caller.
     */
    protected void internalSetPropertyValue(String p_value, String p_xmlLang, Set<Namespace> p_valueNamespaces)
    throws InvalidPropertyValueException, PropertyException, StorageServerException,
           PropertyValueFormatException, PropertyWriteException
    {
        ((FileResource)m_resource).setVersionComment(p_value);
    }

    private static class CommentDefinition extends PropertyDefinitionImpl
    {
        public CommentDefinition()
        {
            super(new PropertyID(Namespace.findDavNamespace(), "comment"),
                        1,
                        true,
                        true,
                        false);
        }
    }

    /**
     * Built once when the class loads and passed to the superclass by every instance.
     */
    public static final PropertyDefinitionImpl COMMENT = new CommentDefinition();

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/RevisionCommentProperty.java#20 $");
    }
}
