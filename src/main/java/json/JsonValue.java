/*
 * Wraps a value from org.json so callers can walk objects by key and read the leaves. A Java null
 * is stored as JSONObject.NULL, so a missing key gives a wrapper of NULL, never a null reference.
 */
package json;

import org.json.JSONObject;

/**
 * One parsed JSON value: an object, array, string, number, boolean or null.
 */
public class JsonValue {

    private final Object value;

    public JsonValue(Object value) {
        this.value = value == null ? JSONObject.NULL : value;
    }

    /**
     * Only checks the type and returns the same wrapper, so a chained get works on it.
     */
    public JsonValue getAsObject() {
        if (!(value instanceof JSONObject)) {
            throw new IllegalStateException("not a JSON object: " + this);
        }
        return this;
    }

    public JsonValue get(String key) {
        // Throws ClassCastException when the value is not a JSONObject.
        return new JsonValue(((JSONObject) value).opt(key));
    }

    public String getAsString() {
        // NULL gives the text null, and a number gives its Java text.
        return String.valueOf(value);
    }

    public long getAsLong() {
        // Throws ClassCastException unless the value is a Number; any fraction is cut off.
        return ((Number) value).longValue();
    }

    /** The JSON text; a string comes out quoted. */
    @Override
    public String toString() {
        return value instanceof String ? JSONObject.quote((String) value) : value.toString();
    }
}
