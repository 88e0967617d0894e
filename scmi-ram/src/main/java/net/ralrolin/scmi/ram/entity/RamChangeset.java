/*
 * Holds one changeset's id, author, message and commit time, plus the per-file diff entries it
 * contains. Every field starts as null or zero until its setter runs.
 */
package net.ralrolin.scmi.ram.entity;

import java.util.Date;
import java.util.List;

public class RamChangeset {
	private String author;
	private String changesetId;
	private long commitTime;
	private String commitMessage;

	public String getAuthor() {
		return author;
	}
	public String getChangesetId() {
		return changesetId;
	}
	public long getCommitTime() {
		return commitTime;
	}
	public String getCommitMessage() {
		return commitMessage;
	}
	public void setCommitMessage(String commitMessage){
		this.commitMessage = commitMessage;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	public void setChangesetId(String changesetId) {
		this.changesetId = changesetId;
	}
	public void setCommitTime(long commitTime) {
		this.commitTime = commitTime;
	}
	@Override
	public String toString() {
		// commitTime is read as milliseconds since the epoch, so an unset value of 0 prints the
		// epoch instant in local time, and unset strings print as "null".
		return String.format("Changeset %s: %s. Modified by %s on %s",
		getChangesetId(),
		getCommitMessage(),
		getAuthor(),
		new Date(getCommitTime()));
	}
	
	private List<RamDiffEntry> diffEntries;

	public List<RamDiffEntry> getDiffEntries() {
		return diffEntries;
	}
	public void setDiffEntries(List<RamDiffEntry> diffEntries) {
		this.diffEntries = diffEntries;
	}
	
	
}
