package com.bridelin.storageServer.classification.upgrade;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.ParameterData;
import com.bridelin.storageServer.admin.api.Parameter;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.classification.ClassificationManager;
import com.bridelin.storageServer.api.classification.DocumentClass;
import com.bridelin.storageServer.api.classification.RetentionSchedule;
import com.bridelin.storageServer.api.classification.properties.DocumentClassProperty;
import com.bridelin.storageServer.permissions.api.AccessControlTemplate;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;
import com.bridelin.storageServer.properties.api.PropertyDefinitionValidatorBase;
import com.bridelin.storageServer.security.api.roles.Ability;
import com.bridelin.storageServer.security.api.roles.Role;
import com.bridelin.storageServer.security.api.roles.RolesManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * <p>
 * This class translates the legacy RM XML configuration files into RM domain objects.
 * </p>
 */
public class XMLConfigTranslator
{
    private VirtualServer m_virtualServer;
    private Context m_context;
    private RMUpgradeLog m_log;

    public XMLConfigTranslator(VirtualServer p_virtualServer, Context p_context, RMUpgradeLog p_log)
    {
        m_virtualServer = p_virtualServer;
        m_context = p_context;
        m_log = p_log;
    }//end XMLConfigTranslator()

    /**
     * Translates the legacy XML RM configuration files into RM objects
     *
     * @throws Exception
     */
    public void translate() throws Exception
    {
        // The order matters. translateDocumentClasses resolves properties, ACL templates and
        // retention schedules through m_propHash, m_aclHash and m_retentionHash, so those three
        // maps must be filled first, or a class silently loses its properties, template or
        // schedule. translateParameters has to enable classification before any classification
        // object is created.
        translateParameters();
        translateProperties();
        translateAclTemplates();
        translateRetentionSchedules();
        translateDocumentClasses();
    }//end translate()
    
