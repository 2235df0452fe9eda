/*
 * Reads and writes object state by reflection, either through JavaBeans properties found by the
 * Introspector or directly through declared fields. The property methods look up a
 * PropertyDescriptor by its exact name and invoke its read or write method. The field methods walk
 * up the superclass chain and remember each result per class in a soft-referenced cache.
 * getPrivateField then marks the field accessible for getFieldValue and setFieldValue, and
 * flushCache drops the whole cache.
 */
package blackboard.util;

import blackboard.persist.PersistenceException;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReflectionUtil
{
    
    public final static Class<?> findClassByName(String name) throws ClassNotFoundException
    {
        try
        {
            // The one-argument form uses this class's own loader and initializes the class it
            // finds; the fallback passes false, so a class found only through the context loader
            // is loaded but not initialized.
            return Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            // If the class can't be found in the classpath, try using the Context
            // classloader
            return Class.forName(name, false, Thread.currentThread().getContextClassLoader());
        }
    }
    
    public static Object getPropertyValue(String property, Object obj) throws PersistenceException
    {
        Object value = null;
        // Every failure ends up in the catch and is rethrown as PersistenceException naming the
        // property and the object, including a name with no matching descriptor and a property
        // without a getter.
        try
        {
            PropertyDescriptor descriptor = getPropertyDescriptor(obj, property);
            Method readMethod = descriptor.getReadMethod();
            value = readMethod.invoke(obj);
        }
        catch (Exception e)
        {
            throw new PersistenceException("Could not get property value [" + property + "] on object " + obj, e);
        }
        return value;
    }
    
    public static void setPropertyValue(String property, Object obj, Object value) throws PersistenceException
    {
        // The value must fit the write method's parameter type, or invoke throws; that error, like
        // a missing setter, is wrapped in the same PersistenceException.
        try
        {
            PropertyDescriptor descriptor = getPropertyDescriptor(obj, property);
            Method writeMethod = descriptor.getWriteMethod();
            writeMethod.invoke(obj, value);
        }
        catch (Exception e)
        {
            throw new PersistenceException("Could not find set method for property [" + property + "] on object " + obj, e);
        }
    }
    
    /**
     * Find the getter method for the given bean property and object.
     * 
     * @return the methode that gets the value of property
     */
    public static Method getPropertyGetter(String property, Object obj) throws IntrospectionException
    {
        PropertyDescriptor descriptor = getPropertyDescriptor(obj, property);
        return descriptor.getReadMethod();
    }
    
    public static Method getPropertySetter(String property, Object obj) throws IntrospectionException
    {
        PropertyDescriptor descriptor = getPropertyDescriptor(obj, property);
        return descriptor.getWriteMethod();
    }
    
    public static PropertyDescriptor getPropertyDescriptor(Object obj, String property)
                    throws IntrospectionException
    {
        Class<?> objClass = obj.getClass();
        // The Introspector reports inherited properties as well, and matching is exact and
        // case-sensitive, so getFirstName is found only as "firstName"; when nothing matches, the
        // method returns null.
        BeanInfo bean = Introspector.getBeanInfo(objClass);
        PropertyDescriptor[] pds = bean.getPropertyDescriptors();
        for (PropertyDescriptor d : pds)
        {
            if (d.getName().equals(property)) { return d; }
        }
        return null;
    }
    
    /**
     * Returns the value of a private field set on an object.
     */
    public static Object getFieldValue(String fieldName, Object obj) throws NoSuchFieldException, IllegalAccessException
    {
        Field field = getPrivateField(obj.getClass(), fieldName);
        return field.get(obj);
    }
    
    /**
     * Sets the value of a private field on an object.
     */
    public static void setFieldValue(String fieldName, Object obj, Object value) throws NoSuchFieldException, IllegalAccessException
    {
        Field field = getPrivateField(obj.getClass(), fieldName);
        field.set(obj, value);
    }
    
    /**
     * Retrieve a field instance given the class and field name 
     * 
     * @return the field
     */
    public final static Field getField(Class<?> clazz, String fieldName) throws NoSuchFieldException
    {
        // Each class has its own name-to-field map, and a field found on a superclass is stored in
        // the subclass's map too, so later lookups on that subclass skip the walk up the
        // hierarchy.
        Map<String, Field> fieldCache = FieldCache.getInstance().getCache(clazz);
        
        Field field = fieldCache.get(fieldName);
        if (null == field)
        {
            try
            {
                // getDeclaredField finds fields of any visibility, but only those declared on this
                // exact class.
                field = clazz.getDeclaredField(fieldName);
            }
            catch(NoSuchFieldException nsfe)
            {
                // we will search the superclass hierarchy for the field
                Class<?> superClazz = clazz.getSuperclass();
                // Once the walk reaches a class with no superclass and still has no match, the
                // NoSuchFieldException from that last class propagates back through every
                // recursive call.
                if(superClazz == null)
                {
                    throw nsfe;
                }
                
                field = getField(superClazz, fieldName);
            }
            
            fieldCache.put(fieldName, field);
        }

        return field;
    }
    
    /**
     * Collects the declared fields of clazz first, then those of each superclass in turn, and
     * stops before stopClazz; a null stopClazz, or one that is not an ancestor, walks all the way
     * up. Results are not cached.
     */
    public final static List<Field> getAllFields(Class<?> clazz, Class<?> stopClazz)
    {
        List<Field> list = new ArrayList<>();
        list.addAll(Arrays.asList(clazz.getDeclaredFields()));
        
        Class<?> superClazz = clazz.getSuperclass();
        if(superClazz!=null && !superClazz.equals(stopClazz))
        {
            list.addAll(getAllFields(superClazz, stopClazz));
        }
        
        return list;
    }

    /**
     * Retrieve a private field instance given the class and field name. The field will be have the
     * accessible flag set to true.
     * 
     * @return the field
     */
    public static Field getPrivateField(Class<?> clazz, String fieldName) throws NoSuchFieldException
    {
        Field field = getField(clazz, fieldName);
        // The accessible flag is set on the cached Field instance, so later callers receive it
        // already accessible.
        if (!field.isAccessible())
        {
            field.setAccessible(true);
        }
        return field;
    }
    
    /**
     * Remove the final modifier from a field to make it non-final.
     */
    public static void removeFinalModifier(Field field) throws Exception {
        Field modifiersField = Field.class.getDeclaredField("modifiers");
        modifiersField.setAccessible(true);
        // Clears the FINAL bit in the Field's internal modifiers value; for example, private
        // static final (0x1A) becomes 0x0A.
        int modifiers = modifiersField.getInt(field);
        // blank out the final bit in the modifiers int
        modifiers &= ~Modifier.FINAL;
        modifiersField.setInt(field, modifiers);
    }
    
    public static void flushCache()
    {
        FieldCache.flush();
    }
    
    private static class FieldCache
    {
        /**
         * Held through a SoftReference, so the garbage collector may drop the whole cache under
         * memory pressure, and getInstance then builds a fresh, empty one.
         */
        private static SoftReference<FieldCache> FIELD_CACHE;
        
        private final Map<Integer, Map<String, Field>> _cache;
        
        private FieldCache()
        {
            _cache = new ConcurrentHashMap<>();
        }
        
        public static FieldCache getInstance()
        {
            FieldCache cache = null;
            // get() returns null after a collection or a flush, which is why a second null check
            // follows.
            if(null != FIELD_CACHE)
                cache = FIELD_CACHE.get();
            
            if(null == cache)
            {
                cache = new FieldCache();
                FIELD_CACHE = new SoftReference<>(cache);
            }
            
            return cache;
        }
        
        public static void flush()
        {
            // clear() empties the reference, so the next getInstance creates a new cache instead
            // of reusing the old maps.
            if(null != FIELD_CACHE)
                FIELD_CACHE.clear();
        }
        
        public Map<String, Field> getCache(Class<?> clazz)
        {
            // The key is the identity hash of the Class rather than the Class itself, so the outer
            // map holds no reference to the class object.
            Integer cacheKey = System.identityHashCode(clazz);
            Map<String, Field> fieldCache = _cache.get(cacheKey);
            if(null == fieldCache)
            {
                fieldCache = new ConcurrentHashMap<>();
                
                _cache.put(cacheKey, fieldCache);
            }
            
            return fieldCache;
        }
        
        
    }
}
