package com.valdador.plugin.datasource.rest.util.parameters;

/**
 * One result column: its id, name, the JsonPath or XPath of its values, its type (string, integer,
 * float or boolean) and the child taken from each found element, null for the element itself.
 */
public class QueryResultColumn {

    private final String id;
    private final String name;
    private final String path;
    private final String type;
    private final String childNodeName;

    public QueryResultColumn(String id, String name, String path, String type, String childNodeName) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.type = type;
        this.childNodeName = childNodeName;
    }

    public String getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public String getType() {
        return type;
    }

    public String getChildNodeName() {
        return childNodeName;
    }
}