    /**
     * Renames DocumentClasses, RetentionSchedules and Properties that were created with
     * their object IDs as names to the names given in the configuration files, as long as
     * no object with the new name exists yet.
     * 
     * @throws Exception
     */
    public void fixNames() throws Exception
    {
        // fixNames reads only document_classes.xml, and it must run after translate has created
        // the objects under their id names; otherwise there is nothing to rename.
        m_log.newline();
        m_log.log("Fixing "+m_virtualServer.getName()+" names.",false);
        
        // Only the first Classes element is used; a file without one causes a
        // NullPointerException.
        Element l_root = getRootElementFromStream(getInputStreamFromFile(DOCCLASS_CONFIG));
        Node l_classesNode = l_root.getElementsByTagName("Classes").item(0);
        NodeList l_classNodes = l_classesNode.getChildNodes();
        Node l_classNode = null;
        NamedNodeMap l_attrs = null;
        String l_docClassName = null, l_docClassID = null;
        
        /*
         * loop through each DocumentClass node, get a handle on the classification object, 
         * set its name from XML, and then move on to the sub nodes from there
         */
        for (int i=0; i<l_classNodes.getLength(); i++)
        {
            l_classNode = l_classNodes.item(i);
            if(l_classNode.getNodeType()==Node.ELEMENT_NODE)
            {
                l_attrs = l_classNode.getAttributes();
                l_docClassID = l_attrs.getNamedItem("Id").getNodeValue();
                l_docClassName = l_attrs.getNamedItem("Name").getNodeValue();
                DocumentClass l_docClass = ClassificationManager.findDocumentClass(l_docClassID, m_virtualServer, m_context);
                if(l_docClass!=null)
                {
                    m_log.log(" renaming DocumentClass : "+l_docClassID+" to "+l_docClassName,false);
                    // A document class is renamed without first checking whether the new name is
                    // already taken, unlike schedules and properties.
                    l_docClass.setName(l_docClassName,m_context);
                }
    
                NodeList l_children = l_classNode.getChildNodes();
                Node l_child = null;
                
                for(int j=0; j<l_children.getLength(); j++)
                {
                    /*
                     * set the retention record schedule name if needed
                     */
                    l_child = l_children.item(j);
                    if(l_child.getNodeType()==Node.ELEMENT_NODE)
                    {
                        if(l_child.getNodeName().equals("Records"))
                        {
                            NodeList l_recordNodes = l_child.getChildNodes();
                            Node l_recordNode = null;
                            String l_retentionID = null;
                            String l_mediaType = null;
                            String l_retentionName = null;
                            RetentionSchedule l_schedule = null;
                            NamedNodeMap l_recordAttrs = null;
                
                            for(int k=0; k<l_recordNodes.getLength(); k++)
                            {
                                l_recordNode = l_recordNodes.item(k);
                                if(l_recordNode.getNodeType()==Node.ELEMENT_NODE)
                                {
                                    l_recordAttrs = l_recordNode.getAttributes();
                                    l_retentionID = l_recordNode.getFirstChild().getNodeValue();
                                    l_mediaType = l_recordAttrs.getNamedItem("MediaType").getNodeValue();
                
                                    l_schedule = ClassificationManager.findRetentionSchedule(l_retentionID, m_virtualServer, m_context);
                                    if(l_schedule!=null)
                                    {
                                        // The new schedule name is "<class name>:<media type>",
                                        // for example "Invoices:Paper". A schedule shared by
                                        // several classes is renamed only after the first class
                                        // that reaches it, because afterwards the lookup by id
                                        // fails.
                                        l_retentionName = l_docClassName+":"+l_mediaType;
                                        RetentionSchedule l_found = ClassificationManager.findRetentionSchedule(l_retentionName,m_virtualServer,m_context);
                                        if (l_found == null)
                                        {
                                            m_log.log(" renaming RetentionSchedule : "+l_retentionID+" to "+l_retentionName,false);
                                            l_schedule.setName(l_retentionName,m_context);
                                        }//end if
                                    }//end if
                                }//end if
                            }//end for(int k
                        }//end if(l_child.getNodeName
                        else if(l_child.getNodeName().equals("Properties"))
                        {
                            /*
                             * set the property name if needed
                             */
                            NodeList l_propNodes = l_child.getChildNodes();
                            Node l_propNode = null;
                
                            String l_propID = null;
                            String l_propName = null;
                            PropertyDefinition l_propDef = null;
                            NamedNodeMap l_propAttrs = null;
                            PropertyDefinition[] l_found = null;
                
                            for(int k=0; k<l_propNodes.getLength(); k++)
                            {
                                l_propNode = l_propNodes.item(k);
                                if(l_propNode.getNodeType()==Node.ELEMENT_NODE)
                                {
                                    l_propAttrs = l_propNode.getAttributes();
                                    l_propID = l_propAttrs.getNamedItem("Id").getNodeValue();
                                    l_propName = l_propAttrs.getNamedItem("Name").getNodeValue();
                
                                    // The lookup uses the old id name. If a property has already
                                    // been renamed, or was never created, this finds nothing and
                                    // the property is skipped, so running fixNames more than once
                                    // has no effect.
                                    l_found = ClassificationManager.searchDocumentClassPropertyDefinitions(l_propID, m_virtualServer, m_context);
                                    if(l_found!=null && l_found.length>0)
                                    {
                                        l_propDef = l_found[0];
                                        // The rename is skipped when a property with the target
                                        // name already exists, which avoids clashing names. In
                                        // that case the property keeps its id as its name.
                                        l_found = ClassificationManager.searchDocumentClassPropertyDefinitions(l_propName,m_virtualServer,m_context);

                                        if (l_found == null || l_found.length == 0)
                                        {
                                            m_log.log(" renaming Property : "+l_propID+" to "+l_propName,false);
                                            l_propDef.setPropertyName(l_propName,m_context);
                                        }//end if(l_found==null
                                    }//end if(l_found!=null
                                }//end if(l_propNode.getNodeType()==
                            }//end for(int k
                        }//end else if(l_child.getNodeName().equals("Properties"))
                    }//end if(l_child.getNodeType()==Node.ELEMENT_NODE)
                }//end for(int j
            }//end if(l_classNode.getNodeType()==
        }//end for(int i
    }//end fixNames()
    
    
    /**
     * Reads the RM properties xml configuration file and creates PropertyDefinitions. Once generated
     * this method will store the PropertyDefinitions in a map (keyed by its legacy object ID).
     */
    private void translateProperties() throws Exception
    {
        m_log.newline();
        m_log.log("Upgrading "+m_virtualServer.getName()+" Properties.",false);
        
        /*
         * We get the property namespace before the loop so we don't need to keep looking it up
         */
        String l_namespace = ClassificationManager.getDocumentClassPropertyNamespace(m_virtualServer);
        /*
         * Here we parse the Propery XML configuration file
         */
        Element l_root = getRootElementFromStream(getInputStreamFromFile(PROPERTIES_CONFIG));
        Node l_propsNode = l_root.getElementsByTagName("Properties").item(0);
        NodeList l_propNodes = l_propsNode.getChildNodes();
        Node l_propNode = null;
        NamedNodeMap l_attrs = null;
        String l_propID = null;
        String l_propName = null;
        String l_displayName = null;
        int l_propType = 0;
        PropertyDefinition l_propDef = null;
        
        for(int i=0; i<l_propNodes.getLength(); i++)
        {
            l_propNode = l_propNodes.item(i);
            if(l_propNode.getNodeType()==Node.ELEMENT_NODE)
            {
                l_attrs = l_propNode.getAttributes();
                l_propID = l_attrs.getNamedItem("Id").getNodeValue();

                // Property names must be unique, so the object ID is used as the name.
                l_propName = l_propID;
                l_displayName = l_attrs.getNamedItem("Name").getNodeValue();
                
                // Type must be an integer attribute; a missing or non-numeric value stops the
                // upgrade.
                l_propType = Integer.parseInt(l_attrs.getNamedItem("Type").getNodeValue());

                /*
                 * If a node with ID == this property already exists, we don't need to re-create it. Otherwise, create the PropertyDefinition.
                 * XXX: We don't do property upgrades (ie: if the property definition exists, we don't need to update it)
                 */
                PropertyDefinition[] l_foundDefs = ClassificationManager.searchDocumentClassPropertyDefinitions(l_propName, m_virtualServer, m_context);
                // Existing definitions are reused without changes: their type and value choices
                // are not updated from the XML.
                if(l_foundDefs!= null && l_foundDefs.length > 0)
                {
                    l_propDef = l_foundDefs[0];
                }
                else
                {
                    /*
                     * Legacy multichoice property (type 4) is mapped to type 5
                     * Legacy Date property (type 3) is mapped to type 1
                     * All other legacy properties are mapped to type 9
                     */
                    if(l_propType==4)
                    {
                        l_propDef = PropertyDefinitionManager.createPropertyDefinition(l_namespace,
                                                                                       l_propName,
                                                                                       5,
                                                                                       true,true,true,/*supports writes*/
                                                                                       true,/*available in the DocumentClass UI*/
                                                                                       false,false, /*centrally managable/list*/
                                                                                       null,m_context);
                    }
                    else if(l_propType==3)
                    {
                        l_propDef = PropertyDefinitionManager.createPropertyDefinition(l_namespace,
                                                                                       l_propName,
                                                                                       1,
                                                                                       true,true,true,/*supports writes*/
                                                                                       false,/*available in the DocumentClass UI*/
                                                                                       false,false, /*centrally managable/list*/
                                                                                       null,m_context);
                    }
                    else
                    {
                        l_propDef = PropertyDefinitionManager.createPropertyDefinition(l_namespace, l_propName,
                                                                                       9,
                                                                                       true,true,true,/*supports writes*/
                                                                                       false,/*available in the DocumentClass UI*/
                                                                                       false,false, /*centrally managable/list*/
                                                                                       null,m_context);

                        /*
                         * For any other type, we look for options in the property. If found, we add them to the
                         * property's value choice list
                         */
                        Node l_optionsNode = getNonTextOnlyChildNode(l_propNode);
                        // Only the first element child is checked, and only if it is named
                        // Options; options anywhere else are ignored. Multichoice and date
                        // properties never get value choices here.
                        if(l_optionsNode!=null && l_optionsNode.getNodeName().equals("Options"))
                        {
                            NodeList l_options = l_optionsNode.getChildNodes();
                            Node l_optionNode = null;
                            String l_option = null;
                            
                            PropertyDefinitionValidatorBase l_validator = (PropertyDefinitionValidatorBase)l_propDef.getPropertyDefinitionValidator2();
                            for(int j=0; j<l_options.getLength(); j++)
                            {
                                l_optionNode = l_options.item(j);
                                if(l_optionNode.getNodeType()==Node.ELEMENT_NODE)
                                {
                                    l_option = l_optionNode.getAttributes().getNamedItem("Value").getNodeValue();
                                    // Empty option values are skipped, so they do not become blank
                                    // choices.
                                    if(l_option!=null && !l_option.equals(""))
                                    {
                                        l_validator.addValueChoice(l_option, false, m_context);
                                    }//end if
                                }//end if
                            }//end for
                        }//end if(l_optionsNode!=null
                    }//end else
                }//end if
                
                m_log.log("  Upgraded Property "+l_displayName,false);
                // The map is keyed by the legacy Id, because document class Properties nodes refer
                // to properties by that Id.
                m_propHash.put(l_propID, l_propDef);
            }//end if(l_propNode.getNodeType()==Node.ELEMENT_NODE)
        }//end for(int i=0
    }//end translateProperties()

