package com.valdador.plugin.datasource.rest.util.parameters;

/**
 * One input parameter: its id, name, type (a ParamType value) and the JSON path of the schema
 * array it fills, empty when it fills no array.
 */
public class QueryParameter {

    private final String id;
    private final String name;
    private final String type;
    private final String jsonPath;

    public QueryParameter(String id, String name, String type, String jsonPath) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.jsonPath = jsonPath == null ? "" : jsonPath;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getJsonPath() {
        return jsonPath;
    }
}
