package com.bridelin.storageServer.api.search.content;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.search.content.IndexAdminManagerImpl;
import com.bridelin.storageServer.search.content.SearchConfiguration;

import org.apache.commons.lang.StringUtils;

/**
 * Factory class for producing concrete ContentSearch classes. The class name to instantiate is read from the parameter
 * [Implementation] ContentSearchClass<br>
 * Implementation class can be provided by the user, as long as it fulfills {@link ContentSearch2} interface requirements.
 */

public class ContentSearchFactory
{

  /**
   * Returns the configured search implementation as ContentSearch3.
   * @return ContentSearch3 instance, or null if the configured implementation does not implement ContentSearch3
   */
  public static ContentSearch3 createContentSearch3() throws BridelinException
  {
    // Every call builds a fresh instance through the reflective factory; nothing is cached, so
    // each caller gets its own object.
    Object l_inst = createContentSearch2();
    // An implementation that only fulfils ContentSearch2 is not an error here; callers must handle
    // the null return.
    if (l_inst instanceof ContentSearch3)
    {
      return (ContentSearch3)l_inst;
    }
    else
    {
      return null;
    }
  }

  /**
   * creates a new instance of the configured search implementation
   * @return ContentSearch2 instance
   * @throws BridelinException when the configured search class can not be instantiated
   */
  public static ContentSearch2 createContentSearch2() throws BridelinException
  {
    return getContentSearchInstance();
  }

  /**
   * Returns the manager for administrative operations on the search indexes (one instance per server)
   * @return IndexAdminManager singleton
   */
  public static IndexAdminManager getIndexAdminManager()
  {
    return IndexAdminManagerImpl.getInstance();
  }

  /**
   * determines if Content Search instance is created
   * @return true if search instance is created, false otherwise
   */
  public static boolean isSearchReady()
  {
    return SearchConfiguration.getInstance().isSearchReady();
  }

  /**
   * Determines if Search operations (indexing and searching) operate properly that is the index file is properly opened and mounted
   *
   **/
  public static boolean isSearchWorking()
  {
    // When search is not ready this reports true, so a system with search not yet set up is not
    // flagged as broken.
    if (SearchConfiguration.getInstance().isSearchReady())
    {
      // Only the SEARCHING check is made here; parsing uses its own check type.
      return SearchConfiguration.getInstance().isIndexProperlyMounted(SearchConfiguration.IndexCheckType.SEARCHING);
    }
    else
    {
      return true;
    }
  }


  /**
   * Creates an instance of search class implementation according to class name given in parameter Implementation.ContentSearch Class,
   * this method checks if parameter implementation class exists and its implement ContentSearch2 interface and instantiates it.
   *
   * @return new ContentSearch2 instance
   * @throws BridelinException when the class name is blank, no class with the configured name can be instantiated or provided class is not
   * instance of ContentSearch2 interface.
   */
  private static ContentSearch2 getContentSearchInstance() throws BridelinException
  {
    String l_searchClassName = com.bridelin.storageServer.api.Parameters.getContentSearchClass();
    if (StringUtils.isBlank(l_searchClassName))
    {
      // Thrown before any reflection, so a blank parameter never reaches Class.forName.
      throw new com.bridelin.fileSystem.StorageServerContextFreeException("ContentSearchFactory:66 Both Search Implementation Parameters are blank.");
    }

    try
    {
      // Loads through this class's own class loader, so the configured class must be visible to
      // it, and it needs a public no-argument constructor.
      Class l_searchClass = Class.forName(l_searchClassName);
      Object l_inst = l_searchClass.newInstance();
      // The type check comes after construction, so a wrong class still has its constructor and
      // static code run once.
      if (!(l_inst instanceof ContentSearch2))
      {
        throw new com.bridelin.fileSystem.StorageServerContextFreeException(
                "ContentSearchFactory:66 ContentSearch2 could not be instantiated, provided class "
                + l_searchClassName + " has to implement "
                + "com.bridelin.storageServer.api.search.content.ContentSearch2 interface.");
      }
      else
      {
        return (ContentSearch2)l_inst;
      }
    }
    catch (ClassNotFoundException l_cnfe)
    {
      // Each reflective failure is wrapped with its cause so the underlying reason stays in the
      // stack trace.
      throw new com.bridelin.fileSystem.StorageServerContextFreeException("ContentSearchFactory:82", l_cnfe);
    }
    catch (InstantiationException l_ie)
    {
      throw new com.bridelin.fileSystem.StorageServerContextFreeException("ContentSearchFactory:84", l_ie);
    }
    catch (IllegalAccessException l_iae)
    {
      throw new com.bridelin.fileSystem.StorageServerContextFreeException("ContentSearchFactory:86", l_iae);
    }
  }


  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/api/search/content/ContentSearchFactory.java#1 $");
  }
}