    /**
     * Reads the RM acl xml configuration file and creates AclTemplates. Once generated
     * this method will store the AclsTemplates in a map (keyed by its legacy object ID).
     */
    private void translateAclTemplates() throws Exception
    {
        m_log.newline();
        m_log.log("Upgrading "+m_virtualServer.getName()+" Acls.",false);
        
        Element l_root = getRootElementFromStream(getInputStreamFromFile(ACLTEMPLATE_CONFIG));
        Node l_aclsNode = l_root.getElementsByTagName("ACLS").item(0);
        NodeList l_aclNodes = l_aclsNode.getChildNodes();
        Node l_aclNode = null;
        NamedNodeMap l_attrs = null;
        
        String l_aclID = null;
        String l_aclName = null;
        String l_aclDesc = null;
        
        AccessControlTemplate l_aclTemplate = null;
        for(int i=0; i<l_aclNodes.getLength(); i++)
        {
            l_aclTemplate = null;
            l_aclNode = l_aclNodes.item(i);
            if(l_aclNode.getNodeType()==Node.ELEMENT_NODE)
            {
                l_attrs = l_aclNode.getAttributes();
                l_aclID = l_attrs.getNamedItem("Id").getNodeValue();
                l_aclName = l_attrs.getNamedItem("Name").getNodeValue();
                // Templates are found and created by their Name rather than by Id, so two ACL
                // nodes with the same Name share one template, and only the first node's entries
                // are applied to it.
                l_aclTemplate = ClassificationManager.findAccessControlTemplate(l_aclName, m_virtualServer, m_context);

                // An existing template is reused as it is: its description and entries are not
                // updated from the XML.
                if (l_aclTemplate == null)
                {
                    l_aclTemplate = ClassificationManager.createAccessControlTemplate(l_aclName, m_virtualServer, null, m_context);
                    NodeList l_aclChildren = l_aclNode.getChildNodes();
                    
                    l_aclDesc = null;
                    Node l_child = null;
                    for(int j=0; j<l_aclChildren.getLength(); j++)
                    {
                        l_child = l_aclChildren.item(j);
                        
                        // This child loop does not filter by node type. Text nodes never match the
                        // names checked here, so they fall through without effect.
                        if(l_child.getNodeName().equals("Description"))
                        {
                            Node l_descNode = l_child.getFirstChild();
                            if(l_descNode!=null)
                            {
                                l_aclDesc = l_descNode.getNodeValue();
                                l_aclTemplate.setDescription(l_aclDesc, m_context);
                            }
                        }
                        else if(l_child.getNodeName().equals("Security"))
                        {
                            NodeList l_securityNodes = l_child.getChildNodes();
                            Node l_securityNode = null;
                            NodeList l_principalNodes = null;
                            Node l_principalNode = null;
                            NamedNodeMap l_principalAttrs = null;
                            Node l_levelsNode = null;
                            NamedNodeMap l_permissions = null;
                            String l_principalID = null;
                            
                            for(int k=0; k<l_securityNodes.getLength(); k++)
                            {
                                l_securityNode = l_securityNodes.item(k);
                                if(l_securityNode.getNodeType()==Node.ELEMENT_NODE)
                                {
                                    /*
                                     * If this node is a Group or a User node, add an ACL entry for its children
                                     * users or groups. Otherwise, the node represents a special group like Public, or .. Owner
                                     */
                                    if(l_securityNode.getNodeName().equals("Groups") || l_securityNode.getNodeName().equals("Users"))
                                    {
                                        l_principalNodes = l_securityNode.getChildNodes();
                                        for(int n=0; n<l_principalNodes.getLength(); n++)
                                        {
                                            l_principalNode = l_principalNodes.item(n);
                                            if(l_principalNode.getNodeType()==Node.ELEMENT_NODE)
                                            {
                                                l_principalAttrs = l_principalNode.getAttributes();
                                                l_principalID = l_principalAttrs.getNamedItem("Name").getNodeValue();
                
                                                // Each user or group is expected to have an element
                                                // child that carries read, write, delete and
                                                // administer attributes. If it has none,
                                                // getNonTextOnlyChildNode returns null and this line
                                                // throws a NullPointerException.
                                                l_permissions = getNonTextOnlyChildNode(l_principalNode).getAttributes();
                                                addACLTemplateEntry(l_aclTemplate, l_principalID,l_permissions);
                                            }//end
                                        }//end for
                                    }//end if
                                    else
                                    {
                                       l_levelsNode = getNonTextOnlyChildNode(l_securityNode);
                                       l_permissions = l_levelsNode.getAttributes();
                                       if(l_securityNode.getNodeName().equals("Owner"))
                                       {
                                           l_principalID = "OWNER@PUBLIC";
                                       }
                                       else if(l_securityNode.getNodeName().equals("BridelinUsers"))
                                       {
                                           l_principalID = "AUTHENTICATED@PUBLIC";
                                       }
                                       else if(l_securityNode.getNodeName().equals("Public"))
                                       {
                                           l_principalID = "ALL_PRINCIPALS@PUBLIC";
                                       }
                                       else
                                       {
                                           // Any child of Security other than Groups, Users,
                                           // Owner, BridelinUsers or Public stops the whole upgrade.
                                           throw new StorageServerException("XMLConfigTranslator:175 Unknown acl tag "+l_securityNode.getNodeName(),m_context);
                                       }
                                       addACLTemplateEntry(l_aclTemplate, l_principalID,l_permissions);
                                    }//end else
                                }//end if(l_securityNode
                            }//end for
                        }//end if(l_child
                    }//end for(int j
                }//end if (l_aclTemplate == null)
                
                if(l_aclTemplate!=null) m_log.log("  Upgraded AclTemplate "+l_aclTemplate.getName(),false);
                // The map is keyed by the ACL Id because a document class's ACL node refers to
                // templates by that Id.
                m_aclHash.put(l_aclID, l_aclTemplate);
            }//end if(l_aclNode.getNodeType()==
        }//end for
    }//end translateAclTemplates()
    
