package com.valdador.pwfl.component;

import com.valdador.pwfl.datasource.DataSourceDefinitionBuilder.ParameterBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform's parameter values of one data source use: each value converted to its
 * declared type, defaults applied, a missing required parameter refused by its id.
 */
public class Parameters {

    private final Map<String, Object> values = new HashMap<>();

    public Parameters(List<ParameterBuilder> definitions, Map<String, ?> given) {
        for (ParameterBuilder definition : definitions) {
            Object value = given.get(definition.getId());
            if (value == null) {
                value = definition.getDefaultValue();
            }
            if (value == null && !definition.isOptional()) {
                throw new IllegalArgumentException("Required parameter is missing: " + definition.getId());
            }
            values.put(definition.getId(), definition.getType().convert(value));
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String id) {
        return (T) values.get(id);
    }
}
