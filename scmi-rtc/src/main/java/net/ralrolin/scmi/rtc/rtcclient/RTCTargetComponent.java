package net.ralrolin.scmi.rtc.rtcclient;

/**
 * One component of a stream in the stream= parameter: its name and its id (optional: null or blank matches by name only).
 */
public class RTCTargetComponent {
	private String compName;
	/**
	 * A whitespace-only id counts as absent; any other id must equal the queried id exactly,
	 * untrimmed.
	 */
	private String compId;

	public String getCompName() {
		return compName;
	}

	public void setCompName(String compName) {
		this.compName = compName;
	}

	public String getCompId() {
		return compId;
	}

	public void setCompId(String compId) {
		this.compId = compId;
	}
}
