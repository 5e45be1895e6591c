/*
 * Mirrors a directory tree as one node per file or directory, and each directory node owns a
 * FileEventObserver on its own path. The constructor recurses through listFiles to build the whole
 * subtree and starts each directory's observer only after its children exist. getPaths flattens a
 * subtree into paths, findChild resolves an event name to a direct child, and stopWatching shuts
 * down a subtree's observers. Each node's lock guards its own children list, and recursive walks
 * take a child's lock while still holding the parent's.
 */
package com.peltenor.service.fileobserver;

import android.os.FileObserver;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class FileNode
{
    final FileObserverManager manager;
    final String path;
    final Object lock;
    final boolean allowHidden;
    private final FileObserver observer;
    /**
     * Null for a plain file, which is how the other methods tell files from directories.
     */
    final List children;

    FileNode(FileObserverManager manager, File file, boolean allowHiddens) throws FileNotFoundException, InterruptedException {
        this.manager = manager;
        this.lock = new Object();
        this.allowHidden = allowHiddens;
        if ((file == null) || (!file.exists()))
            throw new FileNotFoundException();
        // Names starting with "." are refused with IllegalArgumentException unless hidden entries
        // are allowed, and the parent's loop drops such children.
        if ((allowHidden) || (!file.getName().startsWith(".")))
            if (file.isDirectory())
            {
                // Directory paths always end with the separator and file paths never do; findChild
                // and the path listings rely on this difference.
                if (!file.getAbsolutePath().endsWith(File.separator))
                    this.path = (file.getAbsolutePath() + File.separator);
                else
                    this.path = file.getAbsolutePath();
                this.observer = new FileEventObserver(this, this.path);
                synchronized (this.lock) {
                    this.children = new ArrayList();
                }
                File[] files = file.listFiles();
                if (files != null)
                    for (File childFile : files) {
                        // Lets a newer rebuild cancel this scan between children. The children
                        // built so far already watch, so they are stopped before the scan is
                        // dropped.
                        if (Thread.currentThread().isInterrupted()) {
                            stopWatching();
                            throw new InterruptedException();
                        }
                        try {
                            synchronized (this.lock) {
                                this.children.add(new FileNode(manager, childFile, this.allowHidden));
                            }
                        } catch (FileNotFoundException ignored) {
                        } catch (IllegalArgumentException ignored) {
                        } catch (InterruptedException e) {
                            stopWatching();
                            throw e;
                        }
                    }
                // The observer starts only after all children are built, so onEvent never runs
                // against a half-filled list.
                this.observer.startWatching();
            } else {
                this.path = file.getAbsolutePath();
                this.observer = null;
                this.children = null;
            }
        else
            throw new IllegalArgumentException();
    }

    final void stopWatching() {
        if (this.observer != null) {
            this.observer.stopWatching();
            synchronized (this.lock) {
                Iterator iterator = this.children.iterator();
                while (iterator.hasNext())
                    ((FileNode)iterator.next()).stopWatching();
            }
        }
    }

    /**
     * Pre-order: own path first, then each child's subtree. A directory "/s/" holding "a.mp3" and
     * a directory "d/" with "b.mp3" gives "/s/", "/s/a.mp3", "/s/d/", "/s/d/b.mp3", in listing
     * order.
     */
    private List collectPaths() {
        ArrayList paths = new ArrayList();
        paths.add(this.path);
        if (this.children != null) {
            synchronized (this.lock) {
                Iterator iterator = this.children.iterator();
                while (iterator.hasNext())
                    paths.addAll(((FileNode)iterator.next()).collectPaths());
            }
        }
        return paths;
    }

    final String[] getPaths() {
        List paths = collectPaths();
        return (String[])paths.toArray(new String[paths.size()]);
    }

    final FileNode findChild(String name) {
        if (this.children != null) {
            // File drops a trailing separator, so this path never ends with one; name "Music"
            // under "/sdcard/" gives "/sdcard/Music".
            String absolutePath = new File(this.path, name).getAbsolutePath();
            synchronized (this.lock) {
                Iterator iterator = this.children.iterator();

                while (iterator.hasNext()) {
                    FileNode child = (FileNode)iterator.next();

                    String childPath = child.path;

                    // The prefix test is only a quick filter: "/sdcard/Music2/" passes it but
                    // fails the equality once its separator is cut, while "/sdcard/Music/" becomes
                    // "/sdcard/Music" and matches.
                    if (childPath.startsWith(absolutePath)) {
                        // Directory paths carry a trailing separator
                        if ((childPath.endsWith(File.separator)) && (!absolutePath.endsWith(File.separator)))
                            childPath = childPath.substring(0, childPath.length() - 1);
                        if (childPath.equals(absolutePath))
                            return child;
                    }
                }
            }
        }
        return null;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        builder.append(this.path);
        builder.append("]: ");
        // Gives "[path]: direct/total", where total counts this node too, then each child on its
        // own line. Nested output is re-indented so every level adds one tab, and files print "F"
        // instead.
        if (this.children != null) {
            synchronized (this.lock) {
                builder.append(this.children.size());
                builder.append("/");
                builder.append(countNodes());
                Iterator iterator = this.children.iterator();
                while (iterator.hasNext()) {
                    builder.append("\n");
                    builder.append("\t");
                    builder.append(((FileNode)iterator.next()).toString().replace("\n", "\n\t"));
                }
            }
        } else {
            builder.append("F");
        }
        return builder.toString();
    }

    private int countNodes() {
        // Starts at one for this node, so a directory holding two files counts 3.
        int i = 1;
        if (this.children != null) {
            synchronized (this.lock)
            {
                Iterator iterator = this.children.iterator();
                while (iterator.hasNext()) {
                    i += ((FileNode)iterator.next()).countNodes();
                }
            }
        }
        return i;
    }
}