    /**
     * Reads the RM retention xml configuration file and creates RetentionSchedules. Once generated
     * this method will store the RetentionSchedules in a map (keyed by its legacy object ID). 
     * 
     * Retention schedule names must be unique, so the legacy object ID is used to name
     * RetentionSchedules.
     */
    private void translateRetentionSchedules() throws Exception
    {
        m_log.newline();
        m_log.log("Upgrading "+m_virtualServer.getName()+" RetentionSchedules.",false);
        
        Element l_root = getRootElementFromStream(getInputStreamFromFile(RETENTION_CONFIG));
        Node l_recordsNode = l_root.getElementsByTagName("Records").item(0);
        NodeList l_recordNodes = l_recordsNode.getChildNodes();
        Node l_recordNode = null;
        NamedNodeMap l_attrs = null;
        String l_retentionID = null;
        String l_retentionName = null;
        String l_retentionDesc = null;
        String l_retentionOwner = null;
        int l_years = 0;
        int l_months = 0;
        int l_days = 0;        
        boolean l_permanent = false;
        
        RetentionSchedule l_schedule = null;
        for(int i=0; i<l_recordNodes.getLength(); i++)
        {
            l_schedule = null;
            l_recordNode = l_recordNodes.item(i);
            if(l_recordNode.getNodeType()==Node.ELEMENT_NODE)
            {
                l_attrs = l_recordNode.getAttributes();
                l_retentionID = l_attrs.getNamedItem("Id").getNodeValue();

                // Retention schedule names must be unique, so the ID is used instead of the name
                l_retentionName = l_retentionID;
                // Schedules are looked up by their legacy id, so schedules created in an earlier
                // run are reused and not duplicated. Only schedules that are not found get their
                // child nodes parsed.
                l_schedule = ClassificationManager.findRetentionSchedule(l_retentionName, m_virtualServer, m_context);
                if(l_schedule == null)
                {

                    NodeList l_children = l_recordNode.getChildNodes();
                    Node l_child = null;
                    
                    // These fields are reset for each new record, so a record that omits
                    // Description, Owner, Retention or Permanent does not inherit values from the
                    // previous record.
                    l_retentionDesc = null;
                    l_retentionOwner = null;
                    l_years = 0;
                    l_months = 0;
                    l_days = 0;        
                    l_permanent = false;
        
                    for(int j=0; j<l_children.getLength(); j++)
                    {
                        l_child = l_children.item(j);
                        if(l_child.getNodeType()==Node.ELEMENT_NODE)
                        {
                
                            if(l_child.getNodeName().equals("Description"))
                            {
                                Node l_descNode = l_child.getFirstChild();
                                if(l_descNode!=null) l_retentionDesc = l_descNode.getNodeValue();
                            }
                            else if(l_child.getNodeName().equals("Owner"))
                            {
                                Node l_ownerNode = l_child.getFirstChild();
                                if(l_ownerNode!=null) l_retentionOwner = l_ownerNode.getNodeValue();
                            }
                            else if(l_child.getNodeName().equals("Retention"))
                            {
                                NodeList l_retentionNodes = l_child.getChildNodes();
                                Node l_onSiteNode = null;
                                boolean l_onSiteFound = false;
                                // Only the first On_Site element is read; the loop stops as soon
                                // as one is found. Years, Months and Days that are missing stay 0,
                                // and a non-numeric value throws NumberFormatException, which
                                // aborts the translation.
                                for(int k=0; k<l_retentionNodes.getLength()&&!l_onSiteFound; k++)
                                {
                                    l_onSiteNode = l_retentionNodes.item(k);
                                    if((l_onSiteNode.getNodeType()==Node.ELEMENT_NODE)&&( l_onSiteNode.getNodeName().equals("On_Site")))
                                    {
                                        l_onSiteFound = true;
                                        NodeList l_onSiteNodes = l_retentionNodes.item(k).getChildNodes();
                                        Node l_durationNode = null;
                                        for(int n=0; n<l_onSiteNodes.getLength(); n++)
                                        {
                                            l_durationNode = l_onSiteNodes.item(n);
                                            if(l_durationNode.getNodeName().equals("Years"))
                                            {
                                                l_years = Integer.parseInt(l_durationNode.getFirstChild().getNodeValue());
                                            }
                                            else if(l_durationNode.getNodeName().equals("Months"))
                                            {
                                                l_months = Integer.parseInt(l_durationNode.getFirstChild().getNodeValue());
                                            }
                                            else if(l_durationNode.getNodeName().equals("Days"))
                                            {
                                                l_days = Integer.parseInt(l_durationNode.getFirstChild().getNodeValue());
                                            }
                                        }//end for
                                    }
                                }//end for
                            }//end else
                            else if(l_child.getNodeName().equals("Permanent"))
                            {
                                Node l_permanentNode = l_child.getFirstChild();
                                if(l_permanentNode!=null) 
                                {
                                    // The match is exact and case-sensitive. Any value other than
                                    // "Yes" means the schedule is not permanent.
                                    l_permanent = l_permanentNode.getNodeValue().equals("Yes");
                                }
                            }
                        }//end if(l_child.get
                    }//end for j
                    
                    l_schedule = ClassificationManager.createRetentionSchedule(l_retentionName,
                                                                                               m_virtualServer,
                                                                                               l_retentionDesc,
                                                                                               null,/*no ACL template*/
                                                                                               l_retentionOwner,
                                                                                               l_days,l_months,l_years,l_permanent,
                                                                                               m_context);
                } // end if l_schedule == null
                // When the schedule already existed, l_retentionDesc still holds the previous
                // record's description (or null), so this log line can show the wrong text.
                m_log.log("  Upgraded RetentionSchedule "+l_retentionDesc,false);
                // The map is keyed by the legacy Id. translateDocumentClasses resolves Record
                // references through it, and trasnlateDocumentClass uses its values to tell Record
                // schedules apart from ACL-derived ones.
                m_retentionHash.put(l_retentionID,l_schedule);
            }
        }//end for
    }//end translateRetentionSchedules()
    
