/*
 * Builds a file upload element listing the files attached to an object through a file
 * relationship. Each file's web address is built one of two ways by storage type: local files from
 * the entity's file manager web root, others from the content system's WebDAV path. The element
 * then takes the field's form metadata. It also takes the principal from the first extension at
 * the named extension point that reports one, falling back to a public principal.
 */
package blackboard.servlet.form.convert;

import blackboard.data.Identifiable;
import blackboard.data.content.AbstractContentFile;
import blackboard.data.content.EntityContentFile;
import blackboard.persist.Id;
import blackboard.persist.metadata.FilePrincipal;
import blackboard.persist.metadata.FileRelationship;
import blackboard.persist.metadata.RelationshipAttributeDefinition;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.filesystem.FileManager;
import blackboard.platform.filesystem.FileSystemService;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.forms.FilePicker;
import blackboard.servlet.form.BaseFieldConverter;
import blackboard.servlet.form.FormElement;
import blackboard.servlet.form.element.FileUploadElement;

import java.util.Collection;
import java.util.List;

/**
 * Convert FilePicker objects to FileUpload objects
 *
 */

public class FilePickerConverter extends BaseFieldConverter
{

    /* (non-Javadoc)
     * @see blackboard.servlet.form.FieldConverter#convert(java.lang.Object, java.lang.Object, java.lang.String)
     */
    public FormElement convert(Object field, Object obj, String namespace) throws Exception
    {

        FilePicker theField = (FilePicker) field;
        FileUploadElement element = new FileUploadElement();

        RelationshipAttributeDefinition attDef = (RelationshipAttributeDefinition) theField.getAttribute();
        FileRelationship rel = (FileRelationship) attDef.getRelationship();
        // obj must be Identifiable, or this cast throws ClassCastException.
        List<EntityContentFile> theList = rel.getRelatedObjects((Identifiable) obj);
        for (EntityContentFile relObj : theList)
        {
        	String webUrl = null;
        	// Only LOCAL storage uses the file manager; every other storage type takes the content
        	// system path.
        	if(relObj.getStorageType() == AbstractContentFile.StorageType.LOCAL)
        	{
        		webUrl = getLocalWebUrl(relObj, attDef);
        	}
        	else
        	{
        		webUrl = getCSWebUrl(relObj);
        	}       
            element.addItem(webUrl, relObj.getLinkName(), relObj.getId(), relObj.getStorageType()); 

        }

        // Set delete metadata
        element.setIsWritable(theField.getIsWritable());

        // Set add metadata
        element.setAttributeLabel(attDef.getLabel());

        // Set form metadata
        element.setName(getName(theField, namespace));
        element.setLabel(theField.getLabel());
        element.setIsRequired(theField.getIsRequired());
        element.setHelpText(theField.getHelp());
        element.setOverrideLocalBehavior(false);
        element.setShowTypeColumn(true);

        // Extensions are asked in registry order, and the loop stops at the first non-null
        // principal.
        Collection<FilePrincipal> pList = ExtensionRegistryFactory.getInstance().getExtensions("blackboard.bridelin.groupManager");
		for(FilePrincipal prcpl : pList)
		{
			String sPrincipal = prcpl.findPrincipal(obj);
			if(sPrincipal != null)
			{
				// The principal found is set on the element.
				element.setPrincipal(sPrincipal);
				break;
			}
		}


        // A null principal, or one equal to exactly Bb:, falls back to the public principal.
        if (element.getPrincipal() == null || element.getPrincipal().equals("Bb:"))
        {
            element.setPrincipal("ALL_PRINCIPALS@PUBLIC");
        }

        return element;

    }

    /**
     * Builds the address as the file manager's web root for the owning entity, then the file's
     * external id, a slash and the file name, i.e. root + id + "/" + name. The entity id comes
     * from the file's extra attributes under entityId. The file manager is chosen by the
     * definition's entity data type.
     */
    private String getLocalWebUrl(AbstractContentFile relObj, RelationshipAttributeDefinition attDef) throws Exception
    {
    	Id entityId = relObj.getBbAttributes().getSafeId("entityId");        			 
		FileSystemService fService = FileSystemServiceFactory.getInstance();
		FileManager fMgr = fService.getFileManager(attDef.getEntityDataType());
		
		StringBuilder webUrl = new StringBuilder();
		webUrl.append(fMgr.getWebRootDirectory(entityId));
		webUrl.append(relObj.getId().toExternalString());
		webUrl.append("/");
		webUrl.append(relObj.getName());
		
		return webUrl.toString();
    }
    
    /**
     * Content system files are addressed by their relative WebDAV path, looked up by file name
     * alone.
     */
    private String getCSWebUrl(AbstractContentFile relObj)
    {
    	return ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().getRelativeWebDAVURI(relObj.getName());
    }
}
