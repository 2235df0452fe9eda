/*
 * Caches values as attributes of the current platform context, under keys built from a prefix, a
 * method name and a caller key. `getCachedObject` returns a stored value when its type fits and
 * otherwise calls the supplier and stores the result. Branding lookups, tab group ids and course
 * LMS integration holders all go through the same store. The short overloads fill in the
 * "ContextCachingLoader." prefix.
 */
package blackboard.util;

import blackboard.persist.Id;
import blackboard.platform.branding.common.Branding;
import blackboard.platform.branding.service.BrandingManager;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.integration.service.impl.CourseIntegrationManagerImpl;

import com.google.common.base.Supplier;

public class ContextCachingLoader
{
  private static final String COURSE_LMS_INTEGRATION_METHOD = "getCourseLmsIntegration";
  public static final String MY_PREFIX = "ContextCachingLoader.";
  private static final String TABTABGROUPMETHOD = "getTabTabGroupId";

  public static Branding loadBrandingByHostAndUserId(final String host, final Id userId)
  {
    // Host "h" and a user id give a key such as "h:::" followed by the id's external string.
    String key = new BrandingKey(host, userId).toString();
    String method = "loadBrandingByHostAndUserId";
    Supplier<Branding> brandingSupplier = new Supplier<Branding>()
    {
      public Branding get() {
        return BrandingManager.Factory.getInstance().getBrandingByHostNameAndUser(host, userId);
      }
    };
    // The literal prefix is the same as `MY_PREFIX`.
    return getCachedObject(Branding.class, "ContextCachingLoader.", method, key, brandingSupplier);
  }

  @SuppressWarnings("unchecked")
  public static <T> T getCachedObject(Class<T> clazz, String prefix, String method, String key, Supplier<T> objectSupplier) {
    Object object = retrieveObjectFromContext(prefix, method, key);
    // A stored value of another type counts as a miss and gets replaced.
    if ((null != object) && 
      (object.getClass().isAssignableFrom(clazz) || clazz.isInstance(object))) {
      return (T) object;
    }

    // On a miss the supplier runs and its result is stored even when null. A stored null is read
    // back as a miss, so the supplier runs again next time.
    T rv = objectSupplier.get();
    attachObjectToContext(prefix, method, key, rv);

    return rv;
  }

  public static String getTabTabGroupId(String tabHandle)
  {
    // A non-String stored under this key would throw `ClassCastException` here.
    return (String)retrieveObjectFromContext("getTabTabGroupId", tabHandle);
  }

  public static void saveTabTabGroupId(String tabHandle, String tabTabGroupId)
  {
    attachObjectToContext("getTabTabGroupId", tabHandle, tabTabGroupId);
  }

  private static void attachObjectToContext(String method, String key, Object object)
  {
    attachObjectToContext("ContextCachingLoader.", method, key, object);
  }

  public static void attachObjectToContext(String prefix, String method, String key, Object object)
  {
    String actualKey = getKey(prefix, method, key);
    getContext().setAttribute(actualKey, object);
  }

  private static Object retrieveObjectFromContext(String method, String key)
  {
    return retrieveObjectFromContext("ContextCachingLoader.", method, key);
  }

  public static Object retrieveObjectFromContext(String prefix, String method, String key) {
    String actualKey = getKey(prefix, method, key);
    return getContext().getAttribute(actualKey);
  }

  private static String getKey(String prefix, String method, String key) {
    // For example, prefix "ContextCachingLoader.", method "getTabTabGroupId" and key "t1" give
    // "ContextCachingLoader.getTabTabGroupId:t1".
    return prefix + method + ":" + key;
  }

  private static Context getContext() {
    // The context is fetched on every call, so reads and writes act on whichever context is
    // current at that moment.
    Context context = ContextManagerFactory.getInstance().getContext();
    return context;
  }

  public static CourseIntegrationManagerImpl.CourseLmsIntegrationHolder getCourseLmsIntegration(Id courseId)
  {
    // The course id's external string is the key, so save and read must use the same id form.
    return (CourseIntegrationManagerImpl.CourseLmsIntegrationHolder)
      retrieveObjectFromContext("getCourseLmsIntegration", courseId
      .toExternalString());
  }

  public static void saveCourseLmsIntegration(Id courseId, CourseIntegrationManagerImpl.CourseLmsIntegrationHolder cli)
  {
    attachObjectToContext("getCourseLmsIntegration", courseId
      .toExternalString(), cli);
  }

  private static class BrandingKey
  {
    private final String _host;
    private final Id _id;

    public BrandingKey(String host, Id id)
    {
      this._host = host;
      this._id = id;
    }

    @Override
    public String toString()
    {
      return this._host + ":::" + this._id.toExternalString();
    }
  }
}
