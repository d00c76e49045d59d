package com.fentario.clauncher;

import java.io.IOException;
import java.util.List;

/**
 * Tells which expansion files belong to this app and where to download them.
 */
public interface IExpansionPolicy {
    /**
     * Blocks until the answer is known. Returns null when this app is not licensed, and throws
     * when no answer can be had.
     */
    List<ExpansionFile> getExpansionFiles() throws IOException;

    class ExpansionFile {
        public final String url;
        public final String name;
        public final long size;

        public ExpansionFile(String url, String name, long size) {
            this.url = url;
            this.name = name;
            this.size = size;
        }
    }
}
