/*
 * Mutable holder for one commit read from git log, filled field by field through setters. Of its
 * fields, only the comment has a getter here.
 */
package net.ralrolin.scmi.git.entity;

import java.util.Date;
import java.util.List;

import net.ralrolin.scmi.ScmiFile;

/**
 * A commit read from git log: revision, author, date, comment and its files.
 */
public class GitCommit {

    private String revision;

    private String author;

    private Date date;

    private String comment;

    /**
     * The files the commit touched, each as a ScmiFile.
     */
    private List<ScmiFile> gitFiles;

    public void setRevision(String revision) {
        this.revision = revision;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setGitFiles(List<ScmiFile> gitFiles) {
        this.gitFiles = gitFiles;
    }
}
