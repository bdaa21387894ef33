package com.valdador.plugin.datasource.rest.util.parameters;

/**
 * A document index, by its name in the document class, with the value to store.
 */
public class ClassIndexParameter {

    private final String name;
    private final String value;

    public ClassIndexParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
