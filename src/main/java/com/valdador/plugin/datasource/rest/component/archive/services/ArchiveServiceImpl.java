/*
 * Implements ArchiveService on top of the platform's file, document, class, action and index
 * services. Both add methods first build a DocumentDefinition through createDocumentDefinition,
 * which turns the class name into an id and records the fixed administrator username.
 * addNewDocumentToArchive hands that definition to addDocument, while addNewDocumentVersion checks
 * the existing file out and back in with it. Neither add method runs class actions, so callers
 * must pass the returned document to executeClassActions themselves.
 */
package com.valdador.plugin.datasource.rest.component.archive.services;

import com.plusmpm.util.documents.DocumentEventTypes;
import com.valdador.pwfl.archive.DocumentClassActionService;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassIndexFinder;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.WfFileVersion;
import com.valdador.pwfl.archive.util.DocumentDefinition;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ArchiveServiceImpl implements ArchiveService{

    private static final Logger log = LoggerFactory.getLogger(ArchiveServiceImpl.class);
    /**
     * Every definition and checkout in this class uses this username, whoever the caller is.
     */
    private static final String ADMINISTRATOR_DEFAULT_USERNAME = "admin";

    @Autowired
    private FileService fileService;

    @Autowired
    private DocumentService documentService;

    @Autowired
    private DocumentClassService documentClassService;

    @Autowired
    private DocumentClassActionService documentClassActionService;

    @Autowired
    private DocumentClassIndexFinder documentClassIndexFinder;

    @Override
    public void executeClassActions(WfDocument wfDocument) {
        // This runs only the actions registered for the new-document-in-archive event, whichever
        // add method produced the document.
        documentClassActionService.executeArchiveActions(wfDocument, DocumentEventTypes.NEW_DOCUMENT_IN_ARCHIVE);
    }

    @Override
    public WfDocument addNewDocumentVersion(byte[] bytes, long fileId, String documentClass, String filename,
                                            String description, Map<Long, Object> indices, String processId, String activityId) throws Exception {
        // On this path saveAsNewVersion is always true. The class lookup inside can throw before
        // the file is touched.
        DocumentDefinition documentDefinition = createDocumentDefinition(documentClass, filename, description,
                true, bytes, indices, processId, activityId);

        // The state is read from the file's current version. If that version is in edit state, the
        // pending checkout is cancelled and its edit discarded before the administrator checks the
        // file out again.
        String currentDocState = fileService.getVersionForFile(fileId).getState();
        if (currentDocState.equals(WfFileVersion.State.STATE_EDIT.toString())) {
            fileService.cancelCheckOut(fileId);
        }
        fileService.checkOut(fileId, ADMINISTRATOR_DEFAULT_USERNAME);
        // The id returned by checkIn goes straight to getDocument, so the caller receives the
        // document as it stands after this check-in.
        long newestDocumentVersionId = fileService.checkIn(documentDefinition, fileId, StringUtils.EMPTY);
        return documentService.getDocument(newestDocumentVersionId);
    }

    @Override
    public List<DocumentClassIndex> getClassIndices(String documentClass) {
        // Throws NullPointerException, with the class name in the message, when the resolved class
        // has no id.
        Long documentClassId = getDocumentClassId(documentClass);
        return documentClassIndexFinder.findByDocumentClass(documentClassId);
    }

    @Override
    public WfDocument addNewDocumentToArchive(byte[] bytes, String docClass, String filename,
                                              String description, Map<Long, Object> indices,
                                              String processId, String activityId, boolean saveAsNewVersion){
        DocumentDefinition documentDefinition = createDocumentDefinition(docClass, filename, description,
                saveAsNewVersion, bytes, indices, processId, activityId);
        return documentService.addDocument(documentDefinition);
    }


    private Long getDocumentClassId(String documentClassName) {
        // The non-null check applies to the id returned by getDocumentClass's result, and its
        // message names the missing class.
        return Objects.requireNonNull(documentClassService.getDocumentClass(documentClassName).getId(),"Document class does not exist: " + documentClassName);
    }

    private DocumentDefinition createDocumentDefinition(String documentClass, String filename, String description,
                                                        boolean saveAsNewVersion, byte[] bytes,
                                                        Map<Long, Object> indices, String processId, String activityId) {
        DocumentDefinition documentDefinition = new DocumentDefinition();
        documentDefinition.setDocumentClassId(getDocumentClassId(documentClass));
        documentDefinition.setFileName(filename);
        documentDefinition.setUserName(ADMINISTRATOR_DEFAULT_USERNAME);
        // The bytes are wrapped in an in-memory stream without being read yet, and a null array
        // throws NullPointerException here.
        documentDefinition.setInputStream(new ByteArrayInputStream(bytes));
        documentDefinition.setSaveAsNewVersion(saveAsNewVersion);
        // The indices map must not be null because isEmpty is called on it. An empty map leaves
        // the indexes unset instead of setting an empty map.
        if (!indices.isEmpty()) {
            documentDefinition.setIndexes(indices);
        }
        // A blank value, whether null, empty or whitespace only, leaves the description unset. The
        // processId and activityId checks below follow the same rule.
        if (StringUtils.isNotBlank(description)) {
            documentDefinition.setDescription(description);
        }
        if (StringUtils.isNotBlank(processId)) {
            documentDefinition.setProcessId(processId);
        }
        if (StringUtils.isNotBlank(activityId)) {
            documentDefinition.setActivityId(activityId);
        }
        return documentDefinition;
    }
}
