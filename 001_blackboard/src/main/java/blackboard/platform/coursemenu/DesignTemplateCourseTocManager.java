/*
 * Declares the operations used to build and edit the table of contents of a design template.
 * Entries of several kinds are created under a parent given as a string id. Tocs and their items
 * are loaded by template uid, and an entry can be repositioned, renamed, persisted or removed. The
 * factory serves an implementation wrapped by TransactionInterfaceFactory. The creation methods
 * and repositionDesignTemplateCourseToc carry @Transaction, while removeToc, the loaders,
 * getApplicaton, persistToc and rename do not.
 */
package blackboard.platform.coursemenu;

import blackboard.data.ValidationException;
import blackboard.data.navigation.DesignTemplate;
import blackboard.data.navigation.DesignTemplateCourseToc;
import blackboard.data.navigation.DesignTemplateCourseTocItem;
import blackboard.data.navigation.NavigationApplication;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

import java.util.ConcurrentModificationException;
import java.util.List;

public interface DesignTemplateCourseTocManager
{
  /**
   * This is the only operation here that takes the toc as an Id; the others take string ids.
   */
  public void removeToc(Id tocId) throws PersistenceException;

  /**
   * The content area, module page and blank page creators share one shape: a parent id, a name and
   * an availability flag.
   */
  @Transaction
  public DesignTemplateCourseToc createContentArea(final String parentId,
                                                   final String name,
                                                   final boolean available)
    throws ValidationException, PersistenceException;

  @Transaction
  public DesignTemplateCourseToc createModulePage(final String parentId,
                                                   final String name,
                                                   final boolean available)
    throws ValidationException, PersistenceException;

  @Transaction
  public DesignTemplateCourseToc createBlankPage(final String parentId,
                                                   final String name,
                                                   final boolean available)
    throws ValidationException, PersistenceException;

  /**
   * Besides availability, a tool link takes a render type string.
   */
  @Transaction
  public DesignTemplateCourseToc createToolLink( String parentId,
                                                 final String name,
                                                 final boolean available,
                                                 final String renderType )
    throws ValidationException, PersistenceException;

  /**
   * Unlike the other creators, this one takes an isHomePage flag in place of availability, plus
   * the target url.
   */
  @Transaction
  public DesignTemplateCourseToc createExternalLink( String parentId,
                                                     String name,
                                                     boolean isHomePage,
                                                     String url )
    throws ValidationException, PersistenceException;

  @Transaction
  public DesignTemplateCourseToc createSubHeader( final String parentId,
                                                  final String name )
      throws ValidationException, PersistenceException;

  /**
   * A divider needs only its parent; it is given no name or availability flag.
   */
  @Transaction
  public DesignTemplateCourseToc createDivider( final String parentId)
    throws ValidationException, PersistenceException;

  public DesignTemplateCourseToc loadToc(String tocId) throws PersistenceException;

  /**
   * This returns the template's toc entries, while loadTocItems returns its toc items. Both are
   * selected by the same template uid.
   */
  public List<DesignTemplateCourseToc> loadTocs(final DesignTemplate.TemplateUid templateUid) 
                                                throws PersistenceException;
  
  public List<DesignTemplateCourseTocItem> loadTocItems(final DesignTemplate.TemplateUid templateUid)
                                                        throws PersistenceException;

  /**
   * The template is identified by a numeric key, not by a TemplateUid. The declared
   * ConcurrentModificationException and Exception pass through to the caller.
   */
  @Transaction
  public void repositionDesignTemplateCourseToc(final String tocId, final int newPosition, final long iTemplateKey ) 
                                                throws ConcurrentModificationException, Exception;
  
  /**
   * The method name is spelled as declared. It can throw IllegalArgumentException in addition to
   * PersistenceException.
   */
  public NavigationApplication getApplicaton(final DesignTemplateCourseToc toc)
    throws PersistenceException, IllegalArgumentException;


  public void persistToc( DesignTemplateCourseToc toc)
    throws PersistenceException, ValidationException;

  public void rename( String tocId, String newName)
  throws ValidationException, PersistenceException;
}
