// Stand-in for IBM Rational Asset Manager's client library (see stubs/ram): only what scmi-ram calls.
package com.ibm.ram.common.data;

/** One version of an asset: its GUID and version name. */
public class AssetIdentification {

	private final String guid;
	private final String version;

	public AssetIdentification(String guid, String version) {
		this.guid = guid;
		this.version = version;
	}

	public String getGUID() {
		return guid;
	}

	public String getVersion() {
		return version;
	}
}