    /**
     * Reads the RM documentclass xml configuration file and creates DocumentClasses. Once generated
     * this method will store the DocumentClasses in a map (keyed by its legacy object ID).
     * 
     * A legacy DocumentClass may reference several retention schedules. Here is a list of the
     * scenarios we handle below:
     * Case 0: A DocumentClass has no Record nodes and no ACL node...this won't link to a RetentionSchedule
     * Case 1: A DocumentClass has a Record node, but no ACL node. We assign the RetentionSchedule to the DocumentClass
     * Case 2: A DocumentClass has both a Record node and an ACL node. The ACL template is set on its RetentionSchedule
     * Case 3: A DocumentClass has no Record node but has an ACL node. Find or generate a RetentionSchedule based on the ACL
     * Case 4: A DocumentClass has multiple Record entries. This results in one DocumentClass per RetentionSchedule
     */
    private void translateDocumentClasses() throws Exception
    {
        m_log.newline();
        m_log.log("Upgrading "+m_virtualServer.getName()+" DocumentClasses.",false);
        
        Element l_root = getRootElementFromStream(getInputStreamFromFile(DOCCLASS_CONFIG));
        Node l_classesNode = l_root.getElementsByTagName("Classes").item(0);
        NodeList l_classNodes = l_classesNode.getChildNodes();
        Node l_classNode = null;
        NamedNodeMap l_attrs = null;
        String l_docClassID = null;
        String l_docClassName = null;
        DocumentClass l_docClass = null;
        for(int i=0; i<l_classNodes.getLength(); i++)
        {
            l_classNode = l_classNodes.item(i);
            if(l_classNode.getNodeType()==Node.ELEMENT_NODE)
            {
                l_attrs = l_classNode.getAttributes();
                l_docClassID = l_attrs.getNamedItem("Id").getNodeValue();

                // DocumentClass names must be unique, so the object ID is used as the name.
                l_docClassName = l_docClassID;
                // Looking the class up by its id makes a rerun skip classes that already exist, so
                // translate can run more than once without duplicating classes. Classes renamed by
                // fixNames are no longer found under their id.
                l_docClass = ClassificationManager.findDocumentClass(l_docClassName, m_virtualServer, m_context);
                if (l_docClass == null)
                {
    
                    Vector l_retentionScheduleVect = new Vector(0);
                    NodeList l_children = l_classNode.getChildNodes();
                    Node l_child = null;
        
                    /*
                     * Collect the RetentionSchedules of all Record nodes of the DocumentClass. Several
                     * Record nodes lead to Case 4 (as outlined above).
                     */
                    for(int j=0; j<l_children.getLength(); j++)
                    {
                        l_child = l_children.item(j);            
                        if(l_child.getNodeName().equals("Records"))
                        {
                            NodeList l_recordNodes = l_child.getChildNodes();
                            Node l_recordNode = null;
                            
                            String l_retentionID = null;
                            RetentionSchedule l_schedule = null;
                            
                            for(int k=0; k<l_recordNodes.getLength(); k++)
                            {
                                l_recordNode = l_recordNodes.item(k);
                                if(l_recordNode.getNodeType()==Node.ELEMENT_NODE)
                                {
                                  l_retentionID = l_recordNode.getFirstChild().getNodeValue();
                                  l_schedule = (RetentionSchedule)m_retentionHash.get(l_retentionID);
                                  if(l_schedule!=null) l_retentionScheduleVect.add(l_schedule);
                                }//end if
                            }//end for
                        }//end if
                    }// end for(int j
    
                    RetentionSchedule[] l_retentionSchedules = new RetentionSchedule[l_retentionScheduleVect.size()];
                    l_retentionScheduleVect.copyInto(l_retentionSchedules);
                    
                    /*
                     * Here we 'translate' legacy document classes into RM objects. If we hit Case 4, we create a
                     * DocumentClass per retention schedule.
                     */
                    if(l_retentionSchedules.length==0)
                    {
                        // A class with no resolvable Record schedule is still created, just
                        // without retention (Case 0 or Case 3). Record ids that are missing from
                        // m_retentionHash are dropped silently, so they also end up here.
                        trasnlateDocumentClass(l_classNode,l_docClassName,null);
                    }
                    for(int j=0; j<l_retentionSchedules.length; j++)
                    {
        
                        // Case 4 copies are named "<id>_XY_COPY_<j>", starting with the second
                        // schedule. The name is built on the value from the previous pass, so
                        // suffixes pile up: for id "7" with three schedules the names are "7",
                        // "7_XY_COPY_1" and "7_XY_COPY_1_XY_COPY_2". fixNames looks up only the
                        // plain id, so copies keep these generated names.
                        if(j>0) 	l_docClassName = l_docClassName+"_XY_COPY_"+j;
                        trasnlateDocumentClass(l_classNode,l_docClassName,l_retentionSchedules[j]);
                    }
                } 
                else 
                {
                   m_log.log("  Upgraded DocumentClass "+l_docClass.getName(),false);
                }
                // For classes created in this pass, l_docClass is still null from
                // findDocumentClass, so null is stored under their id. Only classes that already
                // existed are mapped to an object.
                m_docClassHash.put(l_docClassID,l_docClass);
            }// end  if(l_classNode.getNodeType()==Node.ELEMENT_NODE)
        }// end for(int i
    }//end translateDocumentClasses()
    
