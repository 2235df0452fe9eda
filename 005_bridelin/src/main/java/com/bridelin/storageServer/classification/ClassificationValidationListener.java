package com.bridelin.storageServer.classification;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.File;
import com.bridelin.fileSystem.events.EventSubQueue;
import com.bridelin.fileSystem.events.FileSystemEntryClassificationChangedEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryCreatedEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryPropertyAddedEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryPropertyChangedEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryPropertyRemovedEventImpl;
import com.bridelin.fileSystem.events.PolicyVetoEventException;
import com.bridelin.fileSystem.events.StorageServerEventListener;
import com.bridelin.fileSystem.trash.TrashUtil;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEntryPropertyEvent;
import com.bridelin.storageServer.api.FileSystemEvent;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.NoSuchParentDirectoryException;
import com.bridelin.storageServer.api.VetoEventException;
import com.bridelin.storageServer.api.classification.ClassificationPolicyVetoEventException;
import com.bridelin.storageServer.api.classification.DocumentClass;
import com.bridelin.storageServer.migration.MigrationUtil;
import com.bridelin.storageServer.properties.api.PropertyInfos;
import com.bridelin.webdav.properties.AccessLoggingProperty;
import com.bridelin.webdav.properties.VersioningProperty;

import java.util.Arrays;

/**
 * Listens for file and folder writes, and validates the Classification Properties accordingly.
 */
