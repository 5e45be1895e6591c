/*
 * Splits a path string at its last separator or at its last dot.
 */
package com.peltenor.service.prefs;

import java.io.File;

public final class FilePath {
    private final String path;
    private final char extensionSeparator;
    private final char separator;

    public FilePath(String path) {
        this.path = path;
        separator = File.separatorChar;
        extensionSeparator = '.';
    }

    public String getExtension() {
        // With no dot, the index is -1 and the whole path comes back. The last dot anywhere in the
        // path counts, so "/a.b/c" gives "b/c".
        int extensionPosition = path.lastIndexOf(extensionSeparator);
        return path.substring(extensionPosition + 1);
    }

    public String getFileName() {
        int sepPosition = path.lastIndexOf(separator);
        return path.substring(sepPosition + 1);
    }

    public String getParentPath() {
        int sepPosition = path.lastIndexOf(separator);
        // A path with no separator gives index -1, and substring(0, -1) throws
        // StringIndexOutOfBoundsException.
        return path.substring(0, sepPosition);
    }
}
