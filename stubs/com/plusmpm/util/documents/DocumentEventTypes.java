package com.plusmpm.util.documents;

/**
 * Stand-in for the platform's archive event types: only the event this plug-in raises.
 */
public enum DocumentEventTypes {
    NEW_DOCUMENT_IN_ARCHIVE
}
