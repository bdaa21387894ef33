package com.valdador.pwfl.datasource;

/**
 * Stand-in for the platform's data source operations.
 */
public enum DataSourceOperation {
    READ,
    FILE
}
