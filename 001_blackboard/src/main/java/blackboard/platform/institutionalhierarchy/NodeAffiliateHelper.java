package blackboard.platform.institutionalhierarchy;

import blackboard.data.ReceiptOptions;
import blackboard.platform.servlet.InlineReceiptUtil;
import blackboard.util.UrlUtil;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class handles redirecting to the tools tab with the node as the visiting context.
 */
public class NodeAffiliateHelper {

    /**
     * Tools tab mode that may reside in the URL.
     */
    public enum ToolsTabMode {
        Dashboard,
        Tool
    }

    /**
     * Ends in '&' so that parameters can be appended directly without checking for an existing
     * query string.
     */
    private static String TOOLS_TAB_URL = "/webapps/blackboard/execute/institutionalHierarchy/manageHierarchy?cmd=manage&tabId=toolsTab&";

    /**
     * Redirects to the tools tab.
     * @param mode - the tools tab mode to show.
     * @param excludeAll - true to leave out all additional request parameters.
     * @param excludeParameters - additional parameter to exclude.
     * @param receipts - any result receipt.
     * @param request
     * @param response
     * @throws IOException
     */
    public static void redirectToToolsTab(ToolsTabMode mode, boolean excludeAll, Set<String> excludeParameters,
            ReceiptOptions receipts, HttpServletRequest request, HttpServletResponse response) throws IOException {

        // The set is copied so the caller's set is never changed by the two adds below.
        HashSet<String> excludes = excludeParameters != null ? new HashSet<String>(excludeParameters)
                : new HashSet<String>();
        // nodeId and toolsTabMode are always written explicitly, so they are excluded to keep them
        // from appearing twice.
        excludes.add("nodeId");
        excludes.add("toolsTabMode");

        String url = TOOLS_TAB_URL;
        // The node is taken from the current request, not from a parameter of this method.
        url += "nodeId=" + request.getParameter("nodeId");
        url += "&toolsTabMode=" + mode.name();

        // Conditionally include or exclude additional parameters
        if (excludeParameters != null && !excludeAll) {
            // Extra request parameters are copied only when a non-null exclusion set is given and
            // excludeAll is false; a null set copies none.
            url += "&" + UrlUtil.constructQueryString(request, excludes);
        }

        // Append receipt
        if (receipts != null) {
            // The receipt is added after all other parameters so it is attached to the finished
            // URL.
            url = InlineReceiptUtil.addReceiptToUrl(url, receipts);
        }

        // Redirect it
        response.sendRedirect(response.encodeRedirectURL(url));
    }
}
