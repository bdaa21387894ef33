package com.valdador.pwfl.archive;

import com.valdador.pwfl.archive.util.DocumentDefinition;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the platform's file service: check-out state per file and check-in of a new
 * version, over the in-memory archive.
 */
@Component
public class FileService {

    private static final String EDIT = WfFileVersion.State.STATE_EDIT.toString();

    @Autowired
    private ArchiveStore store;

    public WfFileVersion getVersionForFile(long fileId) {
        return store.getFile(fileId);
    }

    public void checkOut(long fileId, String userName) {
        WfFileVersion file = store.getFile(fileId);
        if (file.getState().equals(EDIT)) {
            throw new IllegalStateException("File " + fileId + " is already checked out");
        }
        file.setState(EDIT);
    }

    public void cancelCheckOut(long fileId) {
        store.getFile(fileId).setState(WfFileVersion.State.STATE_READY.toString());
    }

    /** Stores a new version of a checked-out file and returns the new document's id. */
    public long checkIn(DocumentDefinition definition, long fileId, String comment) throws IOException {
        if (!store.getFile(fileId).getState().equals(EDIT)) {
            throw new IllegalStateException("File " + fileId + " is not checked out");
        }
        return store.store(definition, fileId).getId();
    }
}
