/*
 * Tests the file operation, which downloads the answer and stores it in the in-memory archive as a
 * new document or as a new version of an existing file. The choice depends on saveAsNewVersion
 * together with fileId or the document indices. It also checks that a later form-data request can
 * upload an archived file. All tests share one archive through the static platform context, so
 * stored documents persist between tests.
 */
package com.valdador.plugin.datasource.rest.component;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.archive.ArchiveStore;
import com.valdador.pwfl.archive.DocumentClassActionService;
import com.valdador.pwfl.archive.FileFinder;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfDocument;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FileOperationTest extends PlatformTest {

    /**
     * Runs once for the class on the shared context. Invoice is defined with the two index names
     * number and customer, which the index-based tests rely on.
     */
    @BeforeAll
    static void documentClass() {
        PLATFORM.getBean(ArchiveStore.class).addDocumentClass("Invoice", Arrays.asList("number", "customer"));
    }

    /**
     * putIfAbsent lets a test override the default url or document class. The returned document is
     * what the file operation stored, after the single queued answer was downloaded.
     */
    private WfDocument store(String answer, Object... more) throws Exception {
        server.enqueue(new MockResponse().setBody(answer));
        Map<String, Object> parameters = parameters(more);
        parameters.putIfAbsent("url", url("/files/invoice.pdf"));
        parameters.putIfAbsent("documentClass", "Invoice");
        return instance(parameters).file(Collections.emptyMap());
    }

    /**
     * Reads the stored bytes back from disk through the path the archive's file finder gives for
     * the document's file id.
     */
    private static byte[] bytes(WfDocument document) throws Exception {
        return Files.readAllBytes(Paths.get(PLATFORM.getBean(FileFinder.class).get(document.getFileId()).getFullPath()));
    }

    @Test
    void storesTheAnswerAsANewDocument() throws Exception {
        WfDocument document = store("%PDF one", "documentIndex", list("number"), "documentIndexValue", list("7"),
                "fileDescription", "March", "processId", "p-1", "activityId", "a-1", "executeDocumentAction", true);

        // The size 8 is the byte count of "%PDF one" in UTF-8. A fresh file starts at version 1,
        // and the file name comes from the last segment of the url.
        assertEquals(Arrays.asList("invoice.pdf", "Invoice", Collections.singletonMap("number", "7"), "March", "p-1", "a-1", 1, 8L),
                Arrays.asList(document.getFileName(), document.getDocumentClass(), document.getIndices(), document.getDescription(),
                        document.getProcessId(), document.getActivityId(), document.getVersion(), document.getSize()));
        assertArrayEquals("%PDF one".getBytes(StandardCharsets.UTF_8), bytes(document));
        // Because executeDocumentAction is true, the new-document event is recorded with the new
        // document's id.
        assertTrue(PLATFORM.getBean(DocumentClassActionService.class).getExecutedActions()
                .contains("NEW_DOCUMENT_IN_ARCHIVE " + document.getId()));
    }

    @Test
    void fileIdStoresANewVersionOfAFileLeftInEditState() throws Exception {
        WfDocument first = store("one", "filename", "a.txt");
        // Checking the file out leaves it in edit state, and storing with FILEID must still add a
        // version to it.
        PLATFORM.getBean(FileService.class).checkOut(first.getFileId(), "someone");

        // Storing with FILEID keeps the file id, raises the version from 1 to 2, and takes the new
        // file name b.txt.
        WfDocument second = store("two", "filename", "b.txt", "saveAsNewVersion", "FILEID", "fileId", String.valueOf(first.getFileId()));

        assertEquals(Arrays.asList(first.getFileId(), 2, "b.txt"), Arrays.asList(second.getFileId(), second.getVersion(), second.getFileName()));
        assertArrayEquals("two".getBytes(StandardCharsets.UTF_8), bytes(second));
    }

    @Test
    void indicesMakeANewVersionOfTheDocumentWithTheSameIndices() throws Exception {
        String[] names = list("number", "customer");
        // The first call finds no document with indices {number 9, customer acme} and creates a
        // file. The second matches those indices and becomes version 2 of that file. The third
        // differs in number, so it gets a new file. Because the archive is shared, these index
        // values must not match documents stored by other tests.
        WfDocument first = store("one", "saveAsNewVersion", "INDICES", "documentIndex", names, "documentIndexValue", list("9", "acme"));
        WfDocument second = store("two", "saveAsNewVersion", "INDICES", "documentIndex", names, "documentIndexValue", list("9", "acme"));
        WfDocument other = store("three", "saveAsNewVersion", "INDICES", "documentIndex", names, "documentIndexValue", list("10", "acme"));

        assertEquals(Arrays.asList(first.getFileId(), 2), Arrays.asList(second.getFileId(), second.getVersion()));
        assertNotEquals(first.getFileId(), other.getFileId());
    }

    @Test
    void unknownDocumentClassIsRefused() {
        // The file operation refuses a class the archive does not know with a NullPointerException
        // whose message names the class.
        NullPointerException refused = assertThrows(NullPointerException.class, () -> store("x", "documentClass", "Nope"));
        assertEquals("Document class does not exist: Nope", refused.getMessage());
    }

    @Test
    void formDataUploadsArchiveFiles() throws Exception {
        WfDocument stored = store("archived bytes", "filename", "scan.txt");
        server.enqueue(new MockResponse().setBody("{}"));

        instance(parameters("httpMethod", "POST", "url", url("/upload"), "contentType", "formData",
                "queryParametersId", list("note"), "queryParametersName", list("Note"), "queryParametersType", list("body"),
                "uploadFileKey", list("document"), "uploadFileId", list(String.valueOf(stored.getFileId()))))
                .read(Collections.singletonMap("note", "hello"));

        // Discards the download request made by store, so the next recorded request is the upload.
        server.takeRequest();
        String body = server.takeRequest().getBody().readUtf8();
        assertTrue(body.contains("name=\"note\"") && body.contains("hello"), body);
        // The body-typed parameter becomes its own form part. The archived file is sent as the
        // part named by uploadFileKey, under its archived file name and with its stored bytes.
        assertTrue(body.contains("name=\"document\"; filename=\"scan.txt\"") && body.contains("archived bytes"), body);
    }
}
