/*
 * Returns obj[outerKey][innerKey] as a JSONObject, or null when obj is null or either level is
 * missing or not an object.
 */
package unnamed;

import org.json.JSONObject;

public class JsonUtils {
    public static JSONObject getNestedJsonObject( final JSONObject obj, final String outerKey, final String innerKey ) {
        if( obj == null ) {
            return null;
        }
        final JSONObject outer = obj.optJSONObject( outerKey );
        return outer == null ? null : outer.optJSONObject( innerKey );
    }
}
