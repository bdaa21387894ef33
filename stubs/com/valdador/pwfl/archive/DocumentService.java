package com.valdador.pwfl.archive;

import com.valdador.pwfl.archive.util.DocumentDefinition;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the platform's document service, over the in-memory archive. With the definition's
 * new-version flag set, a document of the same class and indices gets a new version instead of a
 * new file.
 */
@Component
public class DocumentService {

    @Autowired
    private ArchiveStore store;

    public WfDocument addDocument(DocumentDefinition definition) {
        try {
            return store.store(definition, definition.isSaveAsNewVersion() ? store.findFileByIndices(definition) : null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public WfDocument getDocument(long id) {
        return store.getDocument(id);
    }
}
