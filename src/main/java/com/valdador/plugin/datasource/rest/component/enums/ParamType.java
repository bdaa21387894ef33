package com.valdador.plugin.datasource.rest.component.enums;

/**
 * Where an input value goes; the value is what queryParametersType holds.
 */
public enum ParamType {
    URL_PARAM("url"),
    HEADER_PARAM("header"),
    BODY_PARAM("body"),
    AUTH_PARAM("auth");

    private final String value;

    ParamType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
