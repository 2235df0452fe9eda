/*
 * Maps a row of the mi_node table, using annotations to tie each persisted field to its column and
 * to its NodeInternalDef attribute name. parseNode and parseNodeBean convert between this record
 * and the service-level Node bean, but neither copies every field. validate only repairs the data
 * source Id. equals and hashCode work on the same fields on top of the superclass and leave out
 * both dates.
 */
package blackboard.platform.institutionalhierarchy;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.Validatable;
import blackboard.data.ValidationException;
import blackboard.data.datasource.BbDataSource;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.persist.impl.mapping.annotation.UpdateUse;
import blackboard.persist.impl.mapping.annotation.Use;
import blackboard.platform.institutionalhierarchy.service.Node;
import blackboard.platform.security.Domain;
import blackboard.platform.validation.constraints.NotNull;
import blackboard.util.PlatformUtil;

import java.util.Calendar;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

@Table("mi_node")
public class NodeInternal extends AbstractIdentifiable implements Validatable {
    public static final DataType DATA_TYPE = new DataType(NodeInternal.class);

    /**
     * Refers to another NodeInternal row, so nodes link to their parents through this column.
     */
    @Column(value = "parent_pk1", def = NodeInternalDef.PARENT_ID)
    @RefersTo(NodeInternal.class)
    private Id _parentId; //blackboard.persist.Id
    
    @Column(value = "domain_pk1", def = NodeInternalDef.DOMAIN_ID)
    @RefersTo(Domain.class)
  	private Id _domainId;
    
    @Column(value = "batch_uid", multiByte=true, def = NodeInternalDef.BATCH_UID)
    private String _batchUid;
    
    @Column(value = "data_src_pk1", def = NodeInternalDef.DATA_SOURCE_ID)
    @RefersTo(BbDataSource.class)
    private Id _dataSourceId;
    
    @Column(value = "name", multiByte=true, def = NodeInternalDef.NAME)
    private String _name;
    
    @Column(value = "description", multiByte=true, def = NodeInternalDef.DESCRIPTION)
    private String _description;
    
    /**
     * UpdateUse None keeps this column out of updates, so the creation date stored on insert is
     * not overwritten later.
     */
    @Column(value = "dtcreated", def = NodeInternalDef.DATE_CREATED)
    @UpdateUse(Use.None)
    private Calendar _dtcreated;
    
    /**
     * Also left out of updates, like the creation date.
     */
    @Column(value = "dtmodified", def = NodeInternalDef.DATE_MODIFIED)
    @UpdateUse(Use.None)
    private Calendar _dtmodified;

    /**
     * Has no Column annotation, so it is not mapped to mi_node and lives only in memory, yet it
     * still counts in equals and hashCode.
     */
    private String _parentName;

    // No Argument Constructor
    public NodeInternal() {
    }

    /**
     * Leaves domain, data source and both dates null, and validate later replaces an invalid data
     * source Id.
     */
    public NodeInternal(Id parentId, String batchUid, String name, String description) {
        _parentId = parentId;
        _batchUid = batchUid;
        _name = name;
        _description = description;
    }

    public Id getParentId() {
        return _parentId;
    }

    public void setParentId(Id parentId) {
        _parentId = parentId;
    }

    /**
	 * Get domain Id
	 * @return Domain Id
	 */
	public Id getDomainId()
	{
		return _domainId;
	}

	/**
	 * Set domain Id
	 * @param domainId
	 */
	public void setDomainId(Id domainId)
	{
		_domainId = domainId;
	}

    /**
     * Marks batch UID as required for validation, using the required message of the
     * data_validation bundle; validate itself does not check it.
     */
    @NotNull(bundle = "data_validation", message = "required")
    public String getBatchUid() {
        return _batchUid;
    }
    
    public void setBatchUid(String batchUid) {
        _batchUid = batchUid;
    }
  
    @NotNull(bundle = "data_validation", message = "required")
    public String getName() {
        return _name;
    }
    
    public void setName(String name) {
        _name = name;
    }
    
    public String getDescription() {
        return _description;
    }

    public void setDescription(String description) {
        _description = description;
    }
    
    public void setDataSourceId(Id dataSourceId) {
      _dataSourceId = dataSourceId;
    }

