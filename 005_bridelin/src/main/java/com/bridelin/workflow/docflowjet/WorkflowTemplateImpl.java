package com.bridelin.workflow.docflowjet;

import com.bridelin.HotfixVersion;
import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.docflow.TemplateManager;
import com.bridelin.workflow.api.docflow.WorkflowTemplate;
import com.bridelin.workflow.api.graph.def.DefinitionFactory;
import com.bridelin.workflow.api.graph.def.XmlParsingTree;
import com.bridelin.workflow.api.graph.exe.WorkflowUtils;
import com.bridelin.workflow.api.security.WorkflowStandardSecurityManager;
import com.bridelin.workflow.docflowjet.sql.TemplateManagerSql;
import com.bridelin.workflow.tables.XWF_DOCFLOW_TEMPLATE_HEADER;

import java.sql.Timestamp;
import java.util.Date;

/**
 * Encapsulates a workflow template.
 * 
 Document Flow uses so-called "workflow templates" to kick off business processes.
 <p/>
 Formally, a workflow template consists of:
 • description (free text)
 • label (short text)
 • extension (XML-serialized template data)
 • owner (a principal that owns the template and is able to administer it)
 • shipped by Bridelin
 */
public class WorkflowTemplateImpl implements WorkflowTemplate
{
    /**
     * Creates the workflow template from its XML metadata, including last_modified date and modified_by principal name
     * @param p_xmlString XML string as loaded from database
     * @param p_context the user operating
     * @throws WorkflowException
     */
    public WorkflowTemplateImpl(String p_xmlString, Context p_context) throws WorkflowException
    {
        // Parses metadata written by saveToXml; its root element must be template_metadata.
        XmlParsingTree l_tree=DefinitionFactory.getParsingTree(p_xmlString);
        if (!TAG_METADATA.equals(l_tree.getElementName()))
            throw new WorkflowException("Main XML tag invalid in XML template metadata");
        
        m_id=WorkflowUtils.unescapeXml(l_tree.getAttribute(ATTR_ID));
        m_owner=WorkflowUtils.unescapeXml(l_tree.getAttribute(ATTR_OWNER));
        m_label=WorkflowUtils.unescapeXml(l_tree.getAttribute(ATTR_LABEL));
        m_description=WorkflowUtils.unescapeXml(l_tree.getAttribute(ATTR_DESCRIPTION));
        // A missing or non-numeric last_modified attribute makes Long.parseLong throw
        // NumberFormatException, not WorkflowException.
        m_lastModified=deserializeDate(l_tree.getAttribute(ATTR_LAST_MODIFIED));
        m_modifiedBy=WorkflowUtils.unescapeXml(l_tree.getAttribute(ATTR_MODIFIED_BY));
        
        // Only the exact string "true" marks a shipped template; a missing or differently cased
        // attribute means false.
        if ("true".equals(l_tree.getAttribute(ATTR_SHIPPED_BRIDELIN)))
            m_shippedByBridelin=true;
        else
            m_shippedByBridelin=false;
        
        m_context=p_context;
    }
    
    /**
     * Creates a new workflow template with last_modified set to now
     * @param p_id template ID (if NULL, a new ID is generated)
     */
    public WorkflowTemplateImpl(String p_id, String p_ownerPrincipalID, String p_label, String p_description, boolean p_shippedByBridelin, Context p_context) throws WorkflowException
    {
        m_owner=p_ownerPrincipalID;
        m_label=p_label;
        m_description=p_description;
        m_shippedByBridelin=p_shippedByBridelin;
        
        m_id=p_id;
        // A null ID gets a generated one at once, so getID on a new object is not null.
        if (m_id==null)
        {
            m_id=getNewId();
        }
        
        m_context=p_context;
    }
    
    /**
     * @see WorkflowTemplate#getDescription()
     */
    public String getDescription()
    {
        return m_description;
    }
    
    /**
     * @see WorkflowTemplate#getID()
     */
    public String getID()
    {
        return m_id;
    }
    
    /**
     * @see WorkflowTemplate#getLabel()
     */
    public String getLabel()
    {
        return m_label;
    }
    
    /**
     * @see WorkflowTemplate#getLastModified()
     */
    public Timestamp getLastModified()
    {
        return m_lastModified;
    }
    
    /**
     * @see WorkflowTemplate#getModifiedBy()
     */
    public String getModifiedBy()
    {
        return m_modifiedBy;
    }
    
