package ee.almemex.util;

import android.util.Patterns;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Iterator;
import java.util.Locale;

/**
 * E-mail check, number formatting with a "." decimal separator, and the form encoding of the
 * measurement JSON for uploads.
 */
public class EmailValidator {

    public static boolean isValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** value with at most fractionDigits decimals, e.g. 1.5 with 2 gives "1.5". */
    public static String formatDecimal(double value, int fractionDigits) {
        StringBuilder pattern = new StringBuilder("0");
        if (fractionDigits > 0) {
            pattern.append('.');
            for (int i = 0; i < fractionDigits; i++) {
                pattern.append('#');
            }
        }
        return format(value, pattern.toString());
    }

    public static String format(double value, String pattern) {
        return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    /**
     * Flattens a JSON object into "key=value&key=value" form fields, Rails style:
     * {"measurement":{"a":1,"b":{"c":2},"d":[{"x":3}],"e":[4]}} with prefix "measurement" gives
     * measurement[a]=1, measurement[b][c]=2, measurement[d][][x]=3, measurement[e][]=4. When the
     * root holds the prefix as its only key, that object is the one flattened. Keys and values
     * are URL-encoded, so "&" and "=" inside them cannot split a pair.
     */
    public static CharSequence encodeWithPrefix(String json, String prefix) throws JSONException {
        JSONObject root = new JSONObject(json);
        Object node = root;
        if (root.length() == 1 && root.has(prefix)) {
            node = root.get(prefix);
        }
        StringBuilder out = new StringBuilder();
        appendValue(out, prefix, node);
        return out;
    }

    private static void appendValue(StringBuilder out, String name, Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                appendValue(out, name + "[" + key + "]", object.get(key));
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                appendValue(out, name + "[]", array.get(i));
            }
        } else if (value != null && value != JSONObject.NULL) {
            if (out.length() > 0) {
                out.append('&');
            }
            out.append(encode(name)).append('=').append(encode(String.valueOf(value)));
        }
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
