package com.valdador.plugin.datasource.rest.component.enums;

import com.valdador.pwfl.component.Category;

/**
 * The categories under which the platform lists this plug-in's data sources.
 */
public enum Categories implements Category {
    REST
}
