/*
 * Declares archive operations on raw file bytes. They cover adding a document, checking in a new
 * version of an existing file, listing a document class's indices by class name, and running a
 * class's archive actions. Index values are keyed by Long ids.
 */
package com.valdador.plugin.datasource.rest.component.archive.services;

import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.WfDocument;

import java.util.List;
import java.util.Map;

public interface ArchiveService {

    void executeClassActions(WfDocument document);

    WfDocument addNewDocumentVersion(byte[] bytes, long fileId, String documentClass, String filename, String description,
                                     Map<Long, Object> indices, String processId, String activityId) throws Exception;

    List<DocumentClassIndex> getClassIndices(String docClassName);

    /**
     * Unlike the string-valued component parameter, saveAsNewVersion here is a plain boolean.
     */
    WfDocument addNewDocumentToArchive(byte[] bytes, String docClass, String filename, String description,
                                       Map<Long, Object> indices, String processId, String activityId, boolean saveAsNewVersion);
}
