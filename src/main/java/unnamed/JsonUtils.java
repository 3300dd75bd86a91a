package unnamed;

import org.json.JSONObject;

public class JsonUtils {
    /**
     * Returns null when obj is null or either level is missing or not an object.
     */
    public static JSONObject getNestedJsonObject( final JSONObject obj, final String key1, final String key2 ) {
        if( obj == null ) {
            return null;
        }
        final JSONObject obj2 = obj.optJSONObject( key1 );
        return obj2 == null ? null : obj2.optJSONObject( key2 );
    }
}
