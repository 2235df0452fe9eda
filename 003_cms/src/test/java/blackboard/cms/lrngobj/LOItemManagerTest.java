package blackboard.cms.lrngobj;

import static org.junit.Assert.assertEquals;

import blackboard.test.PlatformTestSupport;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

/**
 * Learning object items stored and found through LOItemManager in the started platform.
 */
public class LOItemManagerTest
{
  @BeforeClass
  public static void startPlatform() throws Exception
  {
    PlatformTestSupport.start("bb_test_lo_item");
  }

  @Rule
  public final TestRule context = PlatformTestSupport.emptyContext();

  @Test
  public void itemsOfAFileEntryPathAreLoadedByTitle() throws Exception
  {
    for (String[] row : new String[][] { { "Zebras", "/courses/c1/a.pdf" }, { "Apes", "/courses/c1/a.pdf" },
                                         { "Bats", "/courses/c1/b.pdf" } })
    {
      LOItem item = new LOItem();
      item.setTitle(row[0]);
      item.setFileEntryPath(row[1]);
      LOItemManager.save(item);
    }

    List<LOItem> items = LOItemManager.loadByFileEntryPath("/courses/c1/a.pdf");
    assertEquals(2, items.size());
    assertEquals("Apes", items.get(0).getTitle());
    assertEquals("Zebras", items.get(1).getTitle());
  }
}
