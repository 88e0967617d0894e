// Stand-in for IBM Rational Asset Manager's client library (see stubs/ram): only what scmi-ram calls.
package com.ibm.ram.client;

/** An asset search: the community searched and the slice of results asked for. */
public class RAMAssetQueryBuilder {

	RAMCommunity community;
	int max = Integer.MAX_VALUE;
	int start;

	public RAMAssetQueryBuilder(RAMSession session) {
	}

	public void addSearchFilter(RAMCommunity community) {
		this.community = community;
	}

	public void setMaxResults(int max) {
		this.max = max;
	}

	public void setResultsStartIndex(int start) {
		this.start = start;
	}
}
