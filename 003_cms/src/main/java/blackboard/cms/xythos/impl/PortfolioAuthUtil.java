/*
 * Records which portfolios the current session has validated by storing their external ids as one
 * comma-separated string under a global session key. registerValidatedPortfolio appends an id to
 * that string if it is absent. retrieveValidatedPortfolios parses it back into a set through the
 * current context's session, and portfolioAlreadyValidated tests membership in that set.
 * isPortfolioPassUser separately checks whether a portfolio pass record exists for an external id.
 */
package blackboard.cms.xythos.impl;

import blackboard.cms.portfolio.PortfolioPass;
import blackboard.cms.portfolio.PortfolioPassManager;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.impl.ContextImpl;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerService;
import blackboard.platform.session.BbSessionManagerServiceFactory;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PortfolioAuthUtil
{
  // session key holding the comma separated ids of the validated portfolios
  public static final String PORTFOLIO_AUTH_IDS_SESSION_KEY = "cms.portfolio.auth.ids";

  public static boolean portfolioAlreadyValidated(Id portfolioId) throws PersistenceException
  {
      Set<String> set = retrieveValidatedPortfolios();
      // Reads through the current context, not a request, so this is false when the context has no
      // session.
      return set.contains(portfolioId.toExternalString());
  }

  public static void registerValidatedPortfolio(HttpServletRequest request,
                                                HttpServletResponse response,
                                                Id portfolioId) throws PersistenceException
  {
    BbSessionManagerService sesMgr = BbSessionManagerServiceFactory.getInstance();
    // The response is passed so the session service can obtain or set up the session for this
    // request.
    BbSession ses = sesMgr.safeGetSession(request, response);
    String ids = ses.getGlobalKey(PORTFOLIO_AUTH_IDS_SESSION_KEY);
    ids = ((ids != null) ? ids : "");

    boolean alreadyValidated = false;
    StringTokenizer tokenizer = new StringTokenizer(ids, ",");
    while (tokenizer.hasMoreTokens()) {
      String token = tokenizer.nextToken();
      // Compares whole tokens only, so id "12" does not match a stored "123".
      alreadyValidated = alreadyValidated || token.equals(portfolioId.toExternalString());
    }

    if (!alreadyValidated) {
      // A comma is added only between ids; for example, "a,b" plus c becomes "a,b,c", and an empty
      // value plus c becomes "c".
      if (!ids.equals("")) {
        ids += ",";
      }
      ids += portfolioId.toExternalString();
    }
    // Written back even when nothing changed.
    ses.setGlobalKey(PORTFOLIO_AUTH_IDS_SESSION_KEY,ids);
  }

  public static Set<String> retrieveValidatedPortfolios() throws PersistenceException
  {
    ContextManager contextManager = ContextManagerFactory.getInstance();
    // The cast requires the context implementation to be ContextImpl, which provides getSession.
    ContextImpl ctxImpl = (ContextImpl)contextManager.getContext();
    HashSet<String> set = new HashSet<String>();
    BbSession ses = ctxImpl.getSession();
    // Without a session the set is empty, so the user gets no portfolio groups.
    if (ses != null)
    {
      String ids = ses.getGlobalKey(PORTFOLIO_AUTH_IDS_SESSION_KEY);
      ids = ((ids != null) ? ids : "");
      StringTokenizer tokenizer = new StringTokenizer(ids, ",");
      while (tokenizer.hasMoreTokens()) {
        String token = tokenizer.nextToken();
        if (!token.equals("")) {
          set.add(token);
        }
      }
    }
    return set;
  }

  public static boolean isPortfolioPassUser(String externalId)
  {
    BbPersistenceManager bbPm = null;

    try
    {
      // If the persistence manager cannot be obtained, the method reports false instead of
      // failing.
      bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logDebug("PortfolioAuthUtil:isPortfolioPassUser - exception when loading db persistence manager", e);
      return false;
    }

    try {
      // A null load result and a persistence error both count as not a pass user.
      if (PortfolioPassManager.loadById(
            bbPm.generateId(PortfolioPass.DATA_TYPE, externalId)) == null) {
        return false;
      } else {
        return true;
      }
    } catch (PersistenceException e) {
      LogServiceFactory.getInstance().logDebug("BlackboardSessionMgr:getUserFromAuthentication - exception when loading a portfolio pass from DB", e);
      return false;
    }
  }
}
