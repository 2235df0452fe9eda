package com.bridelin.common.api;

import com.bridelin.common.ParameterMaster;
import com.bridelin.common.bootstrap.SystemStarter;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.webApplication.ServletContextConfigData;
import com.bridelin.util.RuntimeProperties;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This is a parent class for all servlets that need to wait for ParameterMaster.isReady() check.
 *
 */
public abstract class BridelinHttpServlet extends HttpServlet
{

	/**
	 * Registers the servlet start, loads the parameters if this servlet starts the WFS threads
	 * and initializes the servlet context configuration.
	 */
	public void init()
	{
		// Only servlets that start the WFS threads load the parameters, while every servlet sets
		// up its context config.
		SystemStarter.registerServletInit();
		if (thisServletStartsWfsThreads()) {
			AdminUtil.loadParameters(this);
		}
		ServletContextConfigData.initializeServletContextConfig(this);
	}

	/**
	 * Shuts down the server.
	 */
	public void destroy()
	{
		// Every subclass shuts down the server on destroy unless it overrides this method.
		AdminUtil.shutdownServer(this);
	}

	/**
	 * Waits for the system to be ready and handles
	 * writing response if WFS was not ready.
	 * @param p_res current request's HttpServletResponse
	 * @return true if the WFS was already started or could startup in a reasonable time period
	 *         false otherwise
	 * @throws IOException  in case of any problems writing to servlet output stream
	 */
	public static boolean checkWFSAvailability(HttpServletResponse p_res) throws IOException
	{
		if (!waitForSystemToBeReady()) {
			p_res.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE); //503 error code 
			return false;
		}
		return true; //means that it is ok to go on
	}
	

	/**
	 * The default implementation of service() has been extend to check whether or not we should wait
	 * before continuing.
	 * 
	 * <p>Requests get a 503 if the server does not become ready in time.
	 */
	@Override
	protected void service(HttpServletRequest p_req, HttpServletResponse p_res) throws ServletException,
			IOException 
	{
		if (checkWFSAvailability(p_res)) {
			super.service(p_req, p_res); //if we could not continue, we now have a 503 error sent to user
		}
	}

	/**
	 * This method should be overwritten by ALL servlets that start up threads or otherwise manipulate 
	 * the state of the WFS system. <b>Such servlet should return true</b>.
	 * <p>
	 * <i>By default, we assume that the servlet will not start WFS.</i>
	 *
	 * @return true if servlet starts WFS system, false otherwise
	 */
	protected boolean thisServletStartsWfsThreads()
	{
		return false;
	}
	

	/**
	 * Simple utility method to wait for the system to become ready.
	 * <p>
	 * Amount of time we wait for is derived from the Parameters.WaitUntilSystemReadyMs runtime property.
	 * 
	 * @return true if system was in ready state within waiting time 
	 */
	private static boolean waitForSystemToBeReady()
	{
		if (ParameterMaster.isReady()) {
			return true; // that was easy - done
		}
		
		// The counter goes up before the limit check and always back down in the finally block,
		// even on an early return.
		int l_waitingRequests = m_waitingRequestsCounter.incrementAndGet();
		try {
		
			// if we have more waiting requests than the configured limit, we return right away
			if (l_waitingRequests > RuntimeProperties.getInstance().getIntegerValue("BridelinHTTPServlet.allowedWaitingRequests", 500)) {
				return false; // simply ignore the request
			}
	
			long l_waitUntil = System.currentTimeMillis() 
					+ RuntimeProperties.getInstance().getLongValue("Parameters.WaitUntilSystemReadyMs", 5000L); 
			do {
				
				// The system is polled every 100 ms until the deadline, 5000 ms by default, so a
				// request waits about 5.1 s at most.
				if (System.currentTimeMillis() >= l_waitUntil)
					return false; // waited enough, but we are not ready - we cannot continue
			
				// wait for the system to be ready
				try {
					Thread.sleep(100);
				}
				catch (InterruptedException e) {
					// An interrupt ends the wait and the result is just the current ready state.
					return ParameterMaster.isReady();
				}
			} while (!ParameterMaster.isReady() );
			
			return true; // we are now ready!
		}
		finally {
			m_waitingRequestsCounter.decrementAndGet();
		}
	} 
	
	/** counter holding the currently waiting requests - to avoid too many requests waiting for something to be ready */
	static AtomicInteger m_waitingRequestsCounter = new AtomicInteger(0);

	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/api/BridelinHttpServlet.java#20 $");
	}

}
