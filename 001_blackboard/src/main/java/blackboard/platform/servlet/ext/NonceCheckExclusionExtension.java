package blackboard.platform.servlet.ext;

import javax.servlet.http.HttpServletRequest;

/**
 * An extension point used to identify logged requests or POSTed forms that have safe or indeterminate indications of real or forged intent.
 * If a {@link NonceCheckExclusionExtension} could not determine the intent of the request with enough confidence to choose 'true' or 
 * 'false' explicitly, the results can return null indicating that further extensions should be called or error handling in general
 * permitted/remembered.
 */
public interface NonceCheckExclusionExtension
{
  /**
   * Extension point id under which implementations are registered and looked up.
   */
  public static final String EXTENSION_POINT = "blackboard.platform.nonceCheckExclusion";

  /**
   * Determine if the request or POSTed request being processed should proceed.
   * 
   * @param request
   *          the request being processed
   * @param nonceError
   *          the nonce error found for the request
   * @return true to indicate the POSTed request or logged request is useful and
   *         should be allowed to proceed
   *
   *         false to indicate the POSTed request or logged request should be
   *         given an error response
   *
   *         null to indicate the context in which the key was found is not
   *         known to the callee with certainty yet further
   *         {@link NonceCheckExclusionExtension}s or default processing error
   *         processing should proceed
   */
  public Boolean knownSafePOSTorLoggedAlready(HttpServletRequest request, String nonceError);
}
