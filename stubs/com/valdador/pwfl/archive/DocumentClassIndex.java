package com.valdador.pwfl.archive;

import lombok.Value;

/**
 * Stand-in for the platform's document class index: its id and name.
 */
@Value
public class DocumentClassIndex {
    Long id;
    String name;
}
