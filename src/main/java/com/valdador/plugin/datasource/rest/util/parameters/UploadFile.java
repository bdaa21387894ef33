package com.valdador.plugin.datasource.rest.util.parameters;

import java.io.File;

/**
 * An archive file sent as the form-data part named key.
 */
public class UploadFile {

    private final String key;
    private final File file;

    public UploadFile(String key, File file) {
        this.key = key;
        this.file = file;
    }

    public String getKey() {
        return key;
    }

    public File getFile() {
        return file;
    }
}
