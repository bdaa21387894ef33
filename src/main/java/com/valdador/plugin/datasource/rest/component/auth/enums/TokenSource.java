package com.valdador.plugin.datasource.rest.component.auth.enums;

/**
 * STATIC uses the stored token; DATASOURCE reads it from another data source.
 */
public enum TokenSource {
    STATIC,
    DATASOURCE
}
