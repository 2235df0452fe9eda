/*
 * Builds the editor options string for a TextboxTag. The tag goes to TinyMceService under
 * "TINYMCE_SETTING", and the returned properties are copied into a map. That map is nested under
 * "vtbeOptions" beside isTinyMce=true and serialized by generateConfig.
 */
package blackboard.servlet.tags.ngui.customformbuilder;

import blackboard.platform.tinymce.TinyMceService;
import blackboard.platform.tinymce.TinyMceServiceFactory;
import blackboard.servlet.tags.ngui.datacollection.fields.TextboxTag;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class VtbeJsonOptions {

    public static String getVtbePropertiesAsJson(TextboxTag textboxTag) throws Exception {

        Map<String, Object> vtbeProperties = new HashMap<>();
        TinyMceService service = TinyMceServiceFactory.getInstance();

        Map<String, Object> param = new HashMap<>();
        param.put("TINYMCE_SETTING", textboxTag);
        Properties config = service.generateTinyMceConfig(param);

        for (String name: config.stringPropertyNames()) {
            vtbeProperties.put(name, config.get(name));
        }

        Map<String, Object> options = new HashMap<>();
        options.put("vtbeOptions", vtbeProperties);
        options.put("isTinyMce", true);
        String optionStr = generateConfig(options);

        return optionStr;
    }

    /**
     * Writes key:value pairs without quotes, recurses into nested maps, and skips null values;
     * order follows HashMap iteration. For example, {isTinyMce=true} gives "{isTinyMce:true}". An
     * empty map, or one whose values are all null, makes substring(0, -1) throw
     * StringIndexOutOfBoundsException.
     */
    private static String generateConfig(Map<String, Object> options) {
        StringBuffer sb = new StringBuffer();
        for (Map.Entry<String, Object> entry : options.entrySet()) {
            Object value = entry.getValue();
            if (null != value) {
                sb.append(entry.getKey() + ":"
                        + (value instanceof Map ? generateConfig((Map<String, Object>) value) : value.toString())
                        + ",");
            }
        }
        // Strip last ','
        return "{" + sb.toString().substring(0, sb.length() - 1) + "}";
    }
}