    public Id getDataSourceId() {
        return _dataSourceId;
    }
    
    public String getParentName() {
        return _parentName;
    }
    
    public void setParentName(String parentName) {
        _parentName = parentName;
    }
    
    public Calendar getCreatedDate() {
      return _dtcreated;
    }
    
    public void setCreatedDate(Calendar dtcreated) {
      _dtcreated = dtcreated;
    }
    
    public Calendar getModifiedDate() {
       return _dtmodified;
    }
    
    public void setModifiedDate(Calendar dtmodified) {
      _dtmodified= dtmodified;
    }
    
    /**
     * The bean's identifier becomes the batch UID, and its node Id, data source and parent name
     * are copied, while domain and both dates stay null.
     */
    public static NodeInternal parseNode(Node nodeBean){
      NodeInternal node = new NodeInternal(nodeBean.getParentId(), nodeBean.getIdentifier(), nodeBean.getName(), nodeBean.getDescription());
      node.setId(nodeBean.getNodeId());
      node.setDataSourceId(nodeBean.getDataSourceId());
      node.setParentName(nodeBean.getParentName());
      return node;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        
        NodeInternal that = (NodeInternal) o;
        
        // Requires the superclass to agree and batch UID, domain, parent, data source, name,
        // description and parent name to match; nodes that differ only in their dates compare
        // equal.
        return new EqualsBuilder().appendSuper(super.equals(o)).append(getBatchUid(), that.getBatchUid()).append(
                getDomainId(), that.getDomainId()).append(getParentId(), that.getParentId()).append(getDataSourceId(),
                that.getDataSourceId()).append(getName(), that.getName()).append(getDescription(),
                that.getDescription()).append(getParentName(), that.getParentName()).isEquals();
    }
    
    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal nodes get equal hashes;
        // HashCodeBuilder needs odd seeds, and 9 and 19 are both odd.
        return new HashCodeBuilder(9, 19).appendSuper(super.hashCode()).append(_batchUid).append(_domainId).append(
                _parentId).append(_dataSourceId).append(_name).append(_description).append(_parentName).toHashCode();
    }
    
    /**
     * Builds a multi-line dump with one field per line, split by the platform line separator.
     */
    public String toString()
    {
        StringBuilder strMessage = new StringBuilder();
        String strLineSep = PlatformUtil.EOL();
        
        strMessage.append("------------------------------------------------" + strLineSep);
        strMessage.append(" Object Type: " + getDataType().getName() + strLineSep);
        strMessage.append("------------------------------------------------" + strLineSep);
        strMessage.append("id=" + this.getId() + strLineSep);
        strMessage.append("parentId=" + this._parentId + strLineSep);
        strMessage.append("domainId=" + this._domainId + strLineSep);
        strMessage.append(strLineSep);
        strMessage.append("name=" + this._name + strLineSep);
        strMessage.append("batchUid=" + this._batchUid + strLineSep);
        strMessage.append("dataSourceId=" + this._dataSourceId + strLineSep);
        strMessage.append("description=" + this._description + strLineSep);
        strMessage.append("parentName=" + this._parentName + strLineSep);
        strMessage.append("dtcreated=" + this._dtcreated + strLineSep);
        strMessage.append("dtmodified=" + this._dtmodified + strLineSep);
        return strMessage.toString();
    }
    
    /**
     * Passes Id, parent, data source, batch UID, name, description, parent name and both dates to
     * the Node constructor; the domain Id is not among them.
     */
    public static Node parseNodeBean(NodeInternal node){
      Node nodeBean = new Node(node.getId(), node.getParentId(), node.getDataSourceId(), node.getBatchUid(),
          node.getName(), node.getDescription(), node.getParentName(), node.getCreatedDate(), node.getModifiedDate());
      return nodeBean;
    }

    @Override
    public void validate() throws ValidationException {
        Id dsId = getDataSourceId();
        // For example, a node with an invalid data source Id leaves here with BbDataSource Id 2,
        // while a valid Id is kept.
        if (!Id.isValid(dsId)) {
            // if data source is invalid, fall back to data source id 2
            setDataSourceId(Id.toId(BbDataSource.DATA_TYPE, 2L));
        }
        
    }
}
