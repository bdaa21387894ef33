package com.valdador.pwfl.archive;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the platform's document class service, over the in-memory archive.
 */
@Component
public class DocumentClassService {

    @Autowired
    private ArchiveStore store;

    public DocumentClass getDocumentClass(String name) {
        return store.getDocumentClass(name);
    }
}
