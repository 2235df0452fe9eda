package blackboard.platform.term;

import blackboard.base.IMultiFactory;
import blackboard.persist.Id;
import blackboard.platform.extension.util.ExtensionIFactory;

import java.util.List;

/**
 * This manager allows to grab a list of the references a term has.
 */
public interface TermUsageManager
{
  /** the extension point */
  public static final String EXTENSION_POINT = "blackboard.platform.termUsageManager";

  /** factory for instantiating plugins. */
  public static IMultiFactory<TermUsageManager> Factory = ExtensionIFactory.getMultiFactory(
      TermUsageManager.class, EXTENSION_POINT, true);

  /**
   * a simple proxy type bean class containing information about one term
   * reference.
   */
  public interface TermReference
  {
    /** the term id that the reference is storing. */
    public Id getTermId();

    /**
     * this value indicates if the term reference is a required link. if this
     * value is false the term usage is a weak link and can be severed.
     */
    public boolean isRequired();

    /** the entity type. */
    public String getEntityType();

    /** the entity's key. */
    public String getEntityKey();

    /** the entity's name. */
    public String getEntityName();
  }

  /**
   * return a list of term references. not all references may be required.
   */
  public List<TermReference> getReferences(Id termId);
}
