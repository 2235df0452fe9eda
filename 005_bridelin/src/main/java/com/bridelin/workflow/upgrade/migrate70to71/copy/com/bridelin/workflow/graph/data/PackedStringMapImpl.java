package com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.data;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.data.VariableValue;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.util.XmlParsingTreeImpl;

import java.util.HashMap;

/**
 * Class for storing key-value string pairs in one field.
 * It is implemented as a XML structure.
 *
 */
public class PackedStringMapImpl extends VariableValueImpl
{
   /**
    * Keys and values are strings. Null is returned by getValue both for a missing key and for a
    * key stored with a null value.
    */
   private HashMap m_strings = new HashMap();

   /**
    * Constructs empty map
    */
   public PackedStringMapImpl()
   {
   }

   /**
    * Adds a key-value pair to the map.
    * @param key
    * @param value
    */
   public void addElement(String key, String value)
   {
      // Adding an existing key replaces its value.
      m_strings.put(key, value);
   }

   /**
    * Gets a value for given key.
    * @param key
    * @return String for given key. Null if the key not found.
    */
   public String getValue(String key)
   {
      return (String)m_strings.get(key);
   }

   /**
    * Gets all keys stored in this map.
    * @return Array of all keys in this map.
    */
   public String[] getKeys()
   {
      // Keys come back in HashMap order, so no order is promised.
      return (String[])m_strings.keySet().toArray(
         new String[m_strings.size()]);
   }

   /**
    * Gets all values stored in this map.
    * @return Array of all values in this map.
    */
   public String[] getValues()
   {
      return (String[])m_strings.values().toArray(
         new String[m_strings.size()]);
   }

   /**
   * Gets number of elements stored in this map.
   * @return the number of elements.
   */
   public int getNumberOfElements()
   {
      return m_strings.size();
   }

   public VariableValue copy() throws WorkflowException
   {
      PackedStringMapImpl l_new = new PackedStringMapImpl();
      // Copies the map entries. The String keys and values are immutable, so the copy does not
      // share any changeable state with the original.
      l_new.m_strings.putAll(m_strings);
      return l_new;
   }

   /**
    * equals
    * @param VariableValue p_equalsTo
    * @return boolean
    */
   public boolean equals(VariableValue p_equalsTo)
   {
      // Only an exact class match is accepted, so a subclass instance never counts as equal.
      if (p_equalsTo == null || !p_equalsTo.getClass().equals(getClass()))
         return false;

      PackedStringMapImpl l_eq = (PackedStringMapImpl)p_equalsTo;

      // The sizes match, so looping over this map's keys covers every key in the other map.
      if (l_eq.getNumberOfElements() != this.getNumberOfElements())
         return false;

      String[] l_keys = this.getKeys();

      for (int i = 0; i < l_eq.getNumberOfElements(); i++)
      {
         String l_val = this.getValue(l_keys[i]);
         // A null value equals the other map only if it also returns null for that key, whether
         // the key is absent or maps to null.
         if (l_val == null)
         {
            if (l_eq.getValue(l_keys[i]) != null)
               return false;
         }
         else if (!l_val.equals(l_eq.getValue(l_keys[i])))
            return false;
      }

      return true;
   }

   /**
    * Method from value factory. Pass XML with the map
    */
   public void fromString(String p_encoded) throws WorkflowException
   {
      // The whole map is replaced by the parsed XML rather than merged into the existing entries.
      m_strings = XmlParsingTreeImpl.deserializeStringMap(p_encoded);
   }

   public String toString()
   {
      return XmlParsingTreeImpl.serializeStringMap(m_strings);
   }

   public String getType()
   {
      return "com.bridelin.workflow.api.graph.data.LongStringValue";
   }

   static
   {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate70to71/copy/com/bridelin/workflow/graph/data/PackedStringMapImpl.java#4 $");
   }
}
