package blackboard.platform.validation.service.impl;

import blackboard.platform.validation.constraints.Length;
import blackboard.platform.validation.constraints.NotEmpty;
import blackboard.platform.validation.constraints.NotNull;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The constrained getters and fields of a class, found once and cached per class.
 */
public class ConstrainedClass
{
  /**
   * Keyed by Class, so each entry keeps its class and loader reachable until flushCache drops it.
   */
  private static final Map<Class<?>, ConstrainedClass> CACHE = new ConcurrentHashMap<Class<?>, ConstrainedClass>();

  /** A getter or field with at least one constraint annotation. */
  public static class Member
  {
    private final String _name;
    private final AccessibleObject _member;

    Member(String name, AccessibleObject member)
    {
      _name = name;
      _member = member;
    }

    public String getName()
    {
      return _name;
    }

    public <A extends java.lang.annotation.Annotation> A getAnnotation(Class<A> type)
    {
      return _member.getAnnotation(type);
    }

    public Object getValue(Object target) throws ReflectiveOperationException
    {
      // Lets private getters and fields be read; it is set again on every read.
      _member.setAccessible(true);
      // Invoked with no arguments, since the constructor keeps only zero-parameter methods.
      return (_member instanceof Method) ? ((Method) _member).invoke(target) : ((Field) _member).get(target);
    }
  }

  private final List<Member> _members = new ArrayList<Member>();

  private ConstrainedClass(Class<?> clazz)
  {
    // Walks up to but not including Object, so inherited members count; a getter annotated in both
    // a class and its superclass is listed once per class.
    for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass())
    {
      for (Method m : c.getDeclaredMethods())
      {
        // Any annotated no-argument method qualifies, whatever its name; annotated methods with
        // parameters are skipped.
        if (m.getParameterTypes().length == 0 && isConstrained(m))
        {
          _members.add(new Member(propertyName(m.getName()), m));
        }
      }
      for (Field f : c.getDeclaredFields())
      {
        if (isConstrained(f))
        {
          _members.add(new Member(f.getName(), f));
        }
      }
    }
  }

  private static boolean isConstrained(AccessibleObject o)
  {
    return o.isAnnotationPresent(Length.class) || o.isAnnotationPresent(NotNull.class)
           || o.isAnnotationPresent(NotEmpty.class);
  }

  private static String propertyName(String getter)
  {
    // getTitle gives title and isRemote gives remote; a name without either prefix, such as size,
    // stays size.
    String n = getter.startsWith("get") ? getter.substring(3) : getter.startsWith("is") ? getter.substring(2) : getter;
    // A bare get or is is kept whole rather than becoming an empty name.
    return n.isEmpty() ? getter : Character.toLowerCase(n.charAt(0)) + n.substring(1);
  }

  public static ConstrainedClass forClass(Class<?> clazz)
  {
    // Two threads may build the same entry at once; both build the same member list, and the later
    // put replaces the earlier.
    ConstrainedClass cc = CACHE.get(clazz);
    if (cc == null)
    {
      cc = new ConstrainedClass(clazz);
      CACHE.put(clazz, cc);
    }
    return cc;
  }

  public List<Member> getMembers()
  {
    return _members;
  }

  /** Drops the cached classes loaded by the class loader, so it can be collected. */
  public static void flushCache(ClassLoader classLoader)
  {
    // ConcurrentHashMap iterators allow remove and do not throw when the map changes during
    // iteration.
    for (Iterator<Class<?>> it = CACHE.keySet().iterator(); it.hasNext();)
    {
      // Identity comparison: only classes defined by exactly this loader are dropped, not those of
      // its parent or child loaders.
      if (it.next().getClassLoader() == classLoader)
      {
        it.remove();
      }
    }
  }
}