public class ClassificationValidationListener implements StorageServerEventListener
  {

   
    /**
     * Return the classes that this class can process events for.
     * These classes can be either event Impls or interfaces.
     */
     public Class[] listensFor()
    {
        return m_listensFor;
    }


    /**
     * Process the specified event in the specified context.
     * Throw PolicyVetoEventException to veto the event.
     * @param p_event An instance of a FileSystemEntryEventImpl that this listener legally listens for.
     * @param p_context The context the event occurred in and will also be processed in.
     */
    public void processEvent(Context p_context, FileSystemEvent p_event)
                 throws Exception, com.bridelin.storageServer.api.VetoEventException
       {
        // The cast assumes every event type in m_listensFor extends FileSystemEntryEventImpl;
        // adding a type outside that hierarchy makes this throw ClassCastException.
        FileSystemEntryEventImpl l_event=(FileSystemEntryEventImpl)p_event;
        
        // lets check to see if this is a trashProperty being changed.............
        if (p_event instanceof com.bridelin.storageServer.api.FileSystemEntryPropertyEvent){
        	String l_propertNamespace=((com.bridelin.storageServer.api.FileSystemEntryPropertyEvent)l_event).getPropertyNamespace();
        	String l_propertName=((com.bridelin.storageServer.api.FileSystemEntryPropertyEvent)l_event).getPropertyName();
        	
        	// Trash property changes return before any lookup, so moving an entry to or from the
        	// trash is never vetoed for classification.
        	if (TrashUtil.isTrashPropertyDef(l_propertNamespace, l_propertName)){
        		return;
        	}
        	// skip versioning and access logging property changes
        	if (!canWeDoValidation(l_propertNamespace, l_propertName)){
        		return;
        	}
        	
       }
        
		// Files are looked up with the third argument true and a parent directory with false, so
		// the flag is set differently for the entry an event names than for its parent.
		FileSystemEntry l_entry=FileSystem.findEntry(l_event.getVirtualServer(), l_event.getFileSystemEntryName(), true, p_context);
		DocumentClass l_docClass=null;
		if (l_entry instanceof FileSystemFile){
			FileSystemFile l_file=(FileSystemFile)l_entry;
			// A file is checked against its parent first, which can give it the parent's default
			// class, so validateProperties then runs against that class.
			l_docClass=validateForParent(l_file, p_event, p_context);
		} else if (l_entry instanceof FileSystemDirectory){
			// A directory is checked only against its own class; the classes allowed on its parent
			// are not consulted here.
			l_docClass=((FileSystemDirectory)l_entry).getDocumentClass();
		}
		
		// An unclassified entry under an unclassified parent, or a directory with no class, passes
		// with no property check.
		if (l_docClass!=null){
			validateProperties(l_entry, l_docClass, p_event, p_context);
		}
      } 
 
    
    
	/**
	 * Returning null selects the default sub queue.
	 */
	public EventSubQueue getEventSubQueue() {
		// use the default one.
		return null;
	}

    
    /**
     * Validate the file's DocumentClass against the DocumentClasses allowed on its parent directory.
     * @param	p_file		The file to validate.
     * @param 	p_event		The Event
     * @param	p_context	The context
     * @return DocumentClass of the file, or the parent's default DocumentClass if the file had none and it was applied
     * @throws PolicyVetoEventException
     * @throws BridelinException
     */
    private DocumentClass validateForParent(FileSystemFile p_file, FileSystemEvent p_event, Context p_context) throws PolicyVetoEventException, BridelinException{
    	// is this a classified file i.e one with a doc class set.
    
    	DocumentClass l_docClass=p_file.getDocumentClass();
    	
        // look up the parent directory
        String l_parent=FileSystemUtil.getParentFullName(p_file.getName());
        FileSystemDirectory l_parentDir=(FileSystemDirectory)FileSystem.findEntry(p_file.getVirtualServer(), l_parent, false, p_context);
        // A missing parent stops the event with NoSuchParentDirectoryException rather than
        // treating the file as unclassified.
        if (l_parentDir==null) {
            throw new com.bridelin.storageServer.api.NoSuchParentDirectoryException(p_context);
        }

        DocumentClass[] l_parentDocClasses=l_parentDir.getAllowedDocumentClasses();
        // A null or empty allowed list means the parent is unclassified, and the file's own class,
        // even null, is returned unchanged.
        if (l_parentDocClasses!=null&&l_parentDocClasses.length>0) {
            if (l_docClass==null) {
                DocumentClass l_parentDefault=l_parentDir.getDefaultAllowedDocumentClass();
                if (l_parentDefault==null) {
                    throw new ClassificationPolicyVetoEventException("XM_ERROR_UPLOAD_TO_CLASSIFIED_DIR",p_event,403,"You can not upload to a Classified Directory without setting a DocumentClass unless the Directory has a Default DocumentClass set on it.",0, p_context);
                }else{
                	// the parent has a default doc class, so lets set that one for you.
                    ((File)p_file).internalSetDocumentClass(l_parentDefault,true, false);
                    // Returning the applied default lets the caller validate mandatory properties
                    // against the class just set.
                    l_docClass=l_parentDefault;
                }
            } else{
                // we have both a classified parent and a file with a doc class, so the file's doc class must be allowed on the parent
                if (!Arrays.asList(l_parentDocClasses).contains(l_docClass)) {
                    throw new ClassificationPolicyVetoEventException("XM_ERROR_UPLOAD_WITH_WRONG_DOC_CLASS",p_event,403,"You must specify a DocumentClass that is set on the Parent Directory.",0, p_context);
                }
            }
        }
        return l_docClass;
    }
    
    /**
     * validate the data from the event against the docClass to make sure that all is well.
     * @param	p_entry		the file or directory we are validating the properties for.
     * @param	p_docClass 	the Document Class we are validating against.
     * @param	p_event		The event from which we might get our data.
     * @param 	p_context	Current context
     * @throws PolicyVetoEventException
     * @throws BridelinException
     */
    private void validateProperties(FileSystemEntry p_entry, DocumentClass p_docClass, FileSystemEvent p_event, Context p_context) throws PolicyVetoEventException, BridelinException{

    	// OK, We do have a DocClass, so lets see if the classification is valid. Or if it isn't, apply the defaults and see if that is OK.
    	if (!p_docClass.isClassificationValid(p_entry, p_context)){
    		// Starts true because the class was just found invalid; it is recomputed only when
    		// defaults were actually applied.
    		boolean l_invalid=true; // this is just to save on processing, otherwise we recalculate it in the if for no reason.
    		
    		// we're not valid, so lets try applying default values to the mandatory properties
    		if ( ((DocumentClassImpl)p_docClass).applyDefaultValuesToMandatoryProperties(p_entry, p_context)){
    			// Validity is rechecked only if applyDefaultValuesToMandatoryProperties reports
    			// true; if it reports false, the first result stands.
    			l_invalid=!p_docClass.isClassificationValid(p_entry, p_context);
    		}
    		
    		// OK, we're now truly invalid, so lets throw some exceptions.
    		// Unless this is an import transaction.
       		if (l_invalid && !MigrationUtil.isImportTransaction(p_context) ){
       			throw new ClassificationPolicyVetoEventException("XM_ERROR_UPLOAD_WITHOUT_MANDATORY_PROPS",p_event,403,"You can not upload to a Classified Directory with Mandatory Properties set on the default DocumentClass that do not have default values.",0, p_context);
       		}
       	}
    }

    /**
     * Just check if this is a property that we care about.
     * @param	p_propertNamespace	the property namespace we are checking
     * @param	p_propertyName		The property name we are checking
     * @return	false for the versioning and access logging properties, true otherwise.
     */
    private boolean canWeDoValidation(String p_propertNamespace, String p_propertyName){
        // Namespace and name must both match one of the six pairs; a matching name in another
        // namespace is still validated.
        if ((VersioningProperty.VERSIONING.getPropertyNamespaceName().equals(p_propertNamespace)&&
        		VersioningProperty.VERSIONING.getPropertyName().equals(p_propertyName))||
        	(AccessLoggingProperty.ACCESS_LOGGING.getPropertyNamespaceName().equals(p_propertNamespace)&&
                AccessLoggingProperty.ACCESS_LOGGING.getPropertyName().equals(p_propertyName))||
            (PropertyInfos.DEFAULT_VERSIONING.getPropertyNamespaceName().equals(p_propertNamespace)&&
            PropertyInfos.DEFAULT_VERSIONING.getPropertyName().equals(p_propertyName))||
            (PropertyInfos.DEFAULT_ACCESS_LOGGING.getPropertyNamespaceName().equals(p_propertNamespace)&&
            PropertyInfos.DEFAULT_ACCESS_LOGGING.getPropertyName().equals(p_propertyName))||
                (PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getPropertyNamespaceName().equals(p_propertNamespace)&&
            PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getPropertyName().equals(p_propertyName))||
            (PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE.getPropertyNamespaceName().equals(p_propertNamespace)&&
            PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE.getPropertyName().equals(p_propertyName))){
        	return false;
        }
        return true;
    }
    
    /**
     * Classification changes, property add, change and remove, and entry creation all trigger
     * validation.
     */
    private static final Class[] m_listensFor = { 
    	 FileSystemEntryClassificationChangedEventImpl.class
    	 ,FileSystemEntryPropertyAddedEventImpl.class
        ,FileSystemEntryPropertyChangedEventImpl.class
        ,FileSystemEntryPropertyRemovedEventImpl.class
        ,FileSystemEntryCreatedEventImpl.class
    };
   
    
	static
      {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/classification/ClassificationValidationListener.java#28 $");
      }
}
