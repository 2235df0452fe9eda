package blackboard.platform.security.escape;

/**
 * This is the interface for an escaping and unescaping handler for various languages or templating systems.
 */
public interface EscapeHandler
{
    /**
     * Identifier of the extension point for contributed EscapeHandler implementations.
     */
    String EXTENSION_POINT = "blackboard.platform.escapeHandler";

    /**
     * Escape input for display on an HTML page.
     *
     * @param input String to escape
     * @return String with escaping to prevent XSS using HTML elements
     */
    String escapeForHTML(String input);

    /**
     * Escape input intended to be placed in HTML attribute.
     *
     * @param input String to escape
     * @return String with escaping to prevent XSS via HTML attributes.
     */
    String escapeForHTMLAttribute(String input);

    /**
     * Escape input intended to be placed in JavaScript.
     *
     * @param input String to escape
     * @return String with escaping for use in JavaScript
     */
    String escapeForJavascript(String input);

    /**
     * Escape input to be placed in a URL or URL fragment.
     *
     * @param input String to escape
     * @return String with escaping for use in a URL
     */
    String escapeForURL(String input);

    /**
     * Escape input intended to be placed in CSS.
     *
     * @param input String to escape
     * @return String with escaping for use in CSS
     */
    String escapeForCSS(String input);

    /**
     * Escape input intended to be placed in XML.
     *
     * @param input String to escape
     * @return String with escaping for use in XML
     */
    String escapeForXML(String input);

    /**
     * Escape input intended to be placed in XML attribute.
     * @param input String to escape
     * @return String with escaping for use in a XML document
     */
    String escapeForXMLAttribute(String input);

    /**
     * Unescapes input that has been escaped by any of the escape methods.
     *
     * @param escapedInput String to unescape
     * @return String with unescaped HTML
     */
    String unescape(String escapedInput);

    /**
     * Unescapes input that has been escaped by any of the escape methods.
     *
     * @param escapedInput String to unescape
     * @param unescapeJavaScript If true then JavaScript is unescaped (\\)
     * @return String with unescaped HTML
     */
    String unescape(String escapedInput, boolean unescapeJavaScript);

    /**
     * Unescapes input that has been escaped by any of the escape methods.
     *
     * @param escapedInput String to unescape
     * @param unescapeJavaScript If true then JavaScript is unescaped (\\)
     * @param unescapeHTML If true then HTML is unescaped (&lt;)
     * @return String with unescaped HTML
     */
    String unescape(String escapedInput, boolean unescapeJavaScript, boolean unescapeHTML);
}
