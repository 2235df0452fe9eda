package blackboard.platform.security.authentication.validators;

import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.security.authentication.BbAuthenticationFailedException;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.platform.security.authentication.RDBMSAuthUtil;
import blackboard.platform.security.authentication.SessionStub;
import blackboard.util.StringUtil;

/**
 * Checks a client response built as the hash of the stored password followed by a challenge token,
 * rather than checking a password.
 */
public class ChallengeResponsePasswordValidator extends ModernPasswordValidator
{
    private final SessionStub _sessionStub;
    private final String _clientResponse;
    private final String _dbUserPass;

    public ChallengeResponsePasswordValidator(SessionStub sessionStub, String clientResponse, String dbUserPass)
    {
        _sessionStub = sessionStub;
        _clientResponse = clientResponse;
        _dbUserPass = dbUserPass;
    }

    public boolean validate() throws BbAuthenticationFailedException
    {
        Context ctx = ContextManagerFactory.getInstance().getContext();
        // An earlier validation in the same request may already have put the token on the context.
        // That saves the stub and database lookups.
        String challengeToken = (String) ctx.getAttribute("bb.challenge.token");

        //
        // If we couldn't retrieve the challenge token from the context...
        //
        try
        {
            // The result is written back to the context even when it is still empty.
            if (StringUtil.isEmpty(challengeToken))
            {
                //
                // Let's try to pull the challenge token from the session stub...
                //
                challengeToken  = _sessionStub.getChallengeToken();
            }

            //
            // If we still don't have a challenge token...
            //
            if (StringUtil.isEmpty(challengeToken))
            {
                //
                // Let's try to load the challenge token directly from the database (using the session key)...
                //
                challengeToken = RDBMSAuthUtil.loadChallengeToken(_sessionStub.getSessionKey());
            }

            //
            // The stored token is handed out once; the request keeps it for its retries...
            //
            ctx.setAttribute("bb.challenge.token", challengeToken);
        }
        catch (BbSecurityException e)
        {
            // A token lookup failure is reported as a failed authentication, not as a security
            // error.
            throw new BbAuthenticationFailedException(e);
        }

        //
        // If we still don't have a challenge token, this is an error, and we fail...
        //
        if (StringUtil.isEmpty(challengeToken))
        {
            // Only the debug log gets the detailed reason. The caller sees the generic bundle
            // message.
            String msg = "Error processing authentication request: challenge token is empty or null";
            LogServiceFactory.getInstance().getDefaultLog().logDebug(msg);
            throw new BbAuthenticationFailedException(SecurityUtil.getBundle().getString("auth.impl.invalid.request"));
        }

        // The order matters: stored password, then token. For example, "abc" and "123" are hashed
        // as "abc123".
        StringBuilder sb = new StringBuilder();
        sb.append(_dbUserPass);
        sb.append(challengeToken);

        // The comparison ignores letter case. A null client response never matches, so validation
        // fails instead of throwing.
        String strComp = RDBMSAuthUtil.getHashValue(sb.toString());

        // If the password hash matches, validation passes
        if (strComp.equalsIgnoreCase(_clientResponse))
            return true;

        //  same as above but ISO-8859-1 encoding
        strComp = SecurityUtil.getHashValue(sb.toString(), "ISO-8859-1");
        return strComp.equalsIgnoreCase(_clientResponse);
    }

}
