package blackboard.cms.platform.contentsystem.data;

import static org.junit.Assert.*;

import org.junit.Test;

public class ContentSystemResourceURLTest
{
  @Test
  public void constructedLinkGivesIds()
  {
    ContentSystemResourceURL u = new ContentSystemResourceURL("/courses/1/xid-15503_1-3?x=1");
    assertEquals("15503_1-3", u.getPermanentId());
    assertEquals("1", u.getDocstoreId());
    assertEquals(3, u.getVersion());
  }

  /** Web prefixes, query and extra slashes are cut; a bare "/digits_digits" id needs no xid prefix. */
  @Test
  public void webPartsCutAndBareIdRead()
  {
    assertEquals("/courses/a/b", ContentSystemResourceURL.clearURLWebComponents("http://h/bbcswebdav//courses/a/b/?v=2"));
    ContentSystemResourceURL u = new ContentSystemResourceURL("_/77_2");
    assertEquals("77_2", u.getPermanentId());
    assertEquals("2", u.getDocstoreId());
    assertEquals(-1, u.getVersion());
  }
}
