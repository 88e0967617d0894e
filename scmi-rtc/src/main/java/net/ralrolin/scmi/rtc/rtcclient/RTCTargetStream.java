package net.ralrolin.scmi.rtc.rtcclient;

import java.util.List;

/**
 * One stream of the stream= parameter: its name, its id (optional: null or blank matches by name only) and
 * the components wanted in it (empty: all of them).
 */
public class RTCTargetStream {
	private String streamName;
	/**
	 * Null when the token named no ":" id; the stream is then matched by name only.
	 */
	private String streamId;
	/**
	 * The parser sets this on every stream. It is empty when no "[...]" part was given, which
	 * means all components.
	 */
	private List<RTCTargetComponent> components;

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public String getStreamId() {
		return streamId;
	}

	public void setStreamId(String streamId) {
		this.streamId = streamId;
	}

	public List<RTCTargetComponent> getComponents() {
		return components;
	}

	public void setComponents(List<RTCTargetComponent> components) {
		this.components = components;
	}
}
