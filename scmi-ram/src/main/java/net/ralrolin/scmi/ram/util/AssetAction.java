package net.ralrolin.scmi.ram.util;

/*
 * <pre> Asset's action (Added, Updated, Deleted, Identical) </pre>
 */
public enum AssetAction {
	ADDED, UPDATED, DELETED, IDENTICAL
}
