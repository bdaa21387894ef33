package com.valdador.pwfl.util;

import com.valdador.pwfl.archive.FileFinder;

/**
 * Stand-in for the platform's finder factory: hands out the archive's file finder.
 */
public class FinderFactory {

    public static FileFinder getFileFinder() {
        return SpringContext.getBean(FileFinder.class);
    }
}
