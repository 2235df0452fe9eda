package com.bridelin.util.api;

import com.bridelin.common.ArrayUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.Directory;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.recordsManagement.records5015.RecordsManager5015;

import java.util.Vector;

/**
* <p> Recursive directory traversal utility class.  Users of this class must
* implement the EntryAction interface and pass that implementation
* to addEntryAction.</p>;
* <p/>;
* <p> Example:</p>;
* <p/>;
* class PrintEntryNames implements RecursiveDirectoryTraversal.EntryAction{
* public void performAction(FileSystemEntry p_entry) throws StorageServerException{<br/>
* System.out.println("name = " + p_entry.getName());<br/>
* }<br/>
* public static void main(String[] p_args) throws BridelinException{<br/>
* RecursiveDirectoryTraversal rtraversal = new RecursiveDirectoryTraversal(null, "/", false, RecursiveDirectoryTraversal.DEPTH_INFINITY, RecursiveDirectoryTraversal.TRAVERSE_BY_PRELOAD, (ContextImpl)ContextManager.getSystemContext());<br/>
* rtraversal.addEntryAction(new PrintEntryNames(), RecursiveDirectoryTraversal.ACTS_ON_FILES_ONLY);<br/>
* rtraversal.traverse();<br/>
* }<br/>
* }   </p>;
*/
public class RecursiveDirectoryTraversal {

  public static final int DEPTH_0 = 0;
  public static final int DEPTH_1 = 1;
  public static final int DEPTH_INFINITY = 2;

  public static final int TRAVERSE_BY_PRELOAD = 1;
  public static final int TRAVERSE_BY_ITERATION = 2;

  public static final int ACTS_ON_DIRECTORIES_ONLY = 0;
  public static final int ACTS_ON_FILES_ONLY = 1;
  public static final int ACTS_ON_DIRECTORIES_AND_FILES = 2;

  /**
   * User defined action to be performed on all entries
   */
  public interface EntryAction {
    public void performAction(FileSystemEntry p_entry) throws BridelinException;
  }

  /**
   * Class constructor
   *
   * @param p_virtualServer The virtual server used to look up the root.
   * @param p_root The directory to begin traversing.
   * @param p_lockForUpdate If true, the traversed entries are locked for update.
   * @param p_depth DEPTH_0, DEPTH_1 or all (DEPTH_INFINITY)
   * @param p_traverse Traversal method. Preload all entries (TRAVERSE_BY_PRELOAD)
   * or recurse down each directory (TRAVERSE_BY_ITERATION).
   * @param p_context User context for traversal. 
   */
  public RecursiveDirectoryTraversal(
    VirtualServer p_virtualServer,
    String p_root,
    boolean p_lockForUpdate,
    int p_depth,
    int p_traverse,
    Context p_context) throws BridelinException {

    this( findRoot(p_virtualServer, p_root, p_lockForUpdate, p_context),
          p_lockForUpdate, p_depth, p_traverse);
  }

  /**
   * Class constructor
   *
   * @param p_rootDirectory The directory to begin traversing.
   * @param p_lockForUpdate If true, the traversed entries are locked for update.
   * @param p_depth DEPTH_0, DEPTH_1 or all (DEPTH_INFINITY)
   * @param p_traverse Traversal method. Preload all entries (TRAVERSE_BY_PRELOAD)
   * or recurse down each directory (TRAVERSE_BY_ITERATION).
   */
  public RecursiveDirectoryTraversal(
    FileSystemEntry p_rootDirectory,
    boolean p_lockForUpdate,
    int p_depth,
    int p_traverse) throws BridelinException {

    m_rootDirectory = p_rootDirectory;
    // m_root keeps the root's name; preloadTraverse compares it to "/" to decide on the records
    // management exclusion.
    m_root = p_rootDirectory.getName();
    m_lockForUpdate = p_lockForUpdate;
    // The traversal uses the root entry's own context rather than a separately supplied one.
    m_context = p_rootDirectory.getContext();
    m_depth = p_depth;
    m_traverse = p_traverse;
  }

