package blackboard.servlet.tags;

import java.io.IOException;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Common tag for a spacer.
 * 
 */
public class SpacerTag extends TagSupport {
    private static final String SPACER_IMAGE = "/images/spacer.gif";

    // The height of the spacer gif
    //
    private int _height = 1;

    // The width of the spacer gif
    //
    private int _width = 1;

    // Alignment of gif
    //
    private String _align = "middle";

    public void setHeight(int height) {
        _height = height;
    }

    public void setWidth(int width) {
        _width = width;
    }

    /**
     * A null alignment is ignored so the "middle" default is kept.
     */
    public void setAlign(String alignValue) {
        if (alignValue != null) {
            _align = alignValue;
        }
    }

    /**
     * The alignment value is not used in the rendered HTML; only height and width are.
     */
    public int doStartTag() throws JspTagException {
        try {
            JspWriter out = pageContext.getOut();
            out.print(getHtml(_height, _width).toString());
            return SKIP_BODY;
        } catch (IOException ex) {
            throw new JspTagException("IOException in SpacerTag: " + ex);
        }
    }

    /**
     * Returns a StringBuilder containing the HTML for a spacer with the given height and width (in pixels).
     * 
     * @param height
     *            the height in pixels
     * @param width
     *            the width in pixels
     * @return the HTML for the spacer
     */
    public static StringBuilder getHtml(int height, int width) {
        StringBuilder html = new StringBuilder();
        appendHtml(html, height, width);
        return html;
    }

    /**
     * Appends the HTML for a spacer to the given StringBuilder, using the given height and width (in pixels).
     * 
     * @param html
     *            the StringBuilder to amend
     * @param height
     *            the height in pixels
     * @param width
     *            the width in pixels
     */
    public static void appendHtml(StringBuilder html, int height, int width) {
        html.append("<img src=\"");
        html.append(SPACER_IMAGE);
        html.append("\"");
        html.append(" height=\"");
        html.append(height);
        html.append("\"");
        html.append(" width=\"");
        html.append(width);
        html.append("\"");

        html.append(" hspace=\"0\"");
        html.append(" vspace=\"0\"");
        html.append(" alt=\"\"");

        html.append(" border=\"0\" />");
    }
}