    /**
     * Creates a DocumentClass from the passed class node, assigns the passed RetentionSchedule,
     * sets its description, adds a DocumentClassProperty for each known property and applies
     * the ACL template of the class node.
     * 
     * @param p_classNode
     * @param p_docClassName
     * @param p_schedule
     * @throws Exception
     */
    private void trasnlateDocumentClass(Node p_classNode,String p_docClassName,RetentionSchedule p_schedule) throws Exception
    {
        String l_docClassDesc = null;
        AccessControlTemplate l_template = null;
        
        // The class is created without retention. The schedule, description, properties and
        // template are applied afterwards, one at a time.
        DocumentClass l_docClass = ClassificationManager.createDocumentClass(p_docClassName,
                                                                     null,
                                                                     m_virtualServer,
                                                                     NO_RETENTION,
                                                                     null,
                                                                     false,
                                                                     m_context);

        if (p_schedule != null) 
        {
            l_docClass.setRetentionSchedule(p_schedule, m_context);
        }

        l_template = null;
        NodeList l_children = p_classNode.getChildNodes();
        Node l_child = null;
        l_docClassDesc = null;

        for(int j=0; j<l_children.getLength(); j++)
        {
            l_child = l_children.item(j);
            if(l_child.getNodeType()==Node.ELEMENT_NODE)
            {
                if(l_child.getNodeName().equals("Description"))
                {
                    Node l_descNode = l_child.getFirstChild();
                    if(l_descNode!=null) 
                    {
                      l_docClassDesc = l_descNode.getNodeValue();
                      l_docClass.setDescription(l_docClassDesc, m_context);
                    }
                }
                else if(l_child.getNodeName().equals("Properties"))
                {
                    NodeList l_propNodes = l_child.getChildNodes();
                    Node l_propNode = null;
                    NamedNodeMap l_property = null;
                    String l_propID = null;
                    PropertyDefinition l_propDef = null;

                    for(int k=0; k<l_propNodes.getLength(); k++)
                    {
                        l_propNode = l_propNodes.item(k);
                        if(l_propNode.getNodeType()==Node.ELEMENT_NODE)
                        {
                            l_property = l_propNode.getAttributes();
                            l_propID = l_property.getNamedItem("Id").getNodeValue();
                
                          l_propDef = (PropertyDefinition)m_propHash.get(l_propID);
                          // Properties are added as not required and visible, going by the
                          // DocumentClassProperty arguments. Property ids missing from m_propHash
                          // are skipped silently.
                          if(l_propDef!=null) l_docClass.addDocumentClassProperty(new DocumentClassProperty(l_propDef,false,true),m_context);
                        }
                    }//end for k...property nodes
                }//end if(l_child.getNodeName().equals("Properties")) {
                else if(l_child.getNodeName().equals("ACL"))
                {
                    Node l_aclNode = l_child.getFirstChild();
                    // The ACL element's text is the legacy ACL Id that is used as the key in
                    // m_aclHash. If several ACL elements appear, the last one wins.
                    if(l_aclNode!=null) l_template = (AccessControlTemplate)m_aclHash.get(l_aclNode.getNodeValue());
                }
            }//end if(l_child.getNodeType()==Node.ELEMENT_NODE)
        }// end for(int j loop

        if(l_template!=null)
        {
            /*
             * Find or make the RetentionSchedule that'll be associated with the DocumentClass
             */

            RetentionSchedule l_schedule = l_docClass.getRetentionSchedule();
            // This is Case 3 from translateDocumentClasses: the class has an ACL but no Record
            // schedule, so the template decides which schedule it gets.
            if(l_schedule==null)
            {
                l_schedule = ClassificationManager.findRetentionSchedule(l_template.getName(), m_virtualServer, m_context);
                // A new schedule named after the template is created in three cases: when no
                // schedule has that name, when the named schedule is protected by a different
                // template, or when the schedule came from retention_schedules.xml (it is a value
                // in m_retentionHash). The third case keeps an ACL-only class from taking over a
                // schedule that belongs to a Record. getAccessControlTemplate() is called on the
                // found schedule without a null check.
                if (l_schedule == null || !l_schedule.getAccessControlTemplate().equals(l_template) || m_retentionHash.containsValue(l_schedule))
                {

                    /*
                     * Create a permanent retention schedule named after the ACL template and
                     * protected by it.
                     */
                    l_schedule = ClassificationManager.createRetentionSchedule(l_template.getName(),
                                                                               m_virtualServer, 
                                                                               l_template.getDescription(),  /* retention description - taken from the ACL description */
                                                                               l_template,
                                                                               null,                  /* no owner */
                                                                               0, 0 , 0,        /*How long the retention schedule must be held for*/
                                                                               true,                  /*Permanent*/
                                                                               m_context);
                }
                l_docClass.setRetentionSchedule(l_schedule, m_context);
            }
            else
            {
                /*
                 * The DocumentClass already got a RetentionSchedule from a Record node. In 
                 * this case, we set the acl template object derived from the ACL node on it
                 */
                l_schedule.setAccessControlTemplate(l_template, m_context);
            }
        }//end if(l_template!=null)
    }//end trasnlateDocumentClass(Node p_classNode
    
      
    /**
     * Enables classification and sets up the classification roles:
     * RMADMINS (all classification abilities)
     * RMUSERS (to view classes and retention schedules and to classify files and directories)
     * Parameters -- Classification_Enabled
     */
    private void translateParameters() throws Exception
    {
        m_log.newline();
        m_log.log("Upgrading "+m_virtualServer.getName()+" Classification Parameters.",false);

        //Parameters
        Parameter l_classificationEnabledParmeter = ParameterData.getParameterInstance(Parameters.CLASSIFICATION_ENABLED_FLAG);
        l_classificationEnabledParmeter.setParameterValue("TRUE", m_context);
        m_log.log("  Setting  '"+l_classificationEnabledParmeter.getName()+"' to '"+l_classificationEnabledParmeter.getValue()+"'",false);
        
        ClassificationManager.enableClassification(m_virtualServer, m_context);

        //Roles
        Role l_rmAdminsRole = RolesManager.createRole("RMADMINS","RMADMINS Role",1, m_virtualServer, m_context);
        Role l_rmUsersRole = RolesManager.createRole("RMUSERS","RMUSERS Role",1, m_virtualServer, m_context);

        //Role Members
        Element l_root = getRootElementFromStream(getInputStreamFromFile(ADMIN_CONFIG));
        Node l_groupsNode = l_root.getElementsByTagName("Groups").item(0);
        NodeList l_children = l_groupsNode.getChildNodes();
        Node l_child = null;
        
        for(int i=0; i<l_children.getLength(); i++)
        {
            l_child = l_children.item(i);
            if(l_child.getNodeType()==Node.ELEMENT_NODE)
            {
                if(l_child.getNodeName().equals("RMADMINS"))
                {
                    // The group principal is the element's text; an empty RMADMINS or RMUSERS
                    // element causes a NullPointerException.
                    String l_groupPrincipalID = l_child.getFirstChild().getNodeValue();
                    l_rmAdminsRole.addPrincipalID(l_groupPrincipalID, 0, m_context);
                    m_log.log("  Creating role  '"+l_rmAdminsRole.getName()+"' and adding Group principal '"+l_groupPrincipalID+"'",false);
                }
                else if (l_child.getNodeName().equals("RMUSERS"))
                {
                    String l_groupPrincipalID = l_child.getFirstChild().getNodeValue();
                    l_rmUsersRole.addPrincipalID(l_groupPrincipalID,0, m_context);
                    m_log.log("  Creating role  '"+l_rmUsersRole.getName()+"' and adding Group principal '"+l_groupPrincipalID+"'",false);
                }
                
            }//end
        }

        String[] l_classAbilityNames = {ClassificationManager.ABILITY_TO_CLASSIFY_DIRECTORIES_NAME,
                                        ClassificationManager.ABILITY_TO_CLASSIFY_FILES_NAME,
                                        ClassificationManager.ABILITY_TO_CREATE_DOCUMENT_CLASSES_NAME,
                                        ClassificationManager.ABILITY_TO_CREATE_RETENTION_SCHEDULES_NAME,
                                        ClassificationManager.ABILITY_TO_MODIFY_DOCUMENT_CLASSES_NAME,
                                        ClassificationManager.ABILITY_TO_MODIFY_RETENTION_SCHEDULES_NAME,
                                        ClassificationManager.ABILITY_TO_PURGE_EXPIRED_ENTRIES_NAME,
                                        ClassificationManager.ABILITY_TO_RUN_EXPIRED_ENTRIES_REPORT_NAME,
                                        ClassificationManager.ABILITY_TO_SET_ALLOWED_DOCUMENT_CLASSES_NAME,
                                        ClassificationManager.ABILITY_TO_SET_RETENTION_SCHEDULES_NAME,
                                        ClassificationManager.ABILITY_TO_VIEW_DOCUMENT_CLASSES_NAME,
                                        ClassificationManager.ABILITY_TO_VIEW_EXPIRED_ENTRIES_REPORTS_NAME,
                                        ClassificationManager.ABILITY_TO_VIEW_RETENTION_SCHEDULES_NAME};
        
        Ability l_ability = null;
        for(int i=0; i<l_classAbilityNames.length; i++)
        {
            l_ability = RolesManager.findAbility(l_classAbilityNames[i],m_virtualServer,m_context);
            l_rmAdminsRole.addAbility(l_ability, 0, m_context);
            // RMADMINS receives all thirteen abilities. RMUSERS receives only the four view and
            // classify abilities.
            if(l_classAbilityNames[i].equals(ClassificationManager.ABILITY_TO_VIEW_DOCUMENT_CLASSES_NAME)
               || l_classAbilityNames[i].equals(ClassificationManager.ABILITY_TO_VIEW_RETENTION_SCHEDULES_NAME)
               || l_classAbilityNames[i].equals(ClassificationManager.ABILITY_TO_CLASSIFY_FILES_NAME)
               || l_classAbilityNames[i].equals(ClassificationManager.ABILITY_TO_CLASSIFY_DIRECTORIES_NAME))
            {
                l_rmUsersRole.addAbility(l_ability,0,m_context);
            }
        }

    }//end translateParameters()
    
