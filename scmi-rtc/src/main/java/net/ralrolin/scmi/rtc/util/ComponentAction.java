/*
 * Lists component actions, each with a display string.
 */
package net.ralrolin.scmi.rtc.util;

/*
 * <pre> Component's action (Added, Updated, Deleted, Identical) </pre>
 */
public enum ComponentAction {
	ADDED("Added"), UPDATED("Updated"), DELETED("Deleted"), IDENTICAL("Identical");
	private final String value;

	private ComponentAction(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	/**
	 * Matches the display string exactly and case-sensitively: "Added" gives ADDED, while "added"
	 * or null throw IllegalArgumentException.
	 */
	public static ComponentAction fromValue(String v) {
		for (ComponentAction c : ComponentAction.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}
}
