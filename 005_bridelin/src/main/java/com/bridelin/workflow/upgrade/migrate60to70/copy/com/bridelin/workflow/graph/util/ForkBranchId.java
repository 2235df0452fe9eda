package com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.graph.util;

import com.bridelin.common.api.ClassVersionCache;

import java.util.ArrayList;

/**
 * ID of a fork branch.
 *
 * This is a hierarchical class - level ID's are separated by colons.
 * For example: 0:1:2 has 3 levels, it starts at the top, faces first fork, then
 * faces second fork,
 */
public class ForkBranchId
{
   static
   {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate60to70/copy/com/bridelin/workflow/graph/util/ForkBranchId.java#3 $");
   }
   
   //
   // Instance variables
   //
   private ArrayList m_levelIds; // ArrayList of Integers.
   
   /**
    * Parses a colon separated id such as "0:1:2" into one Integer per level. A part that is not an
    * integer makes Integer.valueOf throw NumberFormatException.
    */
   public ForkBranchId(String p_id)
   {
      m_levelIds = new ArrayList();
      String[] arr = p_id.split(":");
      for (int l_i = 0; l_i < arr.length; l_i++)
      {
         m_levelIds.add(Integer.valueOf(arr[l_i]));
      } //for
   }
   
   public String saveToString()
   {
      StringBuffer builder = new StringBuffer();
      
      for (int l_i = 0; l_i < m_levelIds.size(); l_i++)
      {
         builder.append(m_levelIds.get(l_i));
         if (l_i < m_levelIds.size() - 1)
         {
            builder.append(":");
         }
      } //for
      // Inverse of the constructor: levels joined by colons, with no trailing separator.
      return builder.toString();
   } //saveToString()
   
   public void addLevelId(int Id)
   {
      m_levelIds.add(Integer.valueOf(Id));
   } //addLevelId()
   
   public void removeLevel()
   {
      // Drops the deepest level; on an id with no levels this throws IndexOutOfBoundsException.
      m_levelIds.remove(m_levelIds.size() - 1);
   } //removeLevel()
   
   /**
    * Checks and return true, if this branch is 1 level lower in nesting as branch p_id,
    * i.e. if this branch is a direct subbranch of p_id.
    *
    */
   public boolean isSubbranchOf(String p_id)
   {
      String l_this = saveToString();
      // A parent's text must be strictly shorter than the child's, which also keeps the substring
      // and charAt calls below inside the string.
      if (p_id.length() >= l_this.length())
      {
         return false;
      }  
      
      ForkBranchId l_parent = new ForkBranchId(p_id);
      // Only a direct child counts: "0:1" is a subbranch of "0" but "0:1:2" is not.
      if (l_parent.m_levelIds.size() != m_levelIds.size() - 1)
      {
         return false;
      }
      
      // The prefix must end at a level separator, so "1:1" is not a parent of "1:10:0"
      return p_id.equals(l_this.substring(0, p_id.length())) && l_this.charAt(p_id.length()) == ':';
   } //isSubbranchOf()
} //ForkBranchId