  /**
   * Add a user defined method to be called upon entry traversal
   *
   * @param p_action User defined action called for all traversed entries
   * @param p_actsOn Determines on which types of entries p_action should
   *   be performed.  A user may want to perform an action only on directory
   *   or file objects. Values: ACTS_ON_DIRECTORIES_ONLY, ACTS_ON_FILES_ONLY and
   *   ACTS_ON_DIRECTORIES_AND_FILES.
   */
  public synchronized void addEntryAction(
    EntryAction p_action,
    int p_actsOn) {

    // Unknown p_actsOn values are ignored and register no action.
    switch(p_actsOn){
      case ACTS_ON_DIRECTORIES_ONLY:
        m_directoryActions = ArrayUtil.add(m_directoryActions, p_action);
        break;
      case ACTS_ON_FILES_ONLY:
        m_fileActions = ArrayUtil.add(m_fileActions, p_action);
        break;
      case ACTS_ON_DIRECTORIES_AND_FILES:
        // An action registered for both kinds is added to both arrays, so it runs once per entry
        // of either kind.
        m_directoryActions = ArrayUtil.add(m_directoryActions, p_action);
        m_fileActions = ArrayUtil.add(m_fileActions, p_action);
        break;
      default:
        {}
    }
  }

  /**
   * Begin file traversal
   */
  public synchronized void traverse() throws BridelinException {

    switch(m_traverse){
      case TRAVERSE_BY_ITERATION:
        recursiveTraverse(m_rootDirectory, DEPTH_0);
        break;
      case TRAVERSE_BY_PRELOAD:
      // Any unrecognized traversal mode falls back to preloading.
      default:
        preloadTraverse();
        break;
    }
  }

  /**
   * Returns the root directory
   */
  private static FileSystemEntry findRoot(
    VirtualServer p_virtualServer, String p_root,
    boolean p_lockDBRows, Context p_context) throws StorageServerException {
    FileSystemEntry l_rootDirectory = null;

    try{
      l_rootDirectory = FileSystem.getEntry(p_virtualServer, p_root,
          p_lockDBRows, p_context);
    } catch (BridelinException l_xe){
      // Callers see only StorageServerException: other BridelinExceptions are wrapped with the
      // context.
      throw (l_xe instanceof StorageServerException?
          (StorageServerException) l_xe :
          new StorageServerException("RecursiveDirectoryTraversal:112",
          l_xe, p_context));
    }

    // Throws instead of returning null, so the delegating constructor never receives a null root.
    if (l_rootDirectory == null){
      throw new StorageServerException("RecursiveDirectoryTraversal:57" +
          " - No such directory", p_context);
    }

    return l_rootDirectory;
  }
  
  /**
   * Internal method for an iterative recursive traversal
   * @param p_root The root entry.
   * @param p_depth The depth of the directory in the traversal.
   */
  private void recursiveTraverse( FileSystemEntry p_root, int p_depth)
      throws BridelinException{

    // Preorder: a directory's actions run before any of its children are visited.
    performActions( p_root);

    // DEPTH_0 acts on the root only. The depth check runs after performActions, so the entry
    // itself is always acted on.
    if ( m_depth == DEPTH_0 ){
      return;
    } else if ( m_depth == DEPTH_1 && p_depth == DEPTH_1) {
      return;
    }

    if ( p_root instanceof Directory){
      try{
        Vector l_children = ((Directory) p_root).internalGetFileSystemEntries( m_lockForUpdate, m_lockForUpdate);

        int l_len = l_children.size();
        for (int i=0; i < l_len; i++){
          FileSystemEntry l_entry = (FileSystemEntry) l_children.get(i);
          // At "/" with records management enabled, the child whose name equals the records
          // management root directory is not descended into, so nothing beneath it is acted on.
          if ( !p_root.getName().equals("/") || !RecordsManager5015.isRecordsManagementEnabled( l_entry.getVirtualServer())
            || !l_entry.getName().equals( RecordsManager5015.getRMRootDirectory( l_entry.getVirtualServer())))
            recursiveTraverse( l_entry, p_depth+1);
        }
      } catch ( InvalidRequestException l_ire){
        throw new StorageServerException("RecursiveDirectoryTraversal:142" +
            " - " + l_ire.getMessage(), l_ire, p_root.getContext());
      }
    }
  }

