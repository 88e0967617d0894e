// Stand-in for IBM Rational Asset Manager's client library (see stubs/ram): only what scmi-ram calls.
package com.ibm.ram.common.data;

import com.ibm.ram.client.RAMAsset;

/** One asset found by a search: its latest version. */
public class AssetSearchResult {

	private final RAMAsset asset;

	public AssetSearchResult(RAMAsset asset) {
		this.asset = asset;
	}

	public RAMAsset getAsset() {
		return asset;
	}
}
