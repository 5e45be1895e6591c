/*
 * Holds one listener's filter: matchFiles passes it the paths that start with rootPath and end in
 * one of its extensions.
 */
package com.peltenor.service.fileobserver;

class Registration
{
    final FileObserverManager manager;
    final FileSystemObserver listener;
    final String[] extensions;
    final String rootPath;

    Registration(FileObserverManager manager, FileSystemObserver listeners, String[] extensions, String rootPaths)
    {
        this.manager = manager;
        this.listener = listeners;
        this.extensions = extensions;
        this.rootPath = rootPaths;
    }
}
