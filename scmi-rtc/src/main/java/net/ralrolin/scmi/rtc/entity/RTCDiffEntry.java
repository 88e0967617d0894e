/*
 * Pairs the new and old RTCFile of one diff result with an integer change type, which starts at 0.
 */
package net.ralrolin.scmi.rtc.entity;

/**
 * RTC Diff result entity
 */
public class RTCDiffEntry {
	
	private int changeType;
	private RTCFile newFile;
	private RTCFile oldFile;
	
	public RTCDiffEntry() {
		this.changeType = 0;
	}
	
	/**
	 * Boxed on read and unboxed on write, so passing null to setChangeType throws
	 * NullPointerException.
	 */
	public Integer getChangeType() {
		return this.changeType;
	}
	
	public void setChangeType(Integer changeType) {
		this.changeType = changeType;
	}
	
	public RTCFile getNewFile() {
		return this.newFile;
	}
	
	public void setNewFile(RTCFile newFile) {
		this.newFile = newFile;
	}

	public RTCFile getOldFile() {
		return oldFile;
	}

	public void setOldFile(RTCFile oldFile) {
		this.oldFile = oldFile;
	}
}
