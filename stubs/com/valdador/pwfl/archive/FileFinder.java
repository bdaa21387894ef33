package com.valdador.pwfl.archive;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the platform's file finder: the newest version of an archive file by file id.
 */
@Component
public class FileFinder {

    @Autowired
    private ArchiveStore store;

    public WfFileVersion get(long fileId) {
        return store.getFile(fileId);
    }
}
