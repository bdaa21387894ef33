package com.valdador.pwfl.archive;

import java.util.List;

import lombok.Value;

/**
 * Stand-in for the platform's document class; an unknown class has no id.
 */
@Value
public class DocumentClass {
    Long id;
    String name;
    List<DocumentClassIndex> indices;
}
