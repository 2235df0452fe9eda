package com.bridelin.util;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.util.api.ServletUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * <p>provides a place for some hacks to work around problems exhibited
 * in usage of Netscape and Internet Explorer</p>
 *
 */
public class QuirkyUserAgent  {

    static
        {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/QuirkyUserAgent.java#34 $") ; //$NON-NLS-1$
        }

    protected String m_userAgent;
    protected Its m_its;
    private String m_contentType ;

    public String toString()
    {
        return m_its.toString() ;
    }

    private static class Its
    {
        public int m_major = 0;
        public int m_minor = 0;
        public boolean m_compatible = false;
        public boolean m_ie = false;
        public boolean m_linux = false;
        public boolean m_mac = false;
        public boolean m_mozilla = false;
        public boolean m_nn = false;
        public boolean m_win = false;
        public boolean m_microsoft = false;

        public String toString()
        {
            return "[m_major=" + m_major //$NON-NLS-1$
                + ";m_minor=" + m_minor //$NON-NLS-1$
                + ";m_compatible=" + m_compatible //$NON-NLS-1$
                + ";m_ie=" + m_ie //$NON-NLS-1$
                + ";m_linux=" + m_linux //$NON-NLS-1$
                + ";m_mac=" + m_mac //$NON-NLS-1$
                + ";m_mozilla=" + m_mozilla //$NON-NLS-1$
                + ";m_nn=" + m_nn //$NON-NLS-1$
                + ";m_win=" + m_win //$NON-NLS-1$
                + ";m_microsoft=" + m_microsoft + "]"; //$NON-NLS-1$ //$NON-NLS-2$
        }

        Its(String p_userAgent)
        {
            // The leading space makes every real match land at an index above 0, so the "> 0"
            // tests below mean "found anywhere"; a null agent here throws NullPointerException.
            String l_ua = " " + p_userAgent.trim().toLowerCase(); //$NON-NLS-1$
            // Any agent naming mozilla starts out as Netscape; the compatible check below takes
            // that back for agents that only claim Mozilla compatibility.
            m_mozilla = m_nn = l_ua.indexOf("mozilla") > 0; //$NON-NLS-1$

            if (l_ua.indexOf("compatible") > 0) { //$NON-NLS-1$
                m_nn = false;
                m_compatible = true;
            }
            m_ie = l_ua.indexOf("msie") > 0; //$NON-NLS-1$
            // Must run after m_mozilla and m_compatible are set, because parseUserAgentVersion
            // picks its format from them.
            initUserAgentVersion(l_ua);
            m_mac = l_ua.indexOf("mac") > 0; //$NON-NLS-1$
            m_win = l_ua.indexOf("win") > 0; //$NON-NLS-1$
            m_microsoft = l_ua.indexOf("microsoft") > 0; //$NON-NLS-1$
            m_linux = l_ua.indexOf("linux") > 0; //$NON-NLS-1$
            // special case: MSIE on Macintosh reporting version 4.0 while the agent names MSIE 5
            if (m_ie && m_mac && m_major == 4 && m_minor == 0) {
                int l_actual_index = l_ua.indexOf("msie 5"); //$NON-NLS-1$
                if (l_actual_index > 0) {
                    m_major = 5; // "msie 5" matched.
                    // Takes the three characters after "msie", e.g. " 5.5" gives "5.5"; an agent
                    // ending within three characters of "msie 5" throws
                    // StringIndexOutOfBoundsException.
                    String l_actual_major = l_ua.substring(l_actual_index + 5,
                                                           l_actual_index + 8);
                    // The parsed float is truncated, so "5.5" yields minor 5 and "5.0" yields 0.
                    m_minor = (int)Float.parseFloat(l_actual_major);
                }
            }

            // special case: a Mozilla agent naming both Windows and Linux is not treated as Windows

            if (m_mozilla && m_win && m_linux) {
                m_win = false;
            }
        }

