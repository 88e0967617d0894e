package net.ralrolin.scmi.rtc.entity;

import java.io.Serializable;
import java.util.List;

/**
 * Checkpoint for one stream, grouping its per-component checkpoints; the list implementation must
 * also be serializable for the whole object to serialize.
 */
public class StreamLastCheckPoint implements Serializable {

	private String streamName; // stream name
	private String streamId; // stream id
	/**
	 * Null until set, and the getter returns this same list, so callers that modify it change this
	 * checkpoint.
	 */
	private List<ComponentLastCheckPoint> componentCheckPoints;
	/**
	 * @return the streamName
	 */
	public String getStreamName() {
		return streamName;
	}
	/**
	 * @return the streamId
	 */
	public String getStreamId() {
		return streamId;
	}
	/**
	 * @return the componentCheckPoints
	 */
	public List<ComponentLastCheckPoint> getComponentCheckPoints() {
		return componentCheckPoints;
	}
	/**
	 * @param streamName the streamName to set
	 */
	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}
	/**
	 * @param streamId the streamId to set
	 */
	public void setStreamId(String streamId) {
		this.streamId = streamId;
	}
	/**
	 * @param componentCheckPoints the componentCheckPoints to set
	 */
	public void setComponentCheckPoints(
			List<ComponentLastCheckPoint> componentCheckPoints) {
		this.componentCheckPoints = componentCheckPoints;
	}
		
}
