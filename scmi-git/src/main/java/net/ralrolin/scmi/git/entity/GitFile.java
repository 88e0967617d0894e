/*
 * Git version of ScmiFile that also implements Hadoop's Writable; the full constructor hands every
 * value to the ScmiFile constructor, and toString shows path, revision and action for logging.
 */
package net.ralrolin.scmi.git.entity;

import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.protocol.EventType;

import org.apache.hadoop.io.Writable;

/**
 *
 * File entity class for Git client application.
 *
 */
public class GitFile extends ScmiFile implements Writable {

    public GitFile() {
        // empty constructor needed by Hadoop
    }

    public GitFile(EventType eventType, String path, String revision, long modifyTime, long fileSize) {
        super(eventType, path, revision, fileSize, modifyTime);
    }

    @Override
    public String toString() {
        return "GitFile [getPath()=" + getPath() + ", getRevision()=" + getRevision() + ", getAction()=" + getAction()
               + "]";
    }
}
