package blackboard.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class UrlUtilTest
{
  /**
   * The list tags build their links from the request's parameter map (String[] values), the link's own parameters
   * (lists) and replaceParameter; every value of a name gives one pair.
   */
  @Test
  public void queryStringTakesArrayAndListValues()
  {
    // LinkedHashMap keeps insertion order, which the expected query string relies on.
    Map<String, Object> params = new LinkedHashMap<String, Object>();
    params.put( "course_id", new String[] { "_3_1" } );
    params.put( "tag", Arrays.asList( "a b", "c" ) );
    UrlUtil.replaceParameter( params, "startIndex", "20" );
    // The space is form-encoded as +. The parameter added by replaceParameter comes after the
    // existing ones.
    assertEquals( "course_id=_3_1&tag=a+b&tag=c&startIndex=20", UrlUtil.getQueryString( params ) );
  }

  /**
   * Links are local when relative or on the given host; a link of a scheme without a host, such as mail, is not.
   */
  @Test
  public void onlyRelativeAndSameHostLinksAreLocal()
  {
    assertTrue( UrlUtil.isLocal( "lms.example.edu", "/webapps/portal/execute/tabs" ) );
    assertTrue( UrlUtil.isLocal( "lms.example.edu", "https://lms.example.edu/webapps/login/" ) );
    assertFalse( UrlUtil.isLocal( "lms.example.edu", "mailto:help@lms.example.edu" ) );
  }
}