    /**
     * @see WorkflowTemplate#getOwner()
     */
    public String getOwner()
    {
        return m_owner;
    }
    
    /**
     * @see WorkflowTemplate#getShippedByBridelin()
     */
    public boolean getShippedByBridelin()
    {
        return m_shippedByBridelin;
    }
    
    /**
     * @see WorkflowTemplate#getTemplateExtension()
     */
    public String getTemplateExtension() throws WorkflowException
    {
        // The extension XML is loaded once, on first use, and then cached; a null result from the
        // database is not cached, so the lookup repeats.
        if (m_extXml==null)
        {
            m_extXml=getTemplateDefinitionXml(m_id, m_context);
        }
        
        return m_extXml;
    }
    
    /**
     * @see WorkflowTemplate#save()
     */
    public void save() throws WorkflowException
    {
        // Read-only blocks only this path; the setters still change the in-memory object.
        if (m_readOnly)
            throw new WorkflowException("Trying to save a read-only WorkflowTemplate instance");
        
        // Saving without a prior setTemplateExtension first loads the stored XML, and so also
        // needs read permission on the template.
        saveTemplateXml(getTemplateExtension());
    }
    
    /**
     * @see WorkflowTemplate#setModified(java.sql.Timestamp, java.lang.String)
     */
    public void setModified(Timestamp p_when, String p_who)
    {
        m_lastModified=p_when;
        m_modifiedBy=p_who;
    }

    public void setID(String p_id)
    {
        m_id=p_id;
    }
    
    /**
     * Warning - this does NOT update the last_modified field.
     * @see WorkflowTemplate#setDescription(java.lang.String)
     */
    public void setDescription(String p_description) throws WorkflowException
    {
        m_description=p_description;
    }

    /**
     * Warning - this does NOT update the last_modified field.
     * @see WorkflowTemplate#setLabel(java.lang.String)
     */
    public void setLabel(String p_label) throws WorkflowException
    {
        m_label=p_label;
    }

    /**
     * Warning - this does NOT update the last_modified field.
     * @see WorkflowTemplate#setOwner(java.lang.String)
     */
    public void setOwner(String p_ownerPrincipalID) throws WorkflowException
    {
        m_owner=p_ownerPrincipalID;
    }

    /**
     * Warning - this does NOT update the last_modified field.
     * Note that the template is _not_ saved until you call <code>save()</code>.
     * @see WorkflowTemplate#setTemplateExtension(java.lang.String)
     */
    public void setTemplateExtension(String p_extensionXml) throws WorkflowException
    {
        m_extXml=p_extensionXml;        
    }

    /**
     * Builds a single element whose attributes use single quotes; every free-text value goes
     * through escapeXml so the constructor above can read it back with unescapeXml.
     */
    public String saveToXml()
    {
        StringBuilder p_builder=new StringBuilder();
        p_builder.append("<");
        p_builder.append(TAG_METADATA);
        
        p_builder.append(" ");
        p_builder.append(ATTR_ID);
        p_builder.append("='");
        p_builder.append(WorkflowUtils.escapeXml(m_id));
        p_builder.append("' ");
        
        p_builder.append(ATTR_OWNER);
        p_builder.append("='");
        p_builder.append(WorkflowUtils.escapeXml(m_owner));
        p_builder.append("' ");
        
        p_builder.append(ATTR_DESCRIPTION);
        p_builder.append("='");
        p_builder.append(WorkflowUtils.escapeXml(m_description));
        p_builder.append("' ");
        
        p_builder.append(ATTR_LABEL);
        p_builder.append("='");
        p_builder.append(WorkflowUtils.escapeXml(m_label));
        p_builder.append("' ");
        
        p_builder.append(ATTR_LAST_MODIFIED);
        p_builder.append("='");
        // Written as epoch milliseconds, for example 1000 for one second after the epoch; the
        // constructor reads it back with deserializeDate.
        p_builder.append(serializeDate(m_lastModified));
        p_builder.append("' ");
        
        p_builder.append(ATTR_MODIFIED_BY);
        p_builder.append("='");
        p_builder.append(WorkflowUtils.escapeXml(m_modifiedBy));
        p_builder.append("' ");
        
        p_builder.append(ATTR_SHIPPED_BRIDELIN);
        if (m_shippedByBridelin)
            p_builder.append("='true' ");
        else
            p_builder.append("='false' ");
        
        // The patch version is written out but the constructor never reads it.
        p_builder.append("version");
        p_builder.append("='");
        p_builder.append(HotfixVersion.getPatchVersion());
        p_builder.append("' ");
        
        p_builder.append("/>");
        return p_builder.toString();
    }

