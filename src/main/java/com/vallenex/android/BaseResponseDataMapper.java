package com.vallenex.android;

import com.vallenex.android.interfaces.ResponseDataMapper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A {@link ResponseDataMapper} whose subclass names, for each logical field, the response keys that may hold it
 * (the first one present wins), and the transformations that turn the raw value into the field's value.
 */
public abstract class BaseResponseDataMapper implements ResponseDataMapper {
    /** Turns the raw response value (null when the response lacks it) into the field's value. */
    public interface Transformation {
        Object transform(Object value);
    }

    private final HashMap<String, String[]> mResponseMap = new HashMap<>();
    private final HashMap<String, List<Transformation>> mTransformations = new HashMap<>();

    protected BaseResponseDataMapper() {
        initResponseMap(mResponseMap);
    }

    protected abstract void initResponseMap(HashMap<String, String[]> responseMap);

    /** Adds a transformation of the field; the transformations of one field apply in the order they were set. */
    protected void setTransformation(String key, Transformation transformation) {
        List<Transformation> list = mTransformations.get(key);
        if (list == null) {
            mTransformations.put(key, list = new ArrayList<>());
        }
        list.add(transformation);
    }

    private static Object raw(JSONObject json, String[] names) {
        if (json != null && names != null) {
            for (String name : names) {
                if (name != null && json.has(name) && !json.isNull(name)) {
                    return json.opt(name);
                }
            }
        }
        return null;
    }

    @Override
    public boolean has(ItvJSONParser<?> parser, JSONObject json, String key) {
        return raw(json, mResponseMap.get(key)) != null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T valueFor(ItvJSONParser<?> parser, JSONObject json, String key, T defaultValue) {
        Object value = raw(json, mResponseMap.get(key));
        List<Transformation> transformations = mTransformations.get(key);
        if (transformations != null) {
            for (Transformation transformation : transformations) {
                value = transformation.transform(value);
            }
        }
        Object converted = convert(value, defaultValue);
        return converted != null ? (T) converted : defaultValue;
    }

    /** The value as the default's type, or null when it can't be one. */
    private static Object convert(Object value, Object defaultValue) {
        if (value == null || defaultValue == null) {
            return value;
        }
        if (defaultValue instanceof String) {
            return value instanceof JSONObject || value instanceof JSONArray ? null : String.valueOf(value);
        }
        if (defaultValue instanceof Boolean) {
            if (value instanceof Boolean) {
                return value;
            }
            if (value instanceof Number) {
                return ((Number) value).intValue() != 0;
            }
            return "true".equalsIgnoreCase(String.valueOf(value)) ? Boolean.TRUE
                    : "false".equalsIgnoreCase(String.valueOf(value)) ? Boolean.FALSE : null;
        }
        if (defaultValue instanceof Number) {
            Number number;
            if (value instanceof Number) {
                number = (Number) value;
            } else {
                try {
                    number = Double.valueOf(String.valueOf(value));
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            if (defaultValue instanceof Integer) {
                return number.intValue();
            }
            if (defaultValue instanceof Long) {
                return number.longValue();
            }
            if (defaultValue instanceof Float) {
                return number.floatValue();
            }
            return number.doubleValue();
        }
        return defaultValue.getClass().isInstance(value) ? value : null;
    }
}
