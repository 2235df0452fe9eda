package com.bridelin.storageServer.admin.taskmanager;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.InternalFileSystemUtil;
import com.bridelin.storageServer.api.FileSystemUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A mechanism to compact multiple fullpaths into a single structure. 
 */
public class CompactFullpathList
  {
  static
    {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/taskmanager/CompactFullpathList.java#2 $");
    }
 
  /**
   * Caps only how many roots getShortDescription() prints; addPath() keeps every root.
   */
  private int m_maxRoots;
  private int m_count=0;
  /**
   * Maps each root path to the number of added paths that fall under it, the root itself included.
   */
  private Map<String, Integer> m_rootPaths = new HashMap<>();
  /**
   * Maps a path depth (number of name segments) to how many added paths had that depth.
   */
  private SortedMap<Integer, Integer> m_depthsToCount = new TreeMap<>();
  private int m_maxDepth=0;
  
  /**
   * Constructor.
   * @param p_maxItems maximum items in the list used by compacting.
   */
  public CompactFullpathList(int p_maxItems)
    {
      m_maxRoots = p_maxItems;
    }
  
  /**
   * Adds a single path into the compacting object, strips trailing slash, merges it with
   * the root paths and counts children(subpaths)
   * @param p_path path to parse
   */
  public void addPath(String p_path)
    {
      p_path = InternalFileSystemUtil.stripTrailingSlashIfNotRoot(p_path);
      m_count++;
      boolean l_replaced = false;
      int l_newChildCount=1;
      Map<String, Integer> l_newRoots = new HashMap<>();
      for (String l_root : m_rootPaths.keySet())
        {
          // This is a plain string-prefix test, so "/ab" counts as under "/a". Only the first
          // matching root takes the new path.
          if (!l_replaced &&p_path.startsWith(l_root))
            {
              l_newRoots.put(l_root, m_rootPaths.get(l_root)+1);
              l_replaced=true;
            }
          else if (!l_replaced&&l_root.startsWith(p_path))
            {
              l_newChildCount+=m_rootPaths.get(l_root);
            }
          else
            {
              l_newRoots.put(l_root, m_rootPaths.get(l_root));
            }
        }
      m_rootPaths = l_newRoots;
      if (!l_replaced)
        {
          m_rootPaths.put(p_path, l_newChildCount);          
        }
      
      int l_depth = FileSystemUtil.parseName(p_path).length;
      int l_depthCount = (m_depthsToCount.get(l_depth)==null ? 0 : m_depthsToCount.get(l_depth))+1;
      m_depthsToCount.put(l_depth, l_depthCount);      
      m_maxDepth = Math.max(l_depth, m_maxDepth);
    }
  
  /**
   * Gets a String representation of the object. To be used for logging
   * or printing output to user.
   * @return String description of object with fairly compact output.
   */
  public String getShortDescription()
    {
      // Nothing was added, so the output is just "0".
      if (m_count==0)
        return "0";
      int l_truncatedRootCount = Math.min(m_rootPaths.size(), m_maxRoots);
      StringBuilder l_sb = new StringBuilder();
      // Header format: "roots/max; depth.-count:...". Example: "2/5; 2.-3:3.-1:".
      l_sb.append((m_rootPaths.size()+"/"+m_maxRoots+"; "));
      for (int l_depth : m_depthsToCount.keySet())
        {
          l_sb.append(l_depth+".-"+m_depthsToCount.get(l_depth)+":");
        }
      l_sb.append("\n");
      int l_rootsWritten = 0;
      for (String l_path : m_rootPaths.keySet())
        {
          l_rootsWritten++;
          l_sb.append(l_path+" "+m_rootPaths.get(l_path)+"\n");
          if (l_rootsWritten>=l_truncatedRootCount)
            break;
        }
      // Adds a total line for "/" unless "/" is already one of the roots.
      if (!m_rootPaths.containsKey("/"))
        {
          l_sb.append("/ "+m_count);
        }
      return l_sb.toString();
    }
  }