    /**
     * Returns a DOM (W3C compliant) root element from the passed InputStream objects
     * 
     * @param p_in
     * @return
     * @throws Exception
     */
    private Element getRootElementFromStream(InputStream p_in) throws Exception
    {
        InputSource l_inSource = new InputSource(p_in);
        DocumentBuilderFactory l_dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is on, but the lookups use plain tag and node names, which match
        // only as long as the files use no prefixes.
        l_dbf.setNamespaceAware(true);
        // don't resolve external entities or load external DTDs
        l_dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        l_dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        l_dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder l_parser = l_dbf.newDocumentBuilder();
        Document l_document = l_parser.parse(l_inSource);
        return l_document.getDocumentElement();
    }//end getRootElementFromStream(InputStream p_in)
    
    /**
     * Returns an open input stream for the passed file path
     * @param p_filePath
     * @return
     * @throws Exception
     */
    private InputStream getInputStreamFromFile(String p_filePath) throws Exception
    {
        FileSystemFile l_file = (FileSystemFile)FileSystem.findEntry(m_virtualServer, p_filePath, false, m_context);
        
        if (l_file == null)
        {
            throw new StorageServerException("XMLConfigTranslator:100 Config File "+p_filePath+" not found",m_context);
        }

        // The temp file prefix combines the config file's base name with the virtual server name,
        // so that different servers' copies of the same config file get distinct temp names;
        // File.createTempFile still adds a unique suffix, and a null suffix makes it use ".tmp".
        String l_tmpFileName = FileSystemUtil.getBaseName(p_filePath)+":"+m_virtualServer.getName();
        File l_tmpFile = File.createTempFile(l_tmpFileName, (String)null);

        // The whole config file is copied to local disk before parsing, and the parser then reads
        // the local copy rather than the stored file. Neither stream is closed here, and the temp
        // file is not deleted.
        l_file.getFileContent(new FileOutputStream(l_tmpFile));
        return new FileInputStream(l_tmpFile);
    }//end getInputStreamFromFile(String p_filePath)

