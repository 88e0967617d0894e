// Stand-in for IBM Rational Asset Manager's client library (see stubs/ram): only what scmi-ram calls.
package com.ibm.ram.common.data;

/** One page of a search: the assets on it and the count over all pages. */
public class SearchResult {

	private final int total;
	private final AssetSearchResult[] results;

	public SearchResult(int total, AssetSearchResult[] results) {
		this.total = total;
		this.results = results;
	}

	public int getTotalResultsCount() {
		return total;
	}

	public AssetSearchResult[] getAssetSearchResults() {
		return results;
	}
}
