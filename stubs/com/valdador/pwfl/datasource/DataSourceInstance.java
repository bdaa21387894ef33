package com.valdador.pwfl.datasource;

import com.valdador.pwfl.archive.WfDocument;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform's data source instance: one use of a configured data source, run for
 * one operation with the caller's input values.
 */
public interface DataSourceInstance {

    /** READ: the rows, each keyed by column id. */
    List<Map<String, Object>> read(Map<String, String> input) throws Exception;

    /** FILE: the document stored in the archive. */
    WfDocument file(Map<String, String> input) throws Exception;
}