        protected void initUserAgentVersion(String p_ua)
        {
            // A null result leaves m_major and m_minor at 0.
            String l_version = parseUserAgentVersion(p_ua);

            if(l_version != null) {
                l_version = l_version.trim();
                int l_indexOfDot = l_version.indexOf('.');
                if(l_indexOfDot != -1) { 
                    String l_major = l_version.substring(0,l_indexOfDot);
                    try {
                        // A non-numeric major such as "x.2" keeps the earlier major value and
                        // still parses the minor.
                        m_major = Integer.parseInt(l_major);
                    } catch(Exception l_e) {
                        // TODO: historical reasons, should be once checked and corrected
                        CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_e); //$NON-NLS-1$
                    }

                    // the minor version ends at the first non-digit
                    int i;
                    // Example: "4.79 [en]" stops at the space, so the minor text is "79"; "4."
                    // gives an empty minor, which fails to parse and leaves m_minor unchanged.
                    for(i = l_indexOfDot+1; i < l_version.length(); ++i) {
                        int c = l_version.charAt(i);
                        if(c < '0' || c > '9') {
                            break;
                        }
                    }
                    int l_endOfMinor = i;
                    String l_minor = l_version.substring(l_indexOfDot+1, l_endOfMinor);
                    try {
                        m_minor = Integer.parseInt(l_minor);
                    } catch(Exception l_e) {
                        // TODO: historical reasons, should be once checked and corrected
                        CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_e); //$NON-NLS-1$
                    }
                } else {
                    m_major = 0;
                    try {
                        // A version without a dot must be a plain integer, e.g. "6"; anything else
                        // leaves major at 0.
                        m_major = Integer.parseInt(l_version);
                    } catch(Exception l_e) {
                        // TODO: historical reasons, should be once checked and corrected
                        CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_e); //$NON-NLS-1$
                    }
                    m_minor = 0;
                }
            }
        }

        // Can be overridden to support user agents of a different format.
        protected String parseUserAgentVersion(String p_ua) {
            /**
             * Supported formats:
             *  new: a slash after the last closing parenthesis
             *  mozilla compatible: Mozilla/4.0 (compatible; MSIE 5.0; xxx)
             *  old: a slash anywhere else
             */
            String l_version = null;

            int l_indexOfSlash = p_ua.indexOf('/');
            int l_lastIndexOfSlash = p_ua.lastIndexOf('/');
            int l_lastIndexOfParen = p_ua.lastIndexOf(')');
            // new
            if(l_lastIndexOfParen > 0 && l_lastIndexOfSlash > 0 && l_lastIndexOfParen < l_lastIndexOfSlash) {
                l_version = parseNewStyleUserAgentVersion(p_ua, l_lastIndexOfSlash);
            } else if(m_mozilla && m_compatible) {
                l_version = parseMozillaCompatUserAgentVersion(p_ua);
            } else if(l_indexOfSlash > 0) {
                l_version = parseOldStyleUserAgentVersion(p_ua, l_indexOfSlash);
            }
            return l_version;
        }

        /**
         * Parses user agent in the new format
         * @param p_ua - user agent
         * @param p_lastIndexOfSlash - Last index of slash
         * @return - client version
         */
        protected String parseNewStyleUserAgentVersion(String p_ua, int p_lastIndexOfSlash) {
            // Returns everything after the slash, trailing text included; only digits up to the
            // first non-digit after the dot become the minor.
            return p_ua.substring(p_lastIndexOfSlash + 1);
        }


        /**
         * Parse mozilla compatible UA
         * @param p_ua
         * @return client version taken from the second semicolon-separated part, or null
         */
        protected String parseMozillaCompatUserAgentVersion(String p_ua) {
            String l_version = null;
            int l_indexOfSemiColon1 = p_ua.indexOf(';');
            // If there is no first ';' the search starts at index 0, so the second lookup finds
            // the first ';' instead.
            int l_indexOfSemiColon2 = p_ua.indexOf(';', l_indexOfSemiColon1+1);
            if(l_indexOfSemiColon2 != -1) {
                // For " mozilla/4.0 (compatible; msie 5.0; windows)" the part between the
                // semicolons is "msie 5.0", giving "5.0".
                String l_client = p_ua.substring(l_indexOfSemiColon1 + 1, l_indexOfSemiColon2).trim();

                int l_indexOfSlash = l_client.indexOf('/');
                if(l_indexOfSlash != -1) {
                    l_version = l_client.substring(l_indexOfSlash+1);
                } else {
                    int l_indexOfSpace = l_client.indexOf(' ');
                    if(l_indexOfSpace != -1) {
                        l_version = l_client.substring(l_indexOfSpace+1);
                    }
                }
            }

            return l_version;
        }

        /**
         * Parses UA in the old format
         * @param p_ua - full UA from the header
         * @param p_indexOfSlash
         * @return - client version
         */
        protected String parseOldStyleUserAgentVersion(String p_ua, int p_indexOfSlash) {
            String l_version = null;

            // The version ends at the first space after the slash, or at the end of the agent.
            int l_indexOfSpace = p_ua.indexOf(' ', p_indexOfSlash);
            if(l_indexOfSpace != -1) {
                // exclude the space
                l_version = p_ua.substring(p_indexOfSlash + 1, l_indexOfSpace);
            } else {
                l_version = p_ua.substring(p_indexOfSlash + 1);
            }

            return l_version;
        }
    }

    public QuirkyUserAgent(HttpServletRequest p_req)
    {
        // A missing header is treated as an empty agent so Its never sees null.
        m_userAgent = p_req.getHeader("User-Agent"); //$NON-NLS-1$
        if (m_userAgent == null)
            m_userAgent = ""; //$NON-NLS-1$
        m_contentType = p_req.getContentType() ;
        m_its = new Its(m_userAgent);
    }

    public QuirkyUserAgent(String p_userAgentHeaderValue)
    {
        // Unlike the request constructor, a null here is passed on and makes Its throw;
        // m_contentType stays null.
        m_userAgent = p_userAgentHeaderValue;
        m_its = new Its(m_userAgent);
    }

    // True for Windows clients.
    public boolean mayClientNeedShiftJIS()
    {
        return m_its.m_win;
    }

    // True for Japanese MSIE 5 on Macintosh.
    public boolean mayClientNeedEucJP(String p_languageCode)
    {
        if (p_languageCode != null && p_languageCode.equals("ja")) return m_its.m_mac && m_its.m_ie && m_its.m_major == 5 ; //$NON-NLS-1$
        return false ;
    }


    // Given a filename that came in, fix it up if the browser is broken.
    public String fixReceivedFilename(String p_filename)
    {
        // Mac clients never reach the Windows path branch, whatever the file name.
        if (m_its.m_mac)
        {
            // On Mac, multipart/* from Netscape 4.x.
            if (m_its.m_nn && m_its.m_major == 4)
                return ServletUtil.httpFormSafe2String(p_filename, m_contentType) ;
        }
        else if (m_its.m_win
                 && (isWindowsDrivePath(p_filename) ||
                     isWindowsUNCPath(p_filename)))
        {
            // On Windows, we get sent these local file paths too,
            // And we want to just send back a filename.
            int l_finalSlashOffset = p_filename.lastIndexOf('\\');
            String l_filename = p_filename.substring(l_finalSlashOffset + 1) ;
            return l_filename ;
        }
        return p_filename ;
    }

    /**
     * Determines if Microsoft is running the client who's user agent
     * we've been passed.  If Microsoft is running the client, you must set the dt datatype information
     * on the propfind results or some Microsoft specific integration
     * features will not function properly.
     *
     * @return 	   TRUE if the client is from Microsoft; FALSE if not
     */
    public boolean needsMSDatatypePropfindInfo ()
        { return m_its.m_microsoft ; }

    private boolean isWindowsDrivePath(String p_path) {
        // The length check needs more than three characters, so a bare "C:\" is not treated as a
        // path; the letter range 'A'..'z' also admits the punctuation between the cases.
        return p_path.length() > 3 &&
            p_path.charAt(0) >= 'A' && p_path.charAt(0) <= 'z' &&
            p_path.charAt(1) == ':' &&
            p_path.charAt(2) == '\\';
    }

    private boolean isWindowsUNCPath(String p_path) {
        return p_path.startsWith("\\\\"); //$NON-NLS-1$
    }

}
