package blackboard.servlet.data.tagcloud;

import static org.junit.Assert.*;

import blackboard.servlet.data.ngui.TagData;
import blackboard.servlet.data.tagcloud.impl.LinearSizeTagCloudComputationMethod;
import blackboard.servlet.data.tagcloud.impl.LogarithmicSizeTagCloudCompuationMethod;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class TagCloudManagerTest
{
  private static String sizes(VisualTagCloudComputationMethod m, double... weights) throws Exception
  {
    List<TagData> tags = new ArrayList<TagData>();
    for (int i = 0; i < weights.length; i++)
      tags.add(new TagData(null, "t" + (weights.length - i), null, weights[i]));
    StringBuilder sb = new StringBuilder();
    for (TagData t : TagCloudManagerFactory.getInstance().getTagCloudElements(new TagCloud(m, tags)))
      sb.append(t.getValue()).append('=').append(t.getFontSize()).append(' ');
    return sb.toString().trim();
  }

  @Test
  public void tagsGetSizeClassesAndSortByName() throws Exception
  {
    assertEquals("t1=size3 t2=size2 t3=size0",
        sizes(new LinearSizeTagCloudComputationMethod(4, "size"), 1, 5, 9));
  }

  /** Log scale spacing; equal weights all land in the top size; no prefix gives a bare index. */
  @Test
  public void logScaleAndEqualWeights() throws Exception
  {
    // The logs of 1, 10 and 1000 are 0, 1 and 3, which give sizes 0, 1 and 2 of three.
    assertEquals("t1=2 t2=1 t3=0", sizes(new LogarithmicSizeTagCloudCompuationMethod(3, null), 1, 10, 1000));
    assertEquals("t1=3 t2=3", sizes(new LinearSizeTagCloudComputationMethod(4, null), 7, 7));
  }
}
