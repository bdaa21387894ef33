/*
 * Options for the saveAsNewVersion parameter, which defaults to NONE.
 */
package com.valdador.plugin.datasource.rest.component.archive.enums;

public enum NewVersionOption {
    NONE,
    INDICES,
    FILEID
}
