/*
 * Runs the cloud's computation method to set each tag's font-size class, then sorts that same list
 * in place by value and returns it, so the caller's list is changed.
 */
package blackboard.servlet.data.tagcloud.impl;

import blackboard.servlet.data.ngui.TagData;
import blackboard.servlet.data.tagcloud.TagCloud;
import blackboard.servlet.data.tagcloud.TagCloudManager;

import java.util.Collections;
import java.util.List;

public class TagCloudManagerImpl implements TagCloudManager {

  public List<TagData> getTagCloudElements(TagCloud tagCloud) throws Exception {

    // calculate the visual weight
    tagCloud.getMethod().computeVisualWeigt(tagCloud.getTagCloudElements());

    // sort by alphabet
    Collections.sort(tagCloud.getTagCloudElements());

    return tagCloud.getTagCloudElements();
  }
}
