package com.bridelin.util.trackers;

import com.bridelin.common.InternalException;
import com.bridelin.common.StringUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.admin.InternalAdminUtil;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.trackers.containers.StatisticsGatherer;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.time.DurationFormatUtils;

/**
 * <code>WebdavRequestTracker</code>. The <code>WebdavRequestTracker</code>
 * provides access to various statistics concerning processng of WebDAV
 * requests.
 **/
public class WebdavRequestTracker
{
	/**
	 * Returns the single instance of the <code>WebdavRequestTracked</code>.
	 * 
	 * @return the <code>WebdavRequestTracked</code> instance.
	 **/
	public static synchronized WebdavRequestTracker getInstance() throws InternalException
	{
		if (m_instance == null) {
			m_instance=new WebdavRequestTracker();
		}
		return m_instance;
	}
	
	/**
	 * Tracks a WebDAV request with a particular duration.
	 * 
	 * @param p_duration the duration.
	 * @param p_method the WebDAV method.
	 * @param p_url the URL the WebDAV method was applied against.
	 **/
	public synchronized void trackRequest(long p_duration, String p_method, String p_url) throws InternalException
	{
		// One sample object feeds both windows, so each gatherer sees the same request exactly
		// once; the shared instance is only read by accumulate.
		WebDavStatistics l_newStats=new WebDavStatistics(p_duration,p_method,p_url);
		m_webdav2Hours.updateStatistics(l_newStats);
		m_webdav24Hours.updateStatistics(l_newStats);
	}
	
	
	/**
	 * Returns a string that contains the statistics information.
	 * 
	 * @param p_tabStyle the tab style.
	 * @param p_languageCode the language code.
	 * @return the output string.
	 **/
	public synchronized String getStatistics(String p_tabStyle, String p_languageCode) throws InternalException
	{
		StringBuilder l_stats=new StringBuilder();
		
		// contains the sum totals for the webdav queries for the last 24 hours
		WebDavStatistics l_webdav24Hours=new WebDavStatistics(m_requestsToTrack);
		// contains the sum totals for the wevdav queries for the last two hours
		WebDavStatistics l_webdav2Hours=new WebDavStatistics(m_requestsToTrack);
		
		// Each call re-initializes its result container, so the two sums start empty and cover
		// only containers overlapping the requested age.
		m_webdav24Hours.getStatisticsForOutput(HOURS_24, l_webdav24Hours);
		m_webdav2Hours.getStatisticsForOutput(HOURS_2, l_webdav2Hours);
		long l_runtimes=l_webdav24Hours.getDurations();
		long l_valueCount=l_webdav24Hours.getValueCount();
		long l_shortTermRuntimes=l_webdav2Hours.getDurations();
		long l_shortTermValueCount=l_webdav2Hours.getValueCount();
		// Averages come from summed durations over counts; with no requests in a window the count
		// is zero and TrackerUtils decides the value.
		double l_avgRuntimes=TrackerUtils.getRoundedAverage(l_runtimes,l_valueCount);
		double l_avgShorTermRuntimes=TrackerUtils.getRoundedAverage(l_shortTermRuntimes,l_shortTermValueCount);
		// The argument order is fixed by the XM_WEBDAV_STATISTICS string: 24-hour count and
		// average, tab style, 2-hour count, tab style, 2-hour average.
		l_stats.append(InternalAdminUtil.translateAdminString(p_languageCode,"XM_WEBDAV_STATISTICS",new String[] {String.valueOf(l_valueCount),
				StringUtil.formatRuntime(l_avgRuntimes), p_tabStyle, String.valueOf(l_shortTermValueCount), p_tabStyle, 
				StringUtil.formatRuntime(l_avgShorTermRuntimes)}));
		
		//add history of at most m_requestsToTrack items
		List<WebDavQueryInfo> l_history=l_webdav24Hours.getHistory();
		// An empty history adds no header line at all, so the output then holds only the summary.
		if (l_history.size() > 0)
		{
			// The accumulated history may hold more entries than configured, so the listing is
			// capped at m_requestsToTrack.
			int l_size=Math.min(m_requestsToTrack,l_history.size());
			l_stats.append(InternalAdminUtil.translateAdminString(p_languageCode,"XM_WEBDAV_STATISTICS_HISTORY", new String[] {StringUtil.formatRuntime(l_size)}));
			for (int i=0;i<l_size;i++)
			{			
				// The pattern has no hour field, so a request of 1 h 5 min is shown as 65 mins.
				String l_duration=DurationFormatUtils.formatDuration(l_history.get(i).getDuration(), "mm 'mins,' ss 'seconds,' SSS 'milliseconds'");
				l_stats.append(InternalAdminUtil.translateAdminString(p_languageCode,"XM_WEBDAV_STATISTICS_HISTORY_ITEM", new String[] {l_duration,
					l_history.get(i).getRequestDetails()}));
		}
		}
	
		return l_stats.toString();
	}
	
	/**
	 * Constructs the <code>WebdavRequestTracker</code> object.
	 **/
	private WebdavRequestTracker() throws InternalException
	{
		// The two-hour window is split into 2 containers of one hour each; the 24-hour window into
		// 4 containers of six hours each.
		m_webdav2Hours=new StatisticsGatherer(new WebDavStatistics(m_requestsToTrack),2,HOURS_2);
		m_webdav24Hours=new StatisticsGatherer(new WebDavStatistics(m_requestsToTrack),4,HOURS_24);
	}

	private StatisticsGatherer m_webdav2Hours;
	private StatisticsGatherer m_webdav24Hours;
	// the number of individual requests to keep track of
	private final int m_requestsToTrack=RuntimeProperties.getInstance().getIntegerValue("WebdavRequestTracker.requestsToTrack",5);
	
	/** the number of milliseconds in two hours **/
	private static final long HOURS_2=TimeUnit.HOURS.toMillis(2L);
	/** the number of milliseconds in 24 hours **/
	private static final long HOURS_24=TimeUnit.HOURS.toMillis(24L);
	/** the single instance **/
	private static WebdavRequestTracker m_instance;
	
	static {
		// Registers this class with ClassVersionCache when it is loaded.
		ClassVersionCache.addClass ("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/trackers/WebdavRequestTracker.java#3 $");
	}
}
