package com.valdador.pwfl.archive;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the platform's finder of a document class's indices, over the in-memory archive.
 */
@Component
public class DocumentClassIndexFinder {

    @Autowired
    private ArchiveStore store;

    public List<DocumentClassIndex> findByDocumentClass(Long documentClassId) {
        return store.getDocumentClass(documentClassId).getIndices();
    }
}
