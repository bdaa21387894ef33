package com.valdador.pwfl.archive;

import lombok.Data;

/**
 * Stand-in for the platform's file version: the newest version of an archive file, its check-out
 * state and where its bytes lie.
 */
@Data
public class WfFileVersion {

    public enum State {
        STATE_READY,
        STATE_EDIT
    }

    private final long documentId;
    private final String fullPath;
    private String state = State.STATE_READY.toString();
}
