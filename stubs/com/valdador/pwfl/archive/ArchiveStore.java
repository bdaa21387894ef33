/*
 * Keeps the archive in memory for the tests: document classes by name, documents by id in
 * insertion order, and for each file id its latest version, while the bytes are written under a
 * temporary folder. One id counter numbers classes, indices, files and documents alike. Storing
 * adds a version to an existing file, or starts a new file at version 1 when no file id is given.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.archive.util.DocumentDefinition;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Stand-in for the platform's archive storage: document classes, documents and file versions in
 * memory, the bytes in files under a temporary folder. The archive services below share it.
 */
@Component
public class ArchiveStore {

    private final Map<String, DocumentClass> classes = new HashMap<>();
    private final Map<Long, WfDocument> documents = new LinkedHashMap<>();
    private final Map<Long, WfFileVersion> files = new HashMap<>();
    private final List<String> executedActions = new ArrayList<>();
    private final AtomicLong ids = new AtomicLong();
    private final Path folder;

    public ArchiveStore() throws IOException {
        folder = Files.createTempDirectory("archive");
    }

    public synchronized void addDocumentClass(String name, List<String> indexNames) {
        classes.put(name, new DocumentClass(ids.incrementAndGet(), name, indexNames.stream()
                .map(indexName -> new DocumentClassIndex(ids.incrementAndGet(), indexName)).collect(Collectors.toList())));
    }

    synchronized DocumentClass getDocumentClass(String name) {
        return classes.getOrDefault(name, new DocumentClass(null, name, Collections.emptyList()));
    }

    synchronized DocumentClass getDocumentClass(Long id) {
        return classes.values().stream().filter(documentClass -> documentClass.getId().equals(id)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No document class with id " + id));
    }

    synchronized WfDocument getDocument(long id) {
        return Objects.requireNonNull(documents.get(id), "No document with id " + id);
    }

    synchronized WfFileVersion getFile(long fileId) {
        return Objects.requireNonNull(files.get(fileId), "No file with id " + fileId);
    }

    synchronized List<String> getExecutedActions() {
        return new ArrayList<>(executedActions);
    }

    synchronized void recordAction(String action) {
        executedActions.add(action);
    }

    /** The newest document of a file that has the definition's class and indices, if any. */
    synchronized Long findFileByIndices(DocumentDefinition definition) {
        String documentClass = getDocumentClass(definition.getDocumentClassId()).getName();
        Map<String, Object> indices = indexNames(definition);
        return documents.values().stream()
                .filter(document -> document.getDocumentClass().equals(documentClass) && document.getIndices().equals(indices))
                .map(WfDocument::getFileId).reduce((first, last) -> last).orElse(null);
    }

    /** Stores the definition's bytes as the next version of fileId, or as a new file when it is null. */
    synchronized WfDocument store(DocumentDefinition definition, Long fileId) throws IOException {
        long file = fileId == null ? ids.incrementAndGet() : fileId;
        int version = fileId == null ? 1 : getDocument(getFile(fileId).getDocumentId()).getVersion() + 1;
        Path path = Files.createDirectories(folder.resolve(file + "/" + version)).resolve(definition.getFileName());
        long size = Files.copy(definition.getInputStream(), path);
        WfDocument document = new WfDocument(ids.incrementAndGet(), file, version, definition.getFileName(),
                getDocumentClass(definition.getDocumentClassId()).getName(), indexNames(definition),
                definition.getDescription(), definition.getProcessId(), definition.getActivityId(), size);
        documents.put(document.getId(), document);
        files.put(file, new WfFileVersion(document.getId(), path.toString()));
        return document;
    }

    private Map<String, Object> indexNames(DocumentDefinition definition) {
        Map<String, Object> indices = new LinkedHashMap<>();
        if (definition.getIndexes() != null) {
            getDocumentClass(definition.getDocumentClassId()).getIndices().stream()
                    .filter(index -> definition.getIndexes().containsKey(index.getId()))
                    .forEach(index -> indices.put(index.getName(), definition.getIndexes().get(index.getId())));
        }
        return indices;
    }
}