    /**
     * This disables the <code>save()</code> method. One does not usually
     * need to modify template metadata (only the data XML)
     */
    public void disableSaving()
    {
        m_readOnly=true;
    }
    
    //---------------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------------
    
    /**
     * This creates the template if it did not exist before (in which case it also assigns it an ID
     * if it has none). If it existed, it updates it.
     * <p/>
     * Last modified date and modifier principal are set to the current time and user.
     * <p/>
     * Permissions for the user are checked and exception is thrown when the user has no permission
     * to modify the template.
     * 
     * @param p_xmlString
     * @throws WorkflowException
     * @return template ID that was created or updated.
     */
    private String saveTemplateXml(String p_xmlString) throws WorkflowException
    {
    	// Templates flagged as shipped by Bridelin are never written back, whoever the caller is.
    	if (getShippedByBridelin())
    		throw new WorkflowException("You must not save Bridelin-shipped templates");
    	
        boolean l_new;
        if (getID()!=null)
        {
            // A template that has an ID but no stored record is treated as new, so a caller-chosen
            // ID is created rather than updated.
            if (TemplateManager.getTemplatesByIDs(new String[]{getID()}, m_context).length==0)
                l_new=true;
            else
                l_new=false;
        }
        else
        {
            m_id=getNewId();
            l_new=true;
        }
    	
    	
    	// A new template with no label takes its ID as the label; an existing template must keep a
    	// label, so null is rejected.
    	if (getLabel()==null)
    	{
    		if (!l_new)
    			throw new WorkflowException("You cannot specify NULL label for existing template");
    		else
    			m_label=getID();
    	}

        //(get connection)
        JDBCConnection l_dbcon=null;
        try
        {
            l_dbcon=((ContextImpl)m_context).getBaseDBConnection();
        }
        catch (StorageServerException s_ex)
        {
            throw new WorkflowException(s_ex);
        }
        TemplateManagerSql l_templateManagerSql;
        l_templateManagerSql=getTemplateManagerSql(l_dbcon);
        
        //(number of 900-character chunks needed to hold the XML)
        int l_xmlDataLength;
        
        //(split the long String into an array)
        l_xmlDataLength = p_xmlString.length() / 900 + (p_xmlString.length() % 900>0 ? 1 : 0);
        String [] l_xmlData = new String [l_xmlDataLength];
        for (int i = 0; i < l_xmlData.length; i++)
          {
            // The last chunk takes whatever is left, at most 900 characters, and empties the
            // remainder so no later pass can see leftover text.
            if (p_xmlString.length() <=900)
            {
                l_xmlData[i] = p_xmlString;
                p_xmlString="";
            }
          else
            {
                l_xmlData[i] = p_xmlString.substring(0,900);
                p_xmlString=p_xmlString.substring(900);
            }
          }
        
        //(-- pre-condition is just too large to fit)
        if (getID()==null || getLabel()==null || p_xmlString==null
         || getID().length()>XWF_DOCFLOW_TEMPLATE_HEADER.TEMPLATE_ID.getSize() || getLabel().length()>XWF_DOCFLOW_TEMPLATE_HEADER.LABEL.getSize() || l_xmlData.length==0)
            throw new WorkflowException("Wrong template data.");
        
        //(we now have all pre-condition fulfilled: the ID and label does not exceed database column bounds, XML data exists)
        
        //(permissions must be checked)
        if (!m_context.getContextWorkflowSecurityManager().canAdminTemplate(getID(), m_context.getContextUser().getPrincipalID(), m_context))
            throw new WorkflowException("Permission denied: The current context user is not allowed to save this template");
        
        
        WorkflowStandardSecurityManager l_wfStdSecMan;
        l_wfStdSecMan=WorkflowStandardSecurityManager.getInstance();
        
        //(the owner can administer and use the template)
        l_wfStdSecMan.setTemplateAdministrable(getID(), getOwner(), true, m_context);
        
        l_wfStdSecMan.setTemplateUsable(getID(), getOwner(), true, m_context);
        
        // Modification time and user are set only here, just before the write; the setters above
        // leave them as they were.
        setModified(new Timestamp(new Date().getTime()), m_context.getContextUser().getPrincipalID()); //(current time, current user)
        // The chunk array goes to the SQL layer in order; reading it back is expected to join the
        // chunks in the same order.
        l_templateManagerSql.saveTemplateData(l_dbcon, this, l_xmlData, true); //(create a new record or updates one)
        
        return getID();
    }
    
