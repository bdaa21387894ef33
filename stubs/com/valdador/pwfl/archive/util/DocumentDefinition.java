package com.valdador.pwfl.archive.util;

import java.io.InputStream;
import java.util.Map;

import lombok.Data;

/**
 * Stand-in for the platform's definition of a document to store.
 */
@Data
public class DocumentDefinition {
    private Long documentClassId;
    private String fileName;
    private String userName;
    private InputStream inputStream;
    private boolean saveAsNewVersion;
    private Map<Long, Object> indexes;
    private String description;
    private String processId;
    private String activityId;
}
