/*
 * Null-tolerant readers for org.json values. Each typed getter returns a default (empty string, 0,
 * false or null) when the key is missing, holds JSON null, or cannot be converted, and it swallows
 * the exception instead of throwing. The string parsers likewise return null for empty or
 * malformed text, so callers check results rather than catching JSONException.
 */
package kr.co.tordevex.myps2.utilsmy;

import android.text.TextUtils;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

public class UtilsJson {

    /**
     * The object itself must not be null, since isNull runs outside the try; org.json getString
     * also turns a non-string such as 42 into "42".
     */
    public static String getString(JSONObject obj, String key) {
        String sz = "";
        if (false == obj.isNull(key)) {
            try {
                sz = obj.getString(key);
            } catch (Exception e) {
            }
        }
        return sz;
    }

    public static long getLong(JSONObject obj, String key) {
        long iRet = 0;
        if (false == obj.isNull(key)) {
            try {
                iRet = obj.getLong(key);
            } catch (Exception e) {
            }
        }
        return iRet;
    }

    /**
     * org.json coerces numbers, so a stored 3.7 yields 3 and a numeric string "12" yields 12;
     * non-numeric text falls back to 0.
     */
    public static int getInt(JSONObject obj, String key) {
        int iRet = 0;
        if (false == obj.isNull(key)) {
            try {
                iRet = obj.getInt(key);
            } catch (Exception e) {
            }
        }
        return iRet;
    }

    public static float getFloat(JSONObject obj, String key) {
        float fRet = 0;
        if (false == obj.isNull(key)) {
            try {
                // The value is read as a double and then narrowed through BigDecimal to the
                // nearest float, so 0.1 becomes 0.1f.
                fRet = BigDecimal.valueOf(obj.getDouble(key)).floatValue();
            } catch (Exception e) {
            }
        }
        return fRet;
    }

    /**
     * Returns a boxed Boolean, but never null: missing or unconvertible values give false.
     */
    public static Boolean getBoolean(JSONObject obj, String key) {
        boolean bRet = false;
        if (false == obj.isNull(key)) {
            try {
                bRet = obj.getBoolean(key);
            } catch (Exception e) {
            }
        }
        return bRet;
    }

    public static double getDouble(JSONObject obj, String key) {
        double fRet = 0;
        if (false == obj.isNull(key)) {
            try {
                fRet = obj.getDouble(key);
            } catch (Exception e) {
            }
        }
        return fRet;
    }


    /**
     * Null or empty text and unparseable JSON both return null rather than an empty array.
     */
    public static JSONArray getJSONArray(final String sz) {
        JSONArray inner = null;
        if (false == TextUtils.isEmpty(sz)) {
            try {
                inner = new JSONArray(sz);
            } catch (Exception e) {
                inner = null;
            }
        }
        return inner;
    }

    public static JSONArray getJSONArray(JSONObject obj, String key) {
        JSONArray inner = null;
        if (false == obj.isNull(key)) {
            try {
                inner = obj.getJSONArray(key);
            } catch (Exception ex) {
                inner = null;
            }
        }
        return inner;
    }


    public static JSONObject getJSONObject(final String sz) {
        JSONObject inner = null;
        if (false == TextUtils.isEmpty(sz)) {
            try {
                inner = new JSONObject(sz);
            } catch (Exception e) {
                inner = null;
            }
        }
        return inner;
    }

    public static JSONObject getJSONObject(JSONObject obj, String key) {
        JSONObject inner = null;
        if (false == obj.isNull(key)) {
            try {
                inner = obj.getJSONObject(key);
            } catch (Exception ex) {
                inner = null;
            }
        }
        return inner;
    }

    /**
     * A null array or an index at or past the end gives null; a negative index or a non-object
     * element is caught and also gives null.
     */
    public static JSONObject getJSONObject(JSONArray obj, int idx) {
        JSONObject inner = null;
        if ( (null != obj) && (obj.length() > idx) ) {
            try {
                inner = obj.getJSONObject(idx);
            } catch (Exception ex) {
                inner = null;
            }
        }
        return inner;
    }
}