  /**
   * Internal method for a preloaded recursive traversal
   */
  private void preloadTraverse() throws BridelinException{

    // lock mode passed to getDirectoryEntriesFromDepthAndFullPath
    int l_lock = 0;
    if ( m_lockForUpdate){
      // Lock mode is 0 without locking, 1 for DEPTH_0 and 2 for deeper traversals.
      l_lock = (m_depth == DEPTH_0? 1 : 2);
    }

    performActions( m_rootDirectory);

    if ( m_depth != DEPTH_0) {
      Vector l_entries;
      if( m_depth==DEPTH_1)
        l_entries = ((Directory) m_rootDirectory).internalGetFileSystemEntries( m_lockForUpdate, m_lockForUpdate);
      else
      {
        l_entries = new Vector();
        Vector l_query = new Vector();
        // From "/" each top-level child is queried separately so the records management root can
        // be skipped; any other root is queried as a single entry.
        if( m_root.equals("/"))
          l_query.addAll( ((Directory) m_rootDirectory).internalGetFileSystemEntries( m_lockForUpdate, m_lockForUpdate));
        else l_query.add( m_rootDirectory);
        int size = l_query.size();
        for( int i = 0; i < size; i++)
        {
          DirectoryEntry l_entry = (DirectoryEntry) l_query.get( i);
          // Same exclusion as the iterative traversal: at "/" the records management root is left
          // out of the depth query.
          if ( !m_root.equals("/") || !RecordsManager5015.isRecordsManagementEnabled( l_entry.getVirtualServer())
              || !l_entry.getName().equals( RecordsManager5015.getRMRootDirectory( l_entry.getVirtualServer())))
          {
            l_entries.addAll( DirectoryEntry.getDirectoryEntriesFromDepthAndFullPath(
                l_entry.getVirtualServer(), l_entry.getName(), m_depth, l_lock, (ContextImpl) m_context));
          }
        }
      }

      int l_length = l_entries.size();
      for( int i=0; i<l_length; i++)
      {
        FileSystemEntry l_entry = (FileSystemEntry) l_entries.get(i);
        // Skips the root itself, which performActions already handled, and, when traversing from
        // "/" with records management enabled, every entry whose path starts with the records
        // management root directory.
        if ( !m_rootDirectory.getName().equals( l_entry.getName())
            && !( m_root.equals("/") && RecordsManager5015.isRecordsManagementEnabled( l_entry.getVirtualServer())
            && l_entry.getName().startsWith( RecordsManager5015.getRMRootDirectory( l_entry.getVirtualServer()))))
          performActions( l_entry);
      }
    }
  }

  /**
   * performs the actions on each entry
   */
  private void performActions( FileSystemEntry p_entry) throws BridelinException
  {
    // Entries that are not FileSystemDirectory instances get the file actions. Both arrays start
    // empty, so an entry with no registered actions is skipped.
    EntryAction[] l_actions = (p_entry instanceof FileSystemDirectory ? m_directoryActions : m_fileActions);
    int l_nactions = l_actions.length;
    for (int i=0; i < l_nactions; i++) {
      l_actions[i].performAction(p_entry);
    }
  }

  private EntryAction[] m_directoryActions = new EntryAction[0];
  private EntryAction[] m_fileActions = new EntryAction[0];

  private String m_root;
  private FileSystemEntry m_rootDirectory;
  private Context m_context;

  private boolean m_lockForUpdate;

  private int m_depth;
  private int m_traverse;

  // CVS info
  static {
    // Registers this class's version header string with ClassVersionCache when the class loads.
    ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/util/api/RecursiveDirectoryTraversal.java,v 51.5 2007/01/03 22:15:03 builder Exp $");
  }
}
