package blackboard.cms.bridelin.impl;

import blackboard.cms.portfolio.Portfolio;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;

import com.bridelin.security.api.Principal;

/**
 * Allows a Bridelin ACL to be associated with a {@link Portfolio}
 */
public class PortfolioGroup extends BaseGroup
{

  /**
   * Every principal ID made here starts with this prefix, and the parser strips exactly its
   * length, so changing it breaks IDs already stored.
   */
  public static final String PRINCIPAL_ID_PREFIX = "G:PG:";

  private final Portfolio _portfolio;

  /**
   * Construct a PortfolioGroup for the given portfolio
   *
   * @param portfolio The {@link Portfolio} to wrap
   */
  public PortfolioGroup(Portfolio portfolio)
  {
    _portfolio = portfolio;
  }

  /**
   * Get the {@link Portfolio} associated with this {@link PortfolioGroup}
   *
   * @return The associated {@link Portfolio}
   */
  public Portfolio getPortfolio()
  {
    return _portfolio;
  }

  // ---------------------------------------------------------------------------
  // --------------------------- Bridelin API Section ----------------------------
  // ---------------------------------------------------------------------------

  @Override
  public String getIdentifier()
  {
    return _portfolio.getId().getExternalString();
  }

  @Override
  public String getDisplayTitle()
  {
    return _portfolio.getDescription();
  }

  @Override
  public String getPrincipalID()
  {
    // The principal ID is the prefix followed by the portfolio Id's external string;
    // bridelinGroupPrincipalIDToPortfolioId strips exactly this prefix to reverse it.
    return PRINCIPAL_ID_PREFIX + _portfolio.getId().toExternalString();
  }

  @Override
  public String getDisplayName()
  {
    return _portfolio.getTitle();
  }

  @Override
  public String getID()
  {
    // Returns the portfolio title, so this ID is not unique per portfolio; getPrincipalID is the
    // form that carries the portfolio Id.
    return _portfolio.getTitle();
  }

  @Override
  public Principal[] getMembers()
  {
    // Membership is not listed for this group; callers of getMembers must handle a null array.
    return null;
  }

  @Override
  public String getTranslatedDisplayName(String languageCode)
  {
    return _portfolio.getTitle();
  }

  // ---------------------------------------------------------------------------
  // --------------------------- End Bridelin API Section ------------------------
  // ---------------------------------------------------------------------------

  // ---------------------------------------------------------------------------
  // --------------------------- Util Api --------------------------------------
  // ---------------------------------------------------------------------------

  /**
   * Build an bridelin group out of the the given portfolio
   * <p>
   * If portfolio is null null will be returned.
   *
   * @param portfolio The {@link Portfolio} to wrap
   * @return PortfolioGroup or null if portfolio is null
   */
  public static PortfolioGroup buildPortfolioGroup(Portfolio portfolio)
  {
    // A null portfolio gives a null group rather than a group whose accessors would throw.
    if (portfolio == null)
    {
      return null;
    }

    PortfolioGroup group = new PortfolioGroup(portfolio);
    return group;
  }

  /**
   * Given a Bridelin PrincipalID, build an Id (if possible)
   *
   * @param principalID bridelin group id
   * @return portfolio Id
   */
  public static Id bridelinGroupPrincipalIDToPortfolioId(String principalID)
  {
    // Assumes the input starts with PRINCIPAL_ID_PREFIX; only the prefix length is removed, with
    // no check of its content. A null input throws, and a string shorter than the prefix throws
    // StringIndexOutOfBoundsException.
    String strId = principalID.substring(PRINCIPAL_ID_PREFIX.length());
    try
    {
      Id id = Id.generateId(Portfolio.DATA_TYPE, strId);
      return id;
    }
    catch (PersistenceException e)
    {
      // A string that does not parse as a portfolio Id yields null rather than an exception,
      // unlike the String overload of toBridelinGroupPrincipalID.
      return null;
    }
  }

  /**
   * Given a portfolio Id, return a Bridelin Principal ID
   *
   * @param id portfolio id
   * @return bridelin group principal ID
   */
  public static String toBridelinGroupPrincipalID(Id id)
  {
    return PRINCIPAL_ID_PREFIX + id.toExternalString();
  }

  /**
   * Given an extstring id, build a Bridelin Principal ID.
   * <p>
   * Ensures that the format is valid, throws PersistenceRuntimeException on failure.
   *
   * @param idExtString A portfolio id external string
   * @return bridelin group principal ID
   */
  public static String toBridelinGroupPrincipalID(String idExtString)
  {
    Id id;
    try
    {
      // Parsing first rejects malformed input before it can be embedded in a principal ID.
      id = Id.generateId(Portfolio.DATA_TYPE, idExtString);
    }
    catch (PersistenceException e)
    {
      // Wrapped as unchecked so callers need not declare PersistenceException; the failure still
      // propagates.
      throw new PersistenceRuntimeException(e);
    }
    return PRINCIPAL_ID_PREFIX + id.getExternalString();
  }

  @Override
  public String getPrincipalPrefix()
  {
    return PRINCIPAL_ID_PREFIX;
  }

  // ---------------------------------------------------------------------------
  // --------------------------- End Util Api ----------------------------------
  // ---------------------------------------------------------------------------
}
