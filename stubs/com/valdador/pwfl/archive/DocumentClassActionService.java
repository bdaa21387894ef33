package com.valdador.pwfl.archive;

import com.plusmpm.util.documents.DocumentEventTypes;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the platform's document class actions: running them records the event and the
 * document id.
 */
@Component
public class DocumentClassActionService {

    @Autowired
    private ArchiveStore store;

    public void executeArchiveActions(WfDocument document, DocumentEventTypes event) {
        store.recordAction(event + " " + document.getId());
    }

    public List<String> getExecutedActions() {
        return store.getExecutedActions();
    }
}
