package com.valdador.pwfl.core.type;

import java.util.Arrays;
import java.util.Collection;

/**
 * Stand-in for the platform's parameter types: each converts a plain value to its declared type.
 */
public enum Types {
    STRING,
    STRING_ARRAY,
    INTEGER,
    BOOLEAN;

    /** An unset array becomes an empty array; other unset values stay null. */
    public Object convert(Object value) {
        if (this == STRING_ARRAY) {
            Collection<?> items = value == null ? Arrays.asList()
                    : value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
            return items.stream().map(String::valueOf).toArray(String[]::new);
        }
        if (value == null) {
            return null;
        }
        switch (this) {
            case INTEGER:
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
            case BOOLEAN:
                return value instanceof Boolean ? value : Boolean.valueOf(value.toString().trim());
            default:
                return value.toString();
        }
    }
}
