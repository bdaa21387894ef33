package com.valdador.pwfl.archive;

import java.util.Map;

import lombok.Value;

/**
 * Stand-in for the platform's archived document: one stored version of a file.
 */
@Value
public class WfDocument {
    long id;
    long fileId;
    int version;
    String fileName;
    String documentClass;
    /** Index values by index name. */
    Map<String, Object> indices;
    String description;
    String processId;
    String activityId;
    long size;
}
