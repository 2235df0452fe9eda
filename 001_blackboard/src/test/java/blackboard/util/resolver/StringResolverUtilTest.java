package blackboard.util.resolver;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Tokens of the form @X@key.method@X@ are replaced by the registered component for that key.
 */
public class StringResolverUtilTest
{
  @Test
  public void registeredTokensAreReplaced()
  {
    // The resolver's value replaces the whole token, its @X@ delimiters included.
    assertEquals("/courses/c_1/page", StringResolverUtil.getResolvedHref("/courses/@X@simple.value@X@/page", new SimpleResolver("c_1")));
    // an attribute holding a slash, such as a date, leaves the method as it is
    assertEquals("/courses/c_1/page", StringResolverUtil.getResolvedHref("/courses/@X@simple.value(2026/12/13)@X@/page", new SimpleResolver("c_1")));
  }
}
