/*
 * Stores notification method settings per course as nested maps keyed by course pk, source type,
 * event type and method type, and answers whether a method is enabled for one combination. Before
 * the lookup, an event type is translated to the event type its settings are registered under. The
 * translation uses a per-source-type map loaded once when the class initializes.
 */
package blackboard.platform.nautilus.internal;

import blackboard.persist.Id;
import blackboard.persist.PkId;
import blackboard.platform.nautilus.service.impl.DiscoverableModuleFactory;
import blackboard.platform.nautilus.service.impl.NautilusToolbox;
import blackboard.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds NotificationMethodSettings per course, keyed by source type, event type and method type.
 */
public class NautilusMethodSettingComposite
{
  public void addCourseMethodSettings(Id courseId, Map<String, Map<String, Map<String, NotificationMethodSetting>>> methodSettings)
  {
    // The Id must be valid and a PkId, since its numeric key becomes the map key. A null or empty
    // map is ignored and leaves any earlier settings for that course in place, while a non-empty
    // one replaces them.
    NautilusToolbox.assertParam(Id.isValid(courseId), "courseId", "Invalid courseId");
    if (methodSettings == null || methodSettings.size() <= 0)
    {
      return;
    }

    long courseIdL = ((PkId) courseId).getKey();
    _methodSettings.put(courseIdL, methodSettings);    
  }

  public boolean isMethodEnabled(String methodTypeKey, long courseId, String sourceType, String eventType)
  {
    // Only the event type is translated; the source type is looked up as given.
    String translatedEventType = getEventTypeRegisteredWithSettings(sourceType, eventType);

    boolean methodEnabled = false;
    Map<String, Map<String, Map<String, NotificationMethodSetting>>> sourceTypes = _methodSettings.get(courseId);
    if (sourceTypes != null && sourceTypes.size() > 0)
    {
      Map<String, Map<String, NotificationMethodSetting>> eventTypes = sourceTypes.get(sourceType);
      if (eventTypes != null && eventTypes.size() > 0)
      {
        Map<String, NotificationMethodSetting> methodTypes = eventTypes.get(translatedEventType);
        if (methodTypes != null && methodTypes.size() > 0)
        {
          NotificationMethodSetting nms = methodTypes.get(methodTypeKey);
          // A missing level anywhere gives false. The one exception: when the event type has
          // settings but none for this method, the key ALL-METHOD counts as enabled.
          if (nms != null)
          {
            methodEnabled = nms.getIsEnabled();
          }
          else if (methodTypeKey.equals("ALL-METHOD"))
          {
            methodEnabled = true;
          }
        }
      }
    }

    return methodEnabled;
  }

  public boolean hasSettings()
  {
    return !_methodSettings.isEmpty();
  }

  private String getEventTypeRegisteredWithSettings(String sourceType, String eventType)
  {
    // Falls back to the original event type when the source type has no translations or none for
    // this event type.
    String settingEventType = eventType;
    Map<String, String> eventTypes = _sourceTypeToEventTypeTranslationMap.get(sourceType);
    if (eventTypes != null && eventTypes.size() > 0)
    {
      settingEventType = eventTypes.get(eventType);
      if (StringUtil.isEmpty(settingEventType))
      {
        settingEventType = eventType;
      }
    }

    return settingEventType;
  }  

  private final Map<Long, Map<String, Map<String, Map<String, NotificationMethodSetting>>>> _methodSettings =
      new HashMap<Long, Map<String, Map<String, Map<String, NotificationMethodSetting>>>>();

  /**
   * Per source type, maps an event type to the event type its settings are registered under.
   */
  private static Map<String, Map<String, String>> _sourceTypeToEventTypeTranslationMap = null;

  static
  {
    Map<String, Map<String, String>> temp = DiscoverableModuleFactory.getEventTypeToSettingsEventTypeMap();
    _sourceTypeToEventTypeTranslationMap = temp;
  }
}
