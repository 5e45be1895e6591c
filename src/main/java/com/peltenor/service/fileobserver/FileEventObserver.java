/*
 * Keeps one directory's FileNode in step with the file system and reports each change to the
 * manager. A created or moved-in entry becomes a new watched FileNode subtree in the node's
 * children. A deleted or moved-out entry has its subtree stopped and removed. A modified entry is
 * reported as it is. Each case goes through dispatchEvent with the paths of the affected subtree,
 * and the children list is touched only while the parent node's lock is held.
 */
package com.peltenor.service.fileobserver;

import android.os.FileObserver;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;

class FileEventObserver extends FileObserver {
    final FileNode node;

    public FileEventObserver(FileNode node, String path) {
        super(path);
        this.node = node;
    }

    /**
     * Each flag is tested on its own in a fixed order, so an event such as 320 (256 plus 64) runs
     * both the create branch and the moved-out branch in one call.
     */
    public void onEvent(int event, String name) {
        try {
            if (hasFlag(event, 256)) {
                // Building the node scans and starts watching the whole new entry, so a directory
                // that is moved in reports itself and every path inside it. A hidden name makes
                // FileNode throw IllegalArgumentException, which ends the call with no event.
                FileNode child = new FileNode(this.node.manager, new File(this.node.path, name), this.node.allowHidden);
                synchronized (this.node.lock) {
                    this.node.children.add(child);
                }
                this.node.manager.dispatchEvent(child.getPaths(), 256);

            }
            if (hasFlag(event, 128)) {
                FileNode child = new FileNode(this.node.manager, new File(this.node.path, name), this.node.allowHidden);
                synchronized (this.node.lock) {
                    this.node.children.add(child);
                }
                this.node.manager.dispatchEvent(child.getPaths(), 128);

            }
            FileNode child;
            if (hasFlag(event, 512)) {
                child = this.node.findChild(name);
                if (child != null) {
                    // The removed subtree's observers are stopped before it leaves the list; its
                    // paths can still be collected afterwards because the detached node keeps its
                    // own children.
                    child.stopWatching();
                    synchronized (this.node.lock) {
                        this.node.children.remove(child);
                    }
                    this.node.manager.dispatchEvent(child.getPaths(), 512);

                }
                else
                {
                    Log.e(FileObserverManager.TAG, "FILE NOT FOUND: " + this.node.path + File.separator + name);
                }
            }

            if (hasFlag(event, 64)) {
                child = this.node.findChild(name);
                if (child != null) {
                    child.stopWatching();
                    synchronized (this.node.lock) {
                        this.node.children.remove(child);
                    }
                    this.node.manager.dispatchEvent(child.getPaths(), 64);
                }
                else
                {
                    Log.e(FileObserverManager.TAG, "FILE NOT FOUND: " + this.node.path + File.separator + name);
                }
            }

            if (hasFlag(event, 8)) {
                child = this.node.findChild(name);
                if (child != null) {
                    this.node.manager.dispatchEvent(child.getPaths(), 8);

                }
                else
                {
                    Log.e(FileObserverManager.TAG, "FILE NOT FOUND: " + this.node.path + File.separator + name);
                }
            }
        } catch (IllegalArgumentException e) {
        } catch (InterruptedException e) {
        } catch (FileNotFoundException e) {
            Log.e(FileObserverManager.TAG, "AutoExpandingFileObserver.onEvent", e);
        } catch (Exception e) {
            Log.e(FileObserverManager.TAG, "AutoExpandingFileObserver.onEvent", e);
        }
    }

    private boolean hasFlag(int event, int flag) {
        // Event 0 matches nothing; otherwise every bit of flag must be set, so 264 holds both 8
        // and 256.
        return (event != 0) && ((event & flag) == flag);
    }
}
