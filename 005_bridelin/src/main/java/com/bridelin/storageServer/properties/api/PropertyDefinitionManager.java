/*
 * Exposes static entry points for finding, searching, creating and deleting property definitions,
 * each forwarding its arguments to DeadPropertyDefinition, IndexedDeadPropertyDefinition or
 * PropertyDefinitionImpl. No fields are kept, so every call works only on its arguments and the
 * given Context. Lookup first resolves the namespace string and answers null when it is unknown,
 * and it is the only method that translates InternalException into StorageServerException.
 * Creation comes in two groups: general definitions with a caller-chosen datatype, and indexed
 * ones whose datatype code each method fixes; each shorter overload matches its longer twin called
 * with the full-text flag false.
 */
package com.bridelin.storageServer.properties.api;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.DeadPropertyDefinition;
import com.bridelin.common.properties.IndexedDeadPropertyDefinition;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;

/**
 * Holds only static methods; all real work happens in the delegate classes, so behaviour on
 * duplicate, invalid or null input is whatever they enforce.
 */
public class PropertyDefinitionManager
{
    /**
     * Records the class's identifier string in ClassVersionCache when the class is first
     * initialized.
     */
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/properties/api/PropertyDefinitionManager.java#1 $");
    }   
        
    /**
     * Looks up one definition by namespace string and property name under the caller's Context.
     * For example, an unknown namespace string returns null at once without consulting
     * DeadPropertyDefinition, while a known one is paired with the name into a PropertyID and the
     * dead-definition lookup's result is returned as is.
     */
    public static PropertyDefinition findPropertyDefinition(String p_namespace,
                                                               String p_propertyName,
                                                               Context p_context)
                                                               throws BridelinException
    {
        try 
        {
            // The namespace string is resolved to a Namespace object first because PropertyID is
            // built from that object rather than from the raw string.
            Namespace l_namespace = Namespace.find(p_namespace);
            // A null from Namespace.find means no such namespace, so the method reports not found
            // with null instead of throwing; callers must handle a null result.
            if( l_namespace == null )
                return null;     
            // The property name is passed unchanged; any case handling or validation of it is left
            // to PropertyID and the lookup that follows.
            PropertyID l_propID = new PropertyID(l_namespace, p_propertyName);
            // The result of findDeadDefinition is returned unchanged, and any BridelinException it
            // throws leaves the method without being wrapped.
            return DeadPropertyDefinition.findDeadDefinition(l_propID, p_context);            
        }catch(InternalException l_ie)
        {
            // An InternalException from any of the three calls above is rewrapped as
            // StorageServerException with a fixed message string, the original exception and the
            // same Context; no other exception type is translated here.
            throw new StorageServerException("PropertyDefinitionManager:45", l_ie, p_context);
        }      
    }

    /**
     * Searches definitions by name and namespace criteria, optionally restricted by the readable
     * and writeable checks. The name criterion comes first here and is passed in that same
     * position, so callers must not swap the two strings; how criteria match, and what empty or
     * null criteria mean, is decided by searchForDeadPropertyDefinitions.
     */
    public static PropertyDefinition[] searchForPropertyDefinitions(String p_nameCriteria,
                                                                    String p_namespaceCriteria,
                                                                    boolean p_checkReadable,
                                                                    boolean p_checkWriteable,
                                                                    Context p_context)
                                                                    throws BridelinException
    {
        // Unlike findPropertyDefinition, no InternalException translation happens here; whatever
        // the delegate throws or returns goes straight back to the caller.
        return DeadPropertyDefinition.searchForDeadPropertyDefinitions(p_nameCriteria, p_namespaceCriteria, p_checkReadable,
                                                                       p_checkWriteable, p_context);
    }
      

    /**
     * Creates a non-indexed definition with a caller-supplied datatype code, which is not checked
     * here. The delegate takes two more flags than this method exposes, and both are fixed to
     * false, so this is the same as calling the overload below with p_isFullTextIndexed false.
     */
    public static PropertyDefinition createPropertyDefinition( String p_namespace,
                                                               String p_propertyName,
                                                               int p_datatype,                                                           
                                                               boolean p_isVersioned,
                                                               boolean p_isReadable,
                                                               boolean p_isWriteable,
                                                               boolean p_isCaseSensitive,
                                                               boolean p_isProtected,
                                                               String p_description,
                                                               Context p_context )
                                                               throws BridelinException
    {
        // Argument order must match the delegate: after p_isProtected come the full-text flag and
        // one further flag, both false here, then description and Context.
        return DeadPropertyDefinition.createPropertyDefinition(p_namespace, p_propertyName,p_datatype,
                                                  p_isVersioned,p_isReadable, p_isWriteable,
                                                  p_isCaseSensitive,p_isProtected, false,false,p_description,p_context);    
    }
    
    /**
     * Same as the overload above but lets the caller set the full-text flag; the flag after it is
     * still fixed to false, and no method in this class exposes that flag.
     */
    public static PropertyDefinition createPropertyDefinition( String p_namespace,
                                                              String p_propertyName,
                                                              int p_datatype,                                                           
                                                              boolean p_isVersioned,
                                                              boolean p_isReadable,
                                                              boolean p_isWriteable,
                                                              boolean p_isCaseSensitive,
                                                              boolean p_isProtected,
                                                              boolean p_isFullTextIndexed,
                                                              String p_description,
                                                              Context p_context )
                                                              throws BridelinException
    {
        // Example: calling this with p_isFullTextIndexed true sends true in the ninth position and
        // false in the tenth, whereas the shorter overload sends false in both.
        return DeadPropertyDefinition.createPropertyDefinition(p_namespace, p_propertyName,p_datatype,
                                                  p_isVersioned, p_isReadable, p_isWriteable,
                                                  p_isCaseSensitive,p_isProtected, p_isFullTextIndexed,
                                                  false,p_description,p_context);    
    }

    // datatype 9: short string
    public static PropertyDefinition createIndexedShortStringPropertyDefinition( String p_namespace,
                                                                                 String p_propertyName,                                                          
                                                                                 boolean p_isReadable,
                                                                                 boolean p_isWriteable,
                                                                                 boolean p_isCaseSensitive,
                                                                                 boolean p_isProtected,
                                                                                 String p_description,
                                                                                 Context p_context )
                                                                                 throws BridelinException
    {
        // Indexed creation takes no versioned flag at all, unlike the general create methods, and
        // fixes datatype code 9; the full-text flag is forced to false, the case-sensitivity flag
        // is the caller's, and the remaining arguments pass straight through.
        return IndexedDeadPropertyDefinition.createIndexedPropertyDefinition( p_namespace,
                                                                              p_propertyName,
                                                                              9,
                                                                              p_isReadable,
                                                                              p_isWriteable,
                                                                              p_isCaseSensitive,
                                                                              p_isProtected,
                                                                              false,
                                                                              p_description,
                                                                              p_context );
    }
    
    
    /**
     * Overload of the short-string creator that exposes the full-text flag; with
     * p_isFullTextIndexed false it is identical to the one above.
     */
    public static PropertyDefinition createIndexedShortStringPropertyDefinition( String p_namespace,
                                                                                 String p_propertyName,                                                          
                                                                                 boolean p_isReadable,
                                                                                 boolean p_isWriteable,
                                                                                 boolean p_isCaseSensitive,
                                                                                 boolean p_isProtected,
                                                                                 boolean p_isFullTextIndexed,
                                                                                 String p_description,
                                                                                 Context p_context )
                                                                                 throws BridelinException
    {
        
        // Same datatype code 9 as the shorter overload; this short-string pair is the only indexed
        // family where the caller chooses case sensitivity.
        return IndexedDeadPropertyDefinition.createIndexedPropertyDefinition( p_namespace,
                p_propertyName,
                9,
                p_isReadable,
                p_isWriteable,
                p_isCaseSensitive,
                p_isProtected,
                p_isFullTextIndexed,
                p_description,
                p_context );
    }

    // datatype 3: long
    public static PropertyDefinition createIndexedLongPropertyDefinition( String p_namespace,
                                                                          String p_propertyName,                                                          
                                                                          boolean p_isReadable,
                                                                          boolean p_isWriteable,
                                                                          boolean p_isProtected,
                                                                          String p_description,
                                                                          Context p_context )
                                                                          throws BridelinException
    {
        // Datatype code 3, with the sixth argument, the case-sensitivity slot that the
        // short-string methods fill from the caller, fixed to false because this family offers no
        // such parameter; full-text is also false.
        return IndexedDeadPropertyDefinition.createIndexedPropertyDefinition( p_namespace,
                                                                       p_propertyName,
                                                                       3,
                                                                       p_isReadable,
                                                                       p_isWriteable,
                                                                       false,
                                                                       p_isProtected,
                                                                       false,
                                                                       p_description,
                                                                       p_context );
    }

    /**
     * Adds the full-text flag to the long creator; everything else, including the forced false
     * case-sensitivity, matches the shorter overload.
     */
    public static PropertyDefinition createIndexedLongPropertyDefinition( String p_namespace,
                                                                          String p_propertyName,                                                          
                                                                          boolean p_isReadable,
                                                                          boolean p_isWriteable,
                                                                          boolean p_isProtected,
                                                                          boolean p_isFullTextIndexed,
                                                                          String p_description,
                                                                          Context p_context )
                                                                          throws BridelinException
    {
        // Passing p_isFullTextIndexed false here yields exactly the call the shorter overload
        // makes.
        return IndexedDeadPropertyDefinition.createIndexedPropertyDefinition( p_namespace,
                                                                       p_propertyName,
                                                                       3,
                                                                       p_isReadable,
                                                                       p_isWriteable,
                                                                       false,
                                                                       p_isProtected,
                                                                       p_isFullTextIndexed,
                                                                       p_description,
                                                                       p_context );
    }

    // datatype 11: big decimal
    public static PropertyDefinition createIndexedBigDecimalPropertyDefinition( String p_namespace,
                                                                                String p_propertyName,
                                                                                boolean p_isReadable,
                                                                                boolean p_isWriteable,
                                                                                boolean p_isProtected,
                                                                                String p_description,
                                                                                Context p_context )
                                                                                throws BridelinException
    {
        // Datatype code 11 with case sensitivity and full-text both fixed to false; readable,
        // writeable and protected flags, description and Context are passed unchanged.
        return IndexedDeadPropertyDefinition.createIndexedPropertyDefinition( p_namespace,
                                                                              p_propertyName,
                                                                              11,
                                                                              p_isReadable,
                                                                              p_isWriteable,
                                                                              false,
                                                                              p_isProtected,
                                                                              false,
                                                                              p_description,
                                                                              p_context );
    }
    
    
             
    /**
     * Full-text-aware variant of the big-decimal creator; its only difference from the shorter one
     * is that the eighth delegate argument comes from the caller.
     */
    public static PropertyDefinition createIndexedBigDecimalPropertyDefinition( String p_namespace,
            String p_propertyName,
            boolean p_isReadable,
            boolean p_isWriteable,
            boolean p_isProtected,
            boolean p_isFullTextIndexed,
            String p_description,
            Context p_context )
            throws BridelinException
    {
        // Keeps the same code 11 as the shorter overload, so both create the same kind of
        // definition.
        return IndexedDeadPropertyDefinition.createIndexedPropertyDefinition( p_namespace,
                p_propertyName,
                11,
                p_isReadable,
                p_isWriteable,
                false,
                p_isProtected,
                p_isFullTextIndexed,
                p_description,
                p_context );
    }

    // datatype 5: timestamp
    public static PropertyDefinition createIndexedTimestampPropertyDefinition( String p_namespace,
                                                                               String p_propertyName,                                                              
                                                                               boolean p_isReadable,
                                                                               boolean p_isWriteable,
                                                                               boolean p_isProtected,
                                                                               String p_description,
                                                                               Context p_context )
                                                                               throws BridelinException
    {
        // Datatype code 5, again with case sensitivity and full-text forced to false; no value
        // range or format for timestamps is checked at this level.
        return IndexedDeadPropertyDefinition.createIndexedPropertyDefinition( p_namespace,
                                                                               p_propertyName,
                                                                               5,
                                                                               p_isReadable,
                                                                               p_isWriteable,
                                                                               false,
                                                                               p_isProtected,
                                                                               false,
                                                                               p_description,
                                                                               p_context );
    }
    
    
    /**
     * Timestamp creator with a caller-chosen full-text flag; passing false reproduces the shorter
     * overload exactly.
     */
    public static PropertyDefinition createIndexedTimestampPropertyDefinition( String p_namespace,
                                                                               String p_propertyName,                                                              
                                                                               boolean p_isReadable,
                                                                               boolean p_isWriteable,
                                                                               boolean p_isProtected,
                                                                               boolean p_isFullTextIndexed,
                                                                               String p_description,
                                                                               Context p_context )
                                                                               throws BridelinException
    {
        return IndexedDeadPropertyDefinition.createIndexedPropertyDefinition( p_namespace,
                p_propertyName,
                5,
                p_isReadable,
                p_isWriteable,
                false,
                p_isProtected,
                p_isFullTextIndexed,

                p_description,
                p_context );
    }

    /**
     * Deletes a definition by casting it to PropertyDefinitionImpl and calling its delete with the
     * given Context. The argument must be that implementation: any other PropertyDefinition class
     * raises ClassCastException, and null raises NullPointerException, before the delegate runs.
     */
    public static void deletePropertyDefinition( PropertyDefinition p_propertyDefinition,
                                                 Context p_context )
                                                 throws BridelinException
    {
        ((PropertyDefinitionImpl)p_propertyDefinition).delete(p_context);
    }
}
