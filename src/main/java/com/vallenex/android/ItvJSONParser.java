package com.vallenex.android;

import com.vallenex.android.constants.ItvObjectType;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Makes content objects from the backend's JSON: each class reads its JSON in its (ItvJSONParser, JSONObject)
 * constructor, which is handed the parser of that class.
 */
public class ItvJSONParser<T> {
    private ItvJSONParser() {
    }

    /** The parser of the class's objects. */
    public static <T> ItvJSONParser<T> getInstance(Class<T> clazz) {
        return new ItvJSONParser<>();
    }

    /** The object of the class that the JSON describes; a content object then reads it with its mapper. */
    public static <T> T parse(Class<T> clazz, JSONObject json) throws InstantiationException {
        try {
            ItvJSONParser<T> parser = getInstance(clazz);
            T object = clazz.getConstructor(ItvJSONParser.class, JSONObject.class).newInstance(parser, json);
            if (object instanceof ItvCommonObject) {
                ((ItvCommonObject) object).parse(parser, json, ItvCommonObject.RESP_MAPPER);
            }
            return object;
        } catch (InvocationTargetException e) {
            InstantiationException ex = new InstantiationException(clazz.getName() + ": " + e.getCause());
            ex.initCause(e.getCause());
            throw ex;
        } catch (NoSuchMethodException | IllegalAccessException e) {
            InstantiationException ex = new InstantiationException(clazz.getName() + ": " + e);
            ex.initCause(e);
            throw ex;
        }
    }

    /**
     * The object of the class that the JSON's contentType names. An unknown or missing type gives a plain
     * {@link ItvCommonObject}, or throws when strict.
     */
    public static Object parse(JSONObject json, boolean strict) throws InstantiationException {
        ItvObjectType type = ItvObjectType.valueOfOpt(json.optString("contentType", null));
        if (type == null && strict) {
            throw new InstantiationException("Unknown contentType: " + json.opt("contentType"));
        }
        Class<?> clazz = type != null ? type.getDefaultClass() : ItvCommonObject.class;
        return parse(clazz, json);
    }

    /** The objects of the class, one per item of a JSONArray or of a list of maps; items that are not objects are skipped. */
    public static <T> List<T> parseFromArray(Object array, Class<T> clazz) throws InstantiationException {
        JSONArray json = array instanceof JSONArray ? (JSONArray) array
                : array instanceof List ? new JSONArray((List<?>) array) : new JSONArray();
        List<T> result = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            Object item = json.opt(i);
            if (item instanceof Map) {
                item = new JSONObject((Map<?, ?>) item);
            }
            if (item instanceof JSONObject) {
                result.add(parse(clazz, (JSONObject) item));
            }
        }
        return result;
    }

    /** The number at the path of nested objects (e.g. "relatedRatings", "stars"), or 0. */
    public double getDouble(JSONObject json, String... path) {
        JSONObject node = json;
        for (int i = 0; node != null && i < path.length - 1; i++) {
            node = node.optJSONObject(path[i]);
        }
        return node != null && path.length > 0 ? node.optDouble(path[path.length - 1], 0) : 0;
    }
}
