package blackboard.data.coursemap;

import blackboard.data.content.Link;
import blackboard.persist.Id;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the course map (the tree of a course's menu and content): its title, icon, view
 * and edit URLs, availability and children. A null child list marks a container whose children
 * are not loaded yet.
 */
public class MapItem
{
  /**
   * Starts empty, so a new item counts as a loaded leaf until setChildren(null) marks it unloaded.
   */
  protected List<MapItem> _children = new ArrayList<MapItem>();

  private final String _title;
  private final String _iconUrl;
  private final String _viewUrl;
  private final String _editUrl;
  private final boolean _isAvailable;
  private final boolean _inLesson;
  /**
   * Both stay null until setLinkInfo is called.
   */
  private Link.ReferredToType _linkType;
  private Id _linkId;

  public MapItem( String title, String iconUrl, String viewUrl, String editUrl, boolean isAvailable,
                  boolean inLesson )
  {
    _title = title;
    _iconUrl = iconUrl;
    _viewUrl = viewUrl;
    _editUrl = editUrl;
    _isAvailable = isAvailable;
    _inLesson = inLesson;
  }

  public String getTitle() { return _title; }
  public String getIconUrl() { return _iconUrl; }
  public String getViewUrl() { return _viewUrl; }
  public String getEditUrl() { return _editUrl; }
  public boolean isAvailable() { return _isAvailable; }
  public boolean isInLesson() { return _inLesson; }

  public List<MapItem> getChildren()
  {
    // The live list, or null while the children are not loaded.
    return _children;
  }

  public void setChildren( List<MapItem> children )
  {
    // Keeps the list as passed, so later changes to it show in the item; null marks the item
    // unloaded.
    _children = children;
  }

  public void addChild( MapItem child )
  {
    // Adding to an unloaded item starts a new list, after which the item counts as loaded with
    // only this child.
    if ( _children == null )
    {
      _children = new ArrayList<MapItem>();
    }
    _children.add( child );
  }

  /**
   * Records the kind and Id of the object the item leads to.
   */
  public void setLinkInfo( Link.ReferredToType linkType, Id linkId )
  {
    _linkType = linkType;
    _linkId = linkId;
  }

  public Link.ReferredToType getLinkType() { return _linkType; }
  public Id getLinkId() { return _linkId; }
}
