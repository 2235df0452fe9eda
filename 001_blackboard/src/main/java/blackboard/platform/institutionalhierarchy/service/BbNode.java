/*
 * Adapts a Node to the BbObject attribute model. The Node constructor copies each non-null Node
 * field into a named attribute and keeps that Node as a baseline. getNode then writes back only
 * the attributes whose values differ from that baseline. The baseline is state shared by both
 * directions, and getNode(Node) replaces it.
 */
package blackboard.platform.institutionalhierarchy.service;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

import org.apache.commons.lang.ObjectUtils;

public class BbNode extends BbObject
{
  /**
   * Baseline that getNode compares the attributes against; it is an empty Node until a Node
   * reaches a constructor or getNode(Node).
   */
  private Node _origNode;

  private static final long serialVersionUID = -8817715046343223893L;

  public BbNode()
  {
    this._origNode = new Node();
    // Every Id attribute starts as Id.UNSET_ID and every string attribute starts as null;
    // createdDate and modifiedDate are not seeded here.
    this._bbAttributes.setId("nodeId", Id.UNSET_ID);
    this._bbAttributes.setId("parentNodeId", Id.UNSET_ID);
    this._bbAttributes.setId("dataSourceId", Id.UNSET_ID);
    this._bbAttributes.setString("identifier", null);
    this._bbAttributes.setString("name", null);
    this._bbAttributes.setString("description", null);
    this._bbAttributes.setString("parentName", null);
  }

  public BbNode(Node node)
  {
    // The default constructor runs first, so a field that is null on the Node keeps its seeded
    // default: a Node with no parent leaves parentNodeId at Id.UNSET_ID.
    this();
    // A null Node yields the same object as the default constructor, with an empty baseline.
    if (null == node) {
      return;
    }

    if (null != node.getNodeId())
      this._bbAttributes.setId("nodeId", node.getNodeId());
    if (null != node.getParentId()) {
      this._bbAttributes.setId("parentNodeId", node.getParentId());
    }
    if (null != node.getDataSourceId())
      this._bbAttributes.setId("dataSourceId", node.getDataSourceId());
    if (null != node.getIdentifier())
      this._bbAttributes.setString("identifier", node.getIdentifier());
    if (null != node.getName())
      this._bbAttributes.setString("name", node.getName());
    if (null != node.getDescription()) {
      this._bbAttributes.setString("description", node.getDescription());
    }
    if (null != node.getParentName()) {
      this._bbAttributes.setString("parentName", node.getParentName());
    }
    if (null != node.getCreatedDate())
      this._bbAttributes.setCalendar("createdDate", node.getCreatedDate());
    if (null != node.getModifiedDate())
      this._bbAttributes.setCalendar("modifiedDate", node.getModifiedDate());
    // Stored last, so later getNode calls compare against the Node this object was built from.
    this._origNode = node;
  }

  public Node getNode()
  {
    // The result is a fresh Node that holds only the attributes differing from the baseline;
    // fields that still match stay null on it.
    return getNode(null);
  }

  public Node getNode(Node node)
  {
    if (null == node) {
      node = new Node();
    }
    else {
      // The given Node becomes the baseline for this and later calls, so only fields where it
      // differs from the attributes are overwritten and the rest keep their own values.
      this._origNode = node;
    }
    // ObjectUtils.equals treats two nulls as equal, so no write happens then; likewise a name
    // attribute of "Math" against a baseline name of "Math" skips setName.
    if (!ObjectUtils.equals(this._origNode.getNodeId(), this._bbAttributes.getId("nodeId"))) {
      node.setNodeId(this._bbAttributes.getId("nodeId"));
    }
    if (!ObjectUtils.equals(this._origNode.getParentId(), this._bbAttributes.getId("parentNodeId")))
      node.setParentId(this._bbAttributes.getId("parentNodeId"));
    if (!ObjectUtils.equals(this._origNode.getDataSourceId(), this._bbAttributes.getId("dataSourceId")))
      node.setDataSourceId(this._bbAttributes.getId("dataSourceId"));
    if (!ObjectUtils.equals(this._origNode.getIdentifier(), this._bbAttributes.getString("identifier")))
      node.setIdentifier(this._bbAttributes.getString("identifier"));
    if (!ObjectUtils.equals(this._origNode.getName(), this._bbAttributes.getString("name"))) {
      node.setName(this._bbAttributes.getString("name"));
    }
    if (!ObjectUtils.equals(this._origNode.getDescription(), this._bbAttributes.getString("description"))) {
      node.setDescription(this._bbAttributes.getString("description"));
    }
    if (!ObjectUtils.equals(this._origNode.getParentName(), this._bbAttributes.getString("parentName"))) {
      node.setParentName(this._bbAttributes.getString("parentName"));
    }
    if (!ObjectUtils.equals(this._origNode.getCreatedDate(), this._bbAttributes.getCalendar("createdDate"))) {
      node.setCreatedDate(this._bbAttributes.getCalendar("createdDate"));
    }
    if (!ObjectUtils.equals(this._origNode.getModifiedDate(), this._bbAttributes.getCalendar("modifiedDate"))) {
      node.setModifiedDate(this._bbAttributes.getCalendar("modifiedDate"));
    }
    return node;
  }

  public DataType getDataType()
  {
    // Reports Node, not BbNode, as the data type.
    return new DataType(Node.class);
  }
}
