/*
 * Periodically refreshes the stored RSS or Atom channels whose update frequency has elapsed.
 * runTask passes this object to SingletonManager; execute loads every channel, asks
 * channelNeedsRefresh whether each is due, and calls refreshChannelData for those that are.
 * refreshChannelData fetches the feed, builds new ChannelItems with filtered titles, links,
 * descriptions and enclosure links, and only if fetching and parsing succeeded does it replace the
 * channel's stored items and persist the channel with a new last-updated time.
 */
package blackboard.portal.task;

import blackboard.base.MarkupValidation;
import blackboard.persist.Id;
import blackboard.platform.impl.services.task.BackendProcess;
import blackboard.platform.impl.services.task.TaskDescriptor;
import blackboard.platform.impl.services.task.VISpecificTimerTask;
import blackboard.platform.log.LogServiceFactory;
import blackboard.portal.data.Channel;
import blackboard.portal.data.ChannelItem;
import blackboard.portal.persist.ChannelDbLoader;
import blackboard.portal.persist.ChannelDbPersister;
import blackboard.portal.persist.ChannelItemDbPersister;
import blackboard.util.ExceptionUtil;
import blackboard.util.StringUtil;
import blackboard.util.XSSUtil;
import blackboard.util.singleton.SingletonManager;
import blackboard.util.singleton.SingletonOperation;

import com.sun.syndication.feed.synd.SyndContent;
import com.sun.syndication.feed.synd.SyndEnclosure;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.fetcher.FeedFetcher;
import com.sun.syndication.fetcher.impl.HttpURLFeedFetcher;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * This task just goes through all the RSS channels and updates them, if needed (e.g., if it's been longer since their last
 * update than the update frequency allows)
 */
@BackendProcess
public class ChannelUpdateTask extends VISpecificTimerTask implements SingletonOperation
{
  /**
   * Timer period copied from the task descriptor in init and reported back by getInterval.
   */
  int     _delayInterval;

  /**
   * Key returned by getLockId; it differs from the include-URL task's key, so the two tasks use
   * separate locks.
   */
  public static final String LOCK_ID = "bb.portal.channel.update";

  @Override
  public void init(TaskDescriptor td)
  {
    super.init(td);
    _delayInterval = td.getPeriod().intValue();
  }

  @Override
  public int getInterval()
  {
    return _delayInterval;
  }

  @Override
  public String getLockId()
  {
    return LOCK_ID;
  }

  @Override
  public void runTask()
  {
    // The refresh work is not done here but handed to SingletonManager along with this object.
    SingletonManager.execute(this);
  }

  public void execute() throws Exception
  {
    try
    {
      List<Channel> l = ChannelDbLoader.Default.getInstance().loadAll();

      for (int i = 0; i < l.size(); i++)
      {
        Channel c = l.get(i);

        // Each channel has its own try, so a failed fetch or save is logged at info level and the
        // loop goes on to the next channel.
        if (channelNeedsRefresh(c))
        {
          try
          {
            refreshChannelData(c, false);
          }
          catch (Exception e)
          {
            LogServiceFactory.getInstance().logInfo(
                "Error refreshing data for channel " + c.getTitle() + " from url " + c.getDataUrl(), e);
          }
        }
      }
    }
    catch (Throwable e)
    {
      // Catching Throwable keeps a failure to load the channel list from leaving execute; the
      // error is logged before being passed to checkForThreadDeath.
      LogServiceFactory.getInstance().logError("Error loading Channels", e);
      ExceptionUtil.checkForThreadDeath(e);
    }
  }

  /**
   * Check if a channel needs a refresh. It needs one if the current date is greater than (updated date + update
   * frequency) OR if there isn't an updated date yet
   * 
   * @param c
   * @return
   */
  public static boolean channelNeedsRefresh(Channel c)
  {
    // An update frequency of 0 turns automatic refresh off for the channel.
    if (c.getUpdateFrequency() == 0)
    {
      return false;
    }

    Calendar cLastUpdated = c.getLastUpdated();
    Calendar cNow = Calendar.getInstance();

    // Frequency is in hours and 3600L forces long arithmetic; a frequency of 6 gives 21,600,000
    // ms.
    long lMaxMilliSeconds = 3600L * 1000 * c.getUpdateFrequency();
    // Starts one past the limit so that a channel with no last-updated date always counts as due.
    long lMilliSecondsSinceUpdate = lMaxMilliSeconds + 1;

    if (cLastUpdated != null)
    {
      lMilliSecondsSinceUpdate = cNow.getTime().getTime() - cLastUpdated.getTime().getTime();
    }

    // Strictly greater: with frequency 6 and a last update 7 hours ago, 25,200,000 > 21,600,000,
    // so the channel is refreshed.
    return (lMilliSecondsSinceUpdate > lMaxMilliSeconds);
  }