    /**
     * A helper method for adding an ace entry at the ACL template level
     * @param p_template
     * @param p_principalID
     * @param p_permissions
     * @throws BridelinException
     */
    private void addACLTemplateEntry(AccessControlTemplate p_template,String p_principalID, NamedNodeMap p_permissions) throws BridelinException
    {
        // Only an exact "Y" grants a right. A missing attribute causes a NullPointerException.
        boolean l_read = p_permissions.getNamedItem("read").getNodeValue().equals("Y");
        boolean l_write = p_permissions.getNamedItem("write").getNodeValue().equals("Y");
        boolean l_delete = p_permissions.getNamedItem("delete").getNodeValue().equals("Y");
        boolean l_permissions = p_permissions.getNamedItem("administer").getNodeValue().equals("Y");
        
        p_template.addAccessControlTemplateEntry(p_principalID,l_read,l_write,l_delete,l_permissions,m_context);
    }//end addACLTemplateEntry(AccessControlTemplate p_template
    
    /**
     * Returns the first element child of the passed node, skipping the whitespace text nodes
     * the parser puts around child elements. Returns null if the node has no element child.
     * 
     * @param p_parent
     * @return
     */
    private Node getNonTextOnlyChildNode(Node p_parent)
    {
        NodeList l_children = p_parent.getChildNodes();
        // The whitespace text nodes the parser keeps between elements are skipped until the first
        // element is reached. The search starts at index 1 because getFirstChild is index 0.
        if(p_parent.hasChildNodes())
        {
            Node l_node = p_parent.getFirstChild();
            int l_count = 1;
            while(l_node!=null && l_node.getNodeType()!=Node.ELEMENT_NODE)
            {
                l_node = l_children.item(l_count);
                l_count++;
            }//end while
            return l_node;
        }
        return null;
    }//end getNonTextOnlyChildNode(Node p_parent)


    private HashMap m_propHash = new HashMap();
    private HashMap m_aclHash = new HashMap();
    private HashMap m_retentionHash = new HashMap();
    private HashMap m_docClassHash = new HashMap();
    
    private static final String CONFIG_DIR = "/XY_SYSTEM/rm/configfiles/";
    private static final String DOCCLASS_CONFIG = CONFIG_DIR+"document_classes.xml";
    private static final String RETENTION_CONFIG = CONFIG_DIR+"retention_schedules.xml"; 
    private static final String PROPERTIES_CONFIG = CONFIG_DIR+"custom_properties.xml";
    private static final String ACLTEMPLATE_CONFIG = CONFIG_DIR+"acls.xml";
    private static final String ADMIN_CONFIG = CONFIG_DIR+"admin_config.xml";
    /**
     * This null value makes the "no schedule" argument to createDocumentClass visible at the call
     * site.
     */
    private static final RetentionSchedule NO_RETENTION = null;
    
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/classification/upgrade/XMLConfigTranslator.java#24 $");
    }
    
    
}//end class XMLConfigTranslator
