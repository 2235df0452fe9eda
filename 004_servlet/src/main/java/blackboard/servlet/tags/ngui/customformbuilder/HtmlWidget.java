/*
 * Maps fixed string keys to form-builder widget kinds, with a reverse lookup from a key to its
 * constant.
 */
package blackboard.servlet.tags.ngui.customformbuilder;

import java.util.HashMap;
import java.util.Map;

public enum HtmlWidget {
    HTML_INPUT_TEXT("html.inputText"),
    HTML_INPUT_SELECT("html.inputSelectText"),
    HTML_SECTION_HEADING("html.sectionheading"),
    HTML_VTBE("html.vtbe");

    private static final Map<String, HtmlWidget> stringToEnum
            = new HashMap<String, HtmlWidget>();
    static {
        // Built once at class load; a duplicate value would overwrite the earlier constant.
        for (HtmlWidget htmlWidget : values()) {
            stringToEnum.put(htmlWidget._value, htmlWidget);
        }
    }

    private String _value;

    private HtmlWidget(String value) {
        _value = value;
    }

    public String getValue() {
        return _value;
    }

    public static HtmlWidget fromString(String symbol) {
        // Needs an exact match and returns null for an unknown or null key.
        return stringToEnum.get(symbol);
    }
}