    /**
     * Returns a new unique template ID. 
     */
    private String getNewId() throws WorkflowException
    {
        // IDs have the form "TEMPLATE." plus a unique ID from DefinitionFactory.
        return ("TEMPLATE." + DefinitionFactory.getUniqueID());
    }
    
    /**
     * This returns the template definition XML retrieved from DB,
     * or null when there is none.
     * @param p_id
     * @param p_context
     * @return
     * @throws WorkflowException
     */
    private static String getTemplateDefinitionXml(String p_id, Context p_context) throws WorkflowException
    {
        TemplateManagerSql l_templateManagerSql=null;

        //(get connection)
        JDBCConnection l_dbcon=null;
        try
        {
            l_dbcon=((ContextImpl)p_context).getBaseDBConnection();
        }
        catch (StorageServerException s_ex)
        {
            throw new WorkflowException(s_ex);
        }
        l_templateManagerSql=getTemplateManagerSql(l_dbcon);
        
        String l_data=l_templateManagerSql.getTemplateData(l_dbcon, p_id);
        // The read permission is checked only when data exists, so a missing template returns null
        // without a check.
        if (l_data!=null)
        {
            if (!canReadTemplate(p_id, p_context))
                throw new WorkflowException("The current context user is not allowed to read this template");
        }
        return l_data;
    }

    /**
     * True when the context user can use the template with ID p_id OR that user
     * can manage templates.
     * @param p_id
     * @param p_context
     * @return
     * @throws WorkflowException
     */
    private static boolean canReadTemplate(String p_id, Context p_context) throws WorkflowException
    {
        // Reading is allowed to users of this template and to anyone who can manage all templates.
        return
                //(users for usable are exactly those that can read template extension)
                p_context.getContextWorkflowSecurityManager().canUseTemplate(p_id, p_context.getContextUser().getPrincipalID(), p_context)
            ||
                //(template managers can view any template)
                p_context.getContextWorkflowSecurityManager().canManageTemplates(p_context.getContextUser().getPrincipalID(), p_context)
        ;
    }
    
    private static TemplateManagerSql getTemplateManagerSql(JDBCConnection p_dbcon) throws WorkflowException
    {
        TemplateManagerSql l_templateManagerSql=null;
        
        //(look up TemplateManagerSql)
        try
        {
            // The SQL implementation is looked up by the TemplateManager class name, not by this
            // class.
            l_templateManagerSql=(TemplateManagerSql)(p_dbcon.sqlClassLookup(TemplateManager.class.getName()));
        }
        catch (InternalException l_ie)
        {
            throw new WorkflowException(l_ie);
        }
        
        return l_templateManagerSql;
    }
    
    /**
     * Returns XML serialization of the date
     * @param p_date
     * @return
     */
    private String serializeDate(Timestamp p_date)
    {
        return Long.valueOf(p_date.getTime()).toString();
    }

    /**
     * @param p_xmlDateFormat XML serialization of date
     */
    private Timestamp deserializeDate(String p_xmlDateFormat)
    {
        long l_time=Long.parseLong(p_xmlDateFormat);
        return new Timestamp(l_time);
    }

    //---------------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------------

    private String m_id;
    private String m_owner;
    private String m_label;
    private String m_description;
    /**
     * New objects start with last-modified set to their creation time, so saveToXml has a date to
     * write even before any save.
     */
    private Timestamp m_lastModified=new Timestamp(new Date().getTime());
    private String m_modifiedBy=null;
    private boolean m_shippedByBridelin;
    private Context m_context;
    private String m_extXml=null;
    private boolean m_readOnly=false;

    //---------------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------------

    private static final String TAG_METADATA="template_metadata";
    private static final String ATTR_ID="id";
    private static final String ATTR_OWNER="owner_id";
    private static final String ATTR_LABEL="label";
    private static final String ATTR_DESCRIPTION="description";
    private static final String ATTR_LAST_MODIFIED="last_modified";
    private static final String ATTR_SHIPPED_BRIDELIN="shipped_by_bridelin";
    private static final String ATTR_MODIFIED_BY="modified_by";

    //---------------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------------

	static 
    {
    	ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/docflowjet/WorkflowTemplateImpl.java#12 $");
    }
}
