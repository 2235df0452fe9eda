/*
 * Gathers what is needed to draw one course's map: content and staff info by id, course TOCs,
 * forums, collaboration sessions, groups, blogs and per-user content status. Content, staff info
 * and per-user status sit in concurrent maps, while the lists and flags are plain fields set by
 * whoever fills the object. Availability questions go to MapItemUtil together with the stored
 * maps.
 */
package blackboard.data.coursemap.impl;

import blackboard.collab.data.CollabSession;
import blackboard.data.content.Content;
import blackboard.data.content.ContentStatus;
import blackboard.data.content.StaffInfo;
import blackboard.data.course.Course;
import blackboard.data.course.Group;
import blackboard.data.discussionboard.Forum;
import blackboard.data.navigation.CourseToc;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.blog.Blog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CourseMapData
{
  private final Course _course;
  /**
   * Flag stored for callers; nothing in this class reads it.
   */
  private boolean _containsEntireMap;
  private boolean _isModulePageEnabled;
  private final Map<Id, Content> _contentMap;
  private final Map<Id, StaffInfo> _staffInfoMap;
  private StaffInfo _rootStaffInfo;
  private List<CourseToc> _courseTocs;
  private List<Forum> _forums;
  private List<CollabSession> _collabSessions;
  private List<Group> _groups;
  private List<Blog> _blogs;
  /**
   * The outer key is the user id and the inner key is the content id.
   */
  private final Map<Id, Map<Id, ContentStatus>> _userContentStatusMap;

  public CourseMapData(Course course)
  {
    this._course = course;
    this._contentMap = new ConcurrentHashMap<Id, Content>();
    this._staffInfoMap = new ConcurrentHashMap<Id, StaffInfo>();
    this._userContentStatusMap = new ConcurrentHashMap<Id, Map<Id, ContentStatus>>();
  }

  public void addContent(Content c) {
    // A second item with the same id replaces the first. ConcurrentHashMap rejects null keys and
    // values, so the content and its id must be non-null.
    this._contentMap.put(c.getId(), c);
  }

  public Content getContent(Id contentId) {
    if (contentId == null) {
      return null;
    }
    return this._contentMap.get(contentId);
  }

  public Map<Id, Content> getContentMap() {
    // Returns the live map, not a copy, so changes made through it show up in this data.
    return this._contentMap;
  }

  public boolean isContentAvailable(Id contentId, Id userId) {
    // The user's status map is null when userId is null or no map was stored, and MapItemUtil
    // receives it that way.
    return MapItemUtil.isContentAvailable(contentId, this._contentMap, getUserContentStatusMap(userId));
  }

  public Map<Id, ContentStatus> getUserContentStatusMap(Id userId) {
    if (userId == null) {
      return null;
    }
    return this._userContentStatusMap.get(userId);
  }

  /**
   * A null user id is ignored, and a null status map removes that user's entry, since
   * ConcurrentHashMap could not store a null value.
   */
  public void setUserContentStatusMap(Id userId, Map<Id, ContentStatus> contentStatus) {
    if (userId == null) {
      return;
    }
    if (contentStatus != null)
      this._userContentStatusMap.put(userId, contentStatus);
    else
      this._userContentStatusMap.remove(userId);
  }

  public ContentStatus getContentStatus(Id contentId, Id userId)
  {
    ContentStatus result = null;

    Map<Id, ContentStatus> userStatusMap = getUserContentStatusMap(userId);
    if (userStatusMap != null) {
      result = userStatusMap.get(contentId);
    }

    // Never returns null: with no stored status, a new ContentStatus carrying only the content id
    // is returned, and it is not saved.
    if (result == null) {
      result = new ContentStatus();
      result.setContentId(contentId);
    }
    return result;
  }

  public void addStaffInfo(StaffInfo staffInfo) {
    this._staffInfoMap.put(staffInfo.getId(), staffInfo);
  }

  public StaffInfo getStaffInfo(Id staffInfoId) {
    if (staffInfoId == null) {
      return null;
    }
    return this._staffInfoMap.get(staffInfoId);
  }

  public Map<Id, StaffInfo> getStaffInfoMap() {
    return this._staffInfoMap;
  }

  public boolean isStaffInfoAvailable(Id staffInfoId)
  {
    // A PersistenceException counts as unavailable; an unknown or null id passes a null StaffInfo
    // to MapItemUtil.
    try {
      return MapItemUtil.isStaffInfoAvailable(getStaffInfo(staffInfoId), this._staffInfoMap);
    } catch (PersistenceException e) {
    }
    return false;
  }

  public boolean isContainsEntireMap()
  {
    return this._containsEntireMap;
  }

  public void setContainsEntireMap(boolean containsEntireMap) {
    this._containsEntireMap = containsEntireMap;
  }

  public boolean isModulePageEnabled() {
    return this._isModulePageEnabled;
  }

  public void setModulePageEnabled(boolean isModulePageEnabled) {
    this._isModulePageEnabled = isModulePageEnabled;
  }

  public Course getCourse() {
    return this._course;
  }

  public StaffInfo getRootStaffInfo() {
    return this._rootStaffInfo;
  }

  public void setRootStaffInfo(StaffInfo rootStaffInfo) {
    // The root staff info is also registered in the staff info map, so it must be non-null and
    // have an id.
    this._rootStaffInfo = rootStaffInfo;
    addStaffInfo(rootStaffInfo);
  }

  public List<CourseToc> getCourseTocs() {
    return this._courseTocs;
  }

  public void setCourseTocs(List<CourseToc> courseTocs) {
    this._courseTocs = courseTocs;
  }

  public List<Forum> getForums() {
    return this._forums;
  }

  public void setForums(List<Forum> forums) {
    this._forums = forums;
  }

  public List<CollabSession> getCollabSessions() {
    return this._collabSessions;
  }

  public void setCollabSessions(List<CollabSession> collabSessions) {
    this._collabSessions = collabSessions;
  }

  public List<Group> getGroups() {
    return this._groups;
  }

  public void setGroups(List<Group> groups) {
    this._groups = groups;
  }

  public List<Blog> getBlogs() {
    return this._blogs;
  }

  public void setBlogs(List<Blog> blogs) {
    this._blogs = blogs;
  }
}