  /**
   * Refresh the channel data from the original URL
   * 
   * @param c
   * @param getImage whether to take the feed's image when the channel has none yet
   */
  public static void refreshChannelData(Channel c, boolean getImage) throws Exception
  {
    Id channelId = c.getId();
    List<ChannelItem> cilNew = new ArrayList<ChannelItem>();
    boolean bEmptyItemList = false; // Set when loading fails, so the existing channel
    // items are kept
    try
    {
      // Any failure to parse the URL or fetch the feed jumps to the catch below, which keeps the
      // existing items.
      SyndFeed theFeed = getFeed(c.getDataUrl());

      // update the logo
      if (getImage && StringUtil.isEmpty(c.getImageUrl()) && theFeed.getImage() != null)
      {
        // Only taken when getImage is true and the channel has no image yet; execute passes false,
        // so scheduled runs never change the image or channel URL.
        c.setImageUrl(theFeed.getImage().getUrl());
        if (StringUtil.notEmpty(theFeed.getLink()))
        {
          c.setChannelUrl(theFeed.getLink());
        }
      }

      // This is the main entry for channelitem in RSS feed. I should grab it and
      // loop through it.
      Iterator<SyndEntry> itemIter = theFeed.getEntries().iterator();

      while (itemIter.hasNext())
      {
        SyndEntry entry = itemIter.next();

        ChannelItem ciNew = new ChannelItem();
        ciNew.setChannelId(channelId);

        String strTemp = null;
        // title
        if (StringUtil.notEmpty(entry.getTitle()))
        {
          strTemp = XSSUtil.filter(entry.getTitle(), true);
          // Titles of 100 or more characters are cut to their first 99, e.g. a 150-character title
          // keeps 99.
          if (strTemp != null && strTemp.length() >= 100)
            ciNew.setTitle(strTemp.substring(0, 99));
          else
            ciNew.setTitle(strTemp);
        }

        // url
        if (StringUtil.notEmpty(entry.getLink()))
        {
          strTemp = XSSUtil.filter(entry.getLink(), true);
          // Same rule for links: 500 or more characters are cut to the first 499.
          if (strTemp != null && strTemp.length() >= 500)
            ciNew.setUrl(strTemp.substring(0, 499));
          else
            ciNew.setUrl(strTemp);
        }

        // description
        if (theFeed.getFeedType().equals("atom_1.0") && entry.getDescription() == null)
        {
          // Atom 1.0 entries without a description fall back to the value of their first content
          // element.
          if (entry.getContents() != null && !entry.getContents().isEmpty() && entry.getContents().get(0) != null)
          {
            SyndContent sc = (SyndContent)entry.getContents().get(0);
            String description = sc.getValue();
            strTemp = XSSUtil.filter(description, true);

            // When the filtered markup has errors, the repaired string from MarkupValidation is
            // stored instead.
            MarkupValidation markupValidate = new MarkupValidation(strTemp);
            if (markupValidate.hasError())
            {
              strTemp = markupValidate.getFixedString();
            }

            ciNew.setDescription(strTemp);
          }
        }
        else if (entry.getDescription() != null)
        {
          String description = entry.getDescription().getValue();
          strTemp = XSSUtil.filter(description, true);

          MarkupValidation markupValidate = new MarkupValidation(strTemp);
          if (markupValidate.hasError())
          {
            strTemp = markupValidate.getFixedString();
          }

          ciNew.setDescription(strTemp);
        }

        // Enclosure information
        if (entry.getEnclosures() != null && !entry.getEnclosures().isEmpty())
        {
          // Enclosure URLs are added as an HTML list after any description, each filtered before
          // use as both link target and link text.
          StringBuilder sbTemp = new StringBuilder();
          if (StringUtil.notEmpty(ciNew.getDescription()))
          {
            sbTemp.append(ciNew.getDescription());
          }
          sbTemp.append("<ul>");
          for (SyndEnclosure enclosure : (List<SyndEnclosure>) entry.getEnclosures())
          {
            sbTemp.append("<li>* <a href=\"");
            sbTemp.append(XSSUtil.filter(enclosure.getUrl()));
            sbTemp.append("\" >");
            sbTemp.append(XSSUtil.filter(enclosure.getUrl()));
            sbTemp.append("</a></li>");
          }
          sbTemp.append("</ul>");
          ciNew.setDescription(sbTemp.toString());
        }

        cilNew.add(ciNew);
        bEmptyItemList = false;
      }
    }
    catch (Exception e)
    {
      String str = "An error occurred while trying to load data for the channel named \"" + c.getTitle() + "\" from "
          + c.getDataUrl();
      LogServiceFactory.getInstance().logError(str, e);
      // Marks the fetch as failed so the block below skips the delete and keeps the items already
      // stored.
      bEmptyItemList = true;
    }

    // The flag stays false for a feed with no entries, so an empty feed still deletes all stored
    // items and leaves the channel with none.
    if (!bEmptyItemList)
    {
      c.setChannelItems(cilNew);
      c.setLastUpdated(Calendar.getInstance());

      // Delete the existing
      ChannelItemDbPersister.Default.getInstance().deleteByChannelId(channelId);

      // save the new one
      for (int i = 0; i < cilNew.size(); i++)
      {
        ChannelItem ciNew = cilNew.get(i);
        ChannelItemDbPersister.Default.getInstance().persist(ciNew);
      }

      // Save the updated channel (so that we also update LastUpdated)
      // this may change the image url
      ChannelDbPersister.Default.getInstance().persist(c);
    }
  }

  /**
   * A new HttpURLFeedFetcher is made on every call; a malformed URL throws from the URL
   * constructor.
   */
  private static SyndFeed getFeed(String url) throws Exception
  {
    FeedFetcher feedFetcher = new HttpURLFeedFetcher();
    URL feedURL = new URL(url);
    return feedFetcher.retrieveFeed(feedURL);
  }

}
