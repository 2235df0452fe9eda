package com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.docflow;

import com.bridelin.HotfixVersion;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.exe.WorkflowUtils;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.DefinitionFactory;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.XmlParsingTree;

import java.sql.Timestamp;
import java.util.Date;

/**
 * Parses and handles the template metadata storage system.
 * <p><b>Format of stored version:</b>
 * <pre>&lt;template_metadata id='MY_ID' owner_id='OWNER' description='DESCRIPTION' label='LABEL' last_modified='TIMESTAMP' modified_by='MODIFIED_BY' shipped_by_bridelin='true [or] false' version='VERSION' /&gt;</pre>
 */

public class WorkflowTemplateImpl
{
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate60to70/copy/com/bridelin/workflow/docflow/WorkflowTemplateImpl.java#8 $");
	}

	/**
	 * Takes an XML header which includes contents of the form produced by the <code>saveToXml()</code>
	 * function and adds appropriate information to this object.
	 *
	 * @param p_xmlString the string containing the XML header for this object
	 */
	public WorkflowTemplateImpl( String p_xmlString, Context p_context ) throws WorkflowException{
		XmlParsingTree l_tree = DefinitionFactory.getParsingTree( p_xmlString);
		// Only the root element name is checked. Attributes that are missing are passed to
		// unescapeXml and parsed as they come.
		if ( !TAG_METADATA.equals( l_tree.getElementName() ) ) {
			throw new WorkflowException( "Main XML tag invalid in XML template metadata" );
		}
		this.m_id=WorkflowUtils.unescapeXml(l_tree.getAttribute(ATTR_ID));
		this.m_owner=WorkflowUtils.unescapeXml(l_tree.getAttribute(ATTR_OWNER));
		this.m_label=WorkflowUtils.unescapeXml(l_tree.getAttribute(ATTR_LABEL));
		this.m_description= WorkflowUtils.unescapeXml(l_tree.getAttribute(ATTR_DESCRIPTION));
		// A missing or non-numeric last_modified value makes Long.parseLong throw
		// NumberFormatException, which is not a WorkflowException.
		this.m_lastModified= deserializeDate(l_tree.getAttribute(ATTR_LAST_MODIFIED));
		this.m_modifiedBy=WorkflowUtils.unescapeXml(l_tree.getAttribute(ATTR_MODIFIED_BY));

		// Any value other than exactly "true" reads as false, and that includes a missing
		// attribute.
		if ( "true".equals( l_tree.getAttribute( ATTR_SHIPPED_BRIDELIN ) ) )
			m_shippedByBridelin = true;
		else
			m_shippedByBridelin = false;
	}

	/**
	 * Creates a new metadata object for the given data.
	 *
	 * @param p_id The ID of this template.  Must not be null.
	 * @param p_ownerPrincipalID The owner of this
	 *   object.
	 * @param p_label The label of this template.
	 * @param p_description The description of this template.
	 * @param p_shippedByBridelin Set to true if this template is shipped from Bridelin.
	 * @throws <code>WorkflowException</code> if the ID is null.
	 */
	public WorkflowTemplateImpl( String p_id, String p_ownerPrincipalID, String p_label,
		String p_description, boolean p_shippedByBridelin, Context p_context ) throws WorkflowException  {
		m_owner = p_ownerPrincipalID;
		m_label = p_label;
		m_description = p_description;
		m_shippedByBridelin = p_shippedByBridelin;
		m_id = p_id;
		if ( m_id == null )
			throw new WorkflowException( "In upgrade we must know the ID of the template" );
	}
	 /**
	  * Returns the current description associated with this object.
	  */
	public String getDescription(){
		return m_description;
	}

	/**
	 * Returns the ID associated with this object.
	 */
	public String getID() 	{ return m_id; }

	/**
	 * Returns the label associated with this object.
	 */
	public String getLabel()
	{ return m_label; }

	/**
	 * Returns the last modified time of this object.
	 */
	public Timestamp getLastModified()
	{ return m_lastModified; }

	public String getModifiedBy() { return m_modifiedBy; }

	/**
	 * Gets the owner of this metadata object.
	 */
	public String getOwner()
	{ return m_owner; }

	/**
	 * Does this template get shipped by Bridelin.
	 */
	public boolean getShippedByBridelin()
	{ return m_shippedByBridelin; }

	/**
	 * Sets the last modified time and who modified the object.
	 */
	public void setModified( Timestamp p_when, String p_who )
	{
		m_lastModified=p_when;
		m_modifiedBy=p_who;
	}

	/**
	 * Sets the id of the metadata object.
	 */
	public void setID(String p_id)
	{
		m_id=p_id;
	}

	public void setDescription(String p_description) throws WorkflowException
	{
		m_description=p_description;
	}


	/**
	 * Sets the label displayed to users for this template.
	 *
	 * @param p_label The label to set for this template.
	 * @throws WorkflowException
	 */
	public void setLabel(String p_label) throws WorkflowException
	{
		m_label = p_label;
	}

	public void setOwner(String p_ownerPrincipalID) throws WorkflowException
	{
		m_owner=p_ownerPrincipalID;
	}

	/**
	 * Nested XML is not supported for extensions in the upgrade engine.
	 *
	 * @param p_extensionXml The extension XML; ignored.
	 * @throws WorkflowException
	 */
	public void setTemplateExtension( String p_extensionXml ) throws WorkflowException {

	}

	public String saveToXml() {
		StringBuilder p_builder = new StringBuilder();

		p_builder.append( "<" );
		p_builder.append( TAG_METADATA );
		p_builder.append( " " );
		// Each attribute is single-quoted and escaped, so quotes inside a value cannot end the
		// attribute early.
		p_builder.append( ATTR_ID );		p_builder.append("='");	p_builder.append(WorkflowUtils.escapeXml(m_id));p_builder.append("' ");
		p_builder.append( ATTR_OWNER );		p_builder.append("='");	p_builder.append(WorkflowUtils.escapeXml(m_owner));p_builder.append("' ");
		p_builder.append( ATTR_DESCRIPTION );p_builder.append("='");p_builder.append(WorkflowUtils.escapeXml(m_description));p_builder.append("' ");
		p_builder.append( ATTR_LABEL );		p_builder.append("='");	p_builder.append(WorkflowUtils.escapeXml(m_label));p_builder.append("' ");
		p_builder.append( ATTR_LAST_MODIFIED );	p_builder.append("='");	p_builder.append(serializeDate(m_lastModified)); p_builder.append("' ");
		p_builder.append( ATTR_MODIFIED_BY );	p_builder.append("='");	p_builder.append(WorkflowUtils.escapeXml(m_modifiedBy)); p_builder.append("' ");
		p_builder.append( ATTR_SHIPPED_BRIDELIN );
		if ( m_shippedByBridelin )
			p_builder.append("='true' ");
		else
			p_builder.append("='false' ");

		p_builder.append( "version" );
		p_builder.append("='");
		// The version is always written from the running patch level. The constructor that parses
		// XML never reads it back.
		p_builder.append(HotfixVersion.getPatchVersion());
		p_builder.append("' ");

		p_builder.append("/>");

		return p_builder.toString();
	}

	public void disableSaving()
	{
	}

	private String serializeDate(Timestamp p_date){
		// The date is stored as epoch milliseconds in decimal, so 1000 ms past the epoch is
		// written as "1000". This value round-trips through deserializeDate.
		return Long.valueOf( p_date.getTime()).toString();
	}

	private Timestamp deserializeDate(String p_xmlDateFormat){
		long l_time = Long.parseLong(p_xmlDateFormat);		
		return new Timestamp( l_time);
	}

	private String m_id;
	private String m_owner;
	private String m_label;
	private String m_description;
	/**
	 * Defaults to the moment of construction. The XML constructor overwrites it with the stored
	 * value.
	 */
	private Timestamp m_lastModified=new Timestamp(new Date().getTime());
	private String m_modifiedBy=null;
	private boolean m_shippedByBridelin;

	private static final String TAG_METADATA = "template_metadata";
	private static final String ATTR_ID = "id";
	private static final String ATTR_OWNER = "owner_id";
	private static final String ATTR_LABEL = "label";
	private static final String ATTR_DESCRIPTION = "description";
	private static final String ATTR_LAST_MODIFIED = "last_modified";
	private static final String ATTR_SHIPPED_BRIDELIN = "shipped_by_bridelin";
	private static final String ATTR_MODIFIED_BY = "modified_by";
}
