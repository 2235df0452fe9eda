/*
 * Static helpers for null-tolerant collection work: reflective keying of objects into a map,
 * null-skipping adds, typed array conversion, fixed-size chunking, JSON conversion and an
 * order-free membership comparison. The methods hold no state. The array and no-map `index`
 * overloads only adapt their arguments and hand off to the collection-plus-map version, which does
 * the reflection.
 */
package blackboard.util;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;

public class CollectionUtils
{
  public static Map<Object, Object> index(Object[] objects, String keyMethod)
    throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
  {
    Map<Object, Object> output = new HashMap<Object, Object>();
    return index(objects, keyMethod, output);
  }

  public static Map<Object, Object> index(Object[] objects, String keyMethod, Map<Object, Object> output)
    throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
  {
    Collection<Object> objs = Arrays.asList(objects);
    return index(objs, keyMethod, output);
  }

  public static Map<Object, Object> index(Collection<Object> objects, String keyMethod)
    throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
  {
    Map<Object, Object> output = new HashMap<Object, Object>();
    return index(objects, keyMethod, output);
  }

  public static Map<Object, Object> index(Collection<Object> objects, String keyMethod, Map<Object, Object> output)
    throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
  {
    // A null map is replaced, so callers may pass null and still get back a filled map.
    if (null == output)
      output = new HashMap<Object, Object>();

    // key each object by the result of its no-arg keyMethod
    for (Object obj : objects) {
      Class<?> clazz = obj.getClass();
      // The method is looked up on each object's own runtime class, so mixed classes work as long
      // as each exposes a public no-arg method of that name; otherwise `NoSuchMethodException` is
      // thrown.
      Method m = clazz.getMethod(keyMethod, (Class[])null);
      // Equal keys overwrite: objects keyed "a", "b", "a" give two entries, with the third object
      // stored under "a".
      output.put(m.invoke(obj, (Object[])null), obj); }
    return output;
  }

  public static boolean isEmpty(Collection<?> collection)
  {
    return (collection == null) || (collection.isEmpty());
  }

  public static boolean notEmpty(Collection<?> collection)
  {
    return !isEmpty(collection);
  }

  @SuppressWarnings("unchecked")
  public static <T> void add(Collection<T> collection, Object item)
  {
    // Null items are dropped; the cast is unchecked, so a wrong type only fails later, when
    // elements are read.
    if (item != null)
    {
      collection.add((T) item);
    }
  }

  public static <T> void add(Collection<T> collection, Collection<T> supplement)
  {
    if (supplement != null)
    {
      collection.addAll(supplement);
    }
  }

  @SuppressWarnings("unchecked")
  public static <T> T[] toArray(List<T> list)
  {
    if ((list != null) && (!list.isEmpty())) {
      T e = list.get(0);
      Class<?> type = e.getClass();
      // The type widens to the nearest superclass that fits every non-null item: starting from
      // Integer, a Long moves it up to Number. Null items are skipped.
      for (T item : list) {
        while ((item != null) && (!type.isInstance(item))) {
          type = type.getSuperclass();
        }
      }
      // The array is created with the found runtime type, not Object[], so callers can hold it as
      // a typed array.
      return list.toArray((T[])Array.newInstance(type, list.size()));
    }

    // A null or empty list gives null rather than an empty array.
    return null;
  }

  public static <T> List<List<T>> splitListIntoGroups(List<T> itemsToSplit, int maxListSize)
  {
    if (null == itemsToSplit) {
      return null;
    }

    if (maxListSize <= 0) {
      throw new IllegalArgumentException("Bad maxListSize: " + maxListSize);
    }

    List<List<T>> result = new ArrayList<List<T>>();

    int listSize = itemsToSplit.size();

    // With 5 items and a size of 2, this produces ranges [0,2), [2,4) and [4,5).
    int startIndex = 0; for (int endIndex = 0; startIndex < listSize; startIndex = endIndex)
    {
      endIndex += maxListSize;
      if (endIndex >= listSize) {
        endIndex = listSize;
      }

      // Each group is a `subList` view backed by the input list, not a copy.
      result.add(itemsToSplit.subList(startIndex, endIndex));
    }

    return result;
  }

  public static JSONArray toJSONArray(Collection<String> items)
  {
    return JSONArray.fromObject(items);
  }

  public static <T> boolean hasSameItems(Collection<T> collection1, Collection<T> collection2)
  {
    if ((null == collection1) || (null == collection2)) {
      return false;
    }

    // Only membership is compared, so counts and order are ignored: [a, a, b] and [b, a] match.
    for (T t : collection1) {
      if (!collection2.contains(t)) {
        return false;
      }
    }

    for (T t : collection2) {
      if (!collection1.contains(t)) {
        return false;
      }
    }

    return true;
  }
}
