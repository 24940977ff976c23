package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the replacement server (see {@link ReplacementServer}): turns Rails-style form fields
 * back into JSON. "m[a]=1", "m[b][c]=2", "m[d][][x]=3", "m[d][][y]=4", "m[e][]=5" give
 * {"m":{"a":"1","b":{"c":"2"},"d":[{"x":"3","y":"4"}],"e":["5"]}}; within an array of objects a
 * key already set on the last object starts a new one. Values stay text, as a form sends them.
 */
final class FormParams {

    private FormParams() {
    }

    static JSONObject toJson(List<String[]> fields) throws JSONException {
        JSONObject root = new JSONObject();
        for (String[] field : fields) {
            List<String> segments = segments(field[0]);
            if (!segments.isEmpty() && !segments.get(0).isEmpty()) {
                assign(root, segments, 0, field[1]);
            }
        }
        return root;
    }

    /** "m[d][][x]" -> [m, d, "", x] */
    private static List<String> segments(String name) {
        List<String> segments = new ArrayList<>();
        int bracket = name.indexOf('[');
        if (bracket < 0) {
            segments.add(name);
            return segments;
        }
        segments.add(name.substring(0, bracket));
        int index = bracket;
        while (index < name.length() && name.charAt(index) == '[') {
            int close = name.indexOf(']', index);
            if (close < 0) {
                break;
            }
            segments.add(name.substring(index + 1, close));
            index = close + 1;
        }
        return segments;
    }

    private static void assign(JSONObject object, List<String> segments, int index, String value)
            throws JSONException {
        String key = segments.get(index);
        int last = segments.size() - 1;
        if (index == last) {
            object.put(key, value);
            return;
        }
        if (segments.get(index + 1).isEmpty()) {
            JSONArray array = object.optJSONArray(key);
            if (array == null) {
                array = new JSONArray();
                object.put(key, array);
            }
            if (index + 1 == last) {
                array.put(value);
                return;
            }
            Object tail = array.length() > 0 ? array.get(array.length() - 1) : null;
            JSONObject element = tail instanceof JSONObject ? (JSONObject) tail : null;
            if (element == null || element.has(segments.get(index + 2))) {
                element = new JSONObject();
                array.put(element);
            }
            assign(element, segments, index + 2, value);
            return;
        }
        JSONObject child = object.optJSONObject(key);
        if (child == null) {
            child = new JSONObject();
            object.put(key, child);
        }
        assign(child, segments, index + 1, value);
    }
}
