/*
 * Mutable value holder for one hierarchy node: its Id, parent Id, data source Id, identifier,
 * name, description, parent name and created and modified times. Shorter constructors chain to the
 * nine-argument one, passing null for every field they omit. A copy constructor rebuilds the Ids
 * from their external strings. Equality and hash codes cover the seven non-date fields, so two
 * nodes that differ only in timestamps are equal.
 */
package blackboard.platform.institutionalhierarchy.service;

import blackboard.data.datasource.BbDataSource;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.api.Visibility;
import blackboard.platform.api.Volatility;
import blackboard.platform.institutionalhierarchy.NodeInternal;

import java.util.Calendar;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

@PublicAPI(visibility=Visibility.Documented, volatility = Volatility.Stable)
public class Node
{
  private Id _nodeId;
  private Id _parentId;
  private Id _dataSourceId;
  private String _identifier;
  private String _name;
  private String _description;
  private String _parentName;
  private Calendar _dtcreated;
  private Calendar _dtmodified;

  public Node()
  {
  }

  /**
   * Leaves nodeId, dataSourceId, parentName and both dates null.
   */
  public Node(Id parentId, String identifier, String name, String description)
  {
    this(null, parentId, null, identifier, name, description, null);
  }

  /**
   * Leaves both dates null.
   */
  public Node(Id nodeId, Id parentId, Id dataSouceId, String identifier, String name,
      String description, String parentName)
  {
    this(nodeId, parentId, dataSouceId, identifier, name, description, parentName,
        null, null);
  }
  
  public Node(Node node)
  {
      // The source node must not be null, because its getters are called directly. Each Id is
      // re-created from its external string with a fixed data type: NodeInternal.DATA_TYPE for
      // node and parent, BbDataSource.DATA_TYPE for the data source; a null Id passes a null
      // string to Id.toId. Strings and Calendars are passed through as references, so both nodes
      // share the same Calendar instances.
      this (Id.toId(NodeInternal.DATA_TYPE, node.getNodeId() == null ? null : node.getNodeId().toExternalString()),
  		     Id.toId(NodeInternal.DATA_TYPE, node.getParentId() == null ? null : node.getParentId().toExternalString()),
	      	 Id.toId(BbDataSource.DATA_TYPE, node.getDataSourceId() == null ? null : node.getDataSourceId().toExternalString()),
	  		 node.getIdentifier(), node.getName(), node.getDescription(), node.getParentName(),
    		 node.getCreatedDate(), node.getModifiedDate());
  }

  /**
   * Assigns every field exactly as given, with no checks; any argument may be null.
   */
  public Node(Id nodeId, Id parentId, Id dataSourceId, String identifier, String name,
      String description, String parentName, Calendar dtcreated, Calendar dtmodified)
  {
    this._nodeId = nodeId;
    this._parentId = parentId;
    this._dataSourceId = dataSourceId;
    this._identifier = identifier;
    this._name = name;
    this._description = description;
    this._parentName = parentName;
    this._dtcreated = dtcreated;
    this._dtmodified = dtmodified;
  }

  public Id getNodeId() {
    return this._nodeId;
  }
  public void setNodeId(Id id) {
    this._nodeId = id;
  }

  public Id getParentId() {
    return this._parentId;
  }
  public void setParentId(Id id) {
    this._parentId = id;
  }

  public String getIdentifier() {
    return this._identifier;
  }
  public void setIdentifier(String id) {
    this._identifier = id;
  }

  public String getName() {
    return this._name;
  }
  public void setName(String name) {
    this._name = name;
  }

  public String getDescription() {
    return this._description;
  }
  public void setDescription(String desc) {
    this._description = desc;
  }
  
  public void setDataSourceId(Id id) {
	  this._dataSourceId = id;
  }
  
  public Id getDataSourceId() {
	  return this._dataSourceId;
  }
  public String getParentName()
  {
    return this._parentName;
  }

  public void setParentName(String parentName)
  {
    this._parentName = parentName;
  }
  
  public Calendar getCreatedDate() {
	  return this._dtcreated;
  }
  
  public void setCreatedDate(Calendar dtcreated) {
	  this._dtcreated = dtcreated;
  }
  
  public Calendar getModifiedDate() {
	  return this._dtmodified;
  }
  
  public void setModifiedDate(Calendar dtmodified) {
	  this._dtmodified = dtmodified;
  }

  public boolean equals(Object other)
  {
    if (this == other) return true;
    // Uses getClass rather than instanceof, so a subclass instance never equals a plain Node.
    if ((other == null) || (getClass() != other.getClass())) return false;

    Node that = (Node)other;

    // Compares seven fields and skips createdDate and modifiedDate, matching the seven fields that
    // hashCode uses.
    return (
      new EqualsBuilder()
      .append(getNodeId(), that.getNodeId())
        .append(getParentId(), that.getParentId())
        .append(getDataSourceId(), that.getDataSourceId())
        .append(getIdentifier(), that.getIdentifier())
        .append(getName(), that.getName())
        .append(getDescription(), that.getDescription())
        .append(getParentName(), that.getParentName())
        .isEquals());
  }

  public int hashCode()
  {
    // Must list the same fields as equals; adding a field to one but not the other lets equal
    // nodes hash differently in hash-based collections.
    return (
      new HashCodeBuilder()
      .append(getNodeId())
        .append(getParentId())
        .append(getDataSourceId())
        .append(getIdentifier())
        .append(getName())
        .append(getDescription())
        .append(getParentName())
        .toHashCode());
  }

  public String toString()
  {
    // Includes the dates, which equals ignores, so two equal nodes can print differently.
    return "Node [_nodeId=" + this._nodeId + ", _parentId=" + this._parentId + 
    	", _dataSourceId=" + this._dataSourceId + 
       ", _identifier=" + this._identifier + ", _name=" + this._name + ", " +
       "_description=" + this._description + ", _parentName=" + this._parentName
       + "_dtcreated" + this._dtcreated + "_dtmodified" + this._dtmodified + "]";
       
  }

}
