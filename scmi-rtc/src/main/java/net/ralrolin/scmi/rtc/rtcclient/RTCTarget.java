/*
 * Holds the configured target streams and answers whether a stream, or a component within a
 * stream, is one of them. Each lookup walks the list in order and stops at the first match: an
 * entry with a non-blank id must equal both the given name and id, while an entry with a blank or
 * null id matches on name alone.
 */
package net.ralrolin.scmi.rtc.rtcclient;

import java.util.Iterator;
import java.util.List;

public class RTCTarget {
	private List<RTCTargetStream> targetStreams;

	/**
	 * Returns false when no streams were set. For example, an entry named Main with no id matches
	 * any id passed with Main, but an entry with id 42 needs id 42.
	 */
	public boolean containsStream(String streamName, String streamId) {
		boolean result = false;
		if (targetStreams == null)
			return false;
		for (Iterator<RTCTargetStream> iterator = targetStreams.iterator(); iterator.hasNext();) {
			RTCTargetStream targetStream = iterator.next();
			if (targetStream.getStreamId() != null && targetStream.getStreamId().trim().length() != 0){
				if (targetStream.getStreamName().equals(streamName) && targetStream.getStreamId().equals(streamId)){
					result = true;
					break;
				}
			}else {
				if (targetStream.getStreamName().equals(streamName)){
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	public RTCTargetStream getTargetStream(String streamName, String streamId){
		RTCTargetStream targetStream = null;
		
		if (targetStreams == null || targetStreams.size() == 0)
			return null;
		
		for (Iterator<RTCTargetStream> iterator = targetStreams.iterator(); iterator.hasNext();) {
			targetStream = iterator.next();
			if (targetStream.getStreamId() != null && targetStream.getStreamId().trim().length() != 0){
				if (targetStream.getStreamName().equals(streamName) && targetStream.getStreamId().equals(streamId)){
					return targetStream;
				}
			}else {
				if (targetStream.getStreamName().equals(streamName)){
					return targetStream;
				}
			}
		}
		return null;		
	}
	
	public boolean streamContainsComponent(String streamName, String streamId, String compName, String compId){
		boolean result = false;
		
		// The caller's stream name and id are trimmed, so both must be non-null; the component
		// loop then applies the same name-and-optional-id rule to the found stream's components.
		RTCTargetStream stream = getTargetStream(streamName.trim(), streamId.trim());
		if (stream == null)
			return false;
		List<RTCTargetComponent> components = stream.getComponents();
		for (Iterator<RTCTargetComponent> iterator = components.iterator(); iterator.hasNext();) {
			RTCTargetComponent targetComp = iterator.next();
			if (targetComp.getCompId() != null && targetComp.getCompId().trim().length() != 0){
				if (targetComp.getCompName().equals(compName) && targetComp.getCompId().equals(compId)){
					result = true;
					break;
				}
			}else {
				if (targetComp.getCompName().equals(compName)){
					result = true;
					break;
				}
			}
			
		}
		return result;
	}

	/**
	 * @return the targetStreams
	 */
	public List<RTCTargetStream> getTargetStreams() {
		return targetStreams;
	}


	/**
	 * @param targetStreams the targetStreams to set
	 */
	public void setTargetStreams(List<RTCTargetStream> targetStreams) {
		this.targetStreams = targetStreams;
	}
	
}
