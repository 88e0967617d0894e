// Stand-in for IBM Rational Asset Manager's client library (see stubs/ram): only what scmi-ram calls.
package com.ibm.ram.client;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.ibm.ram.common.data.AssetIdentification;
import com.ibm.ram.common.data.AssetSearchResult;
import com.ibm.ram.common.data.SearchResult;
import com.ibm.ram.common.data.exception.RAMRuntimeException;

import net.ralrolin.stubs.ram.RamFolder;

/**
 * A signed-in session on a RAM repository. The stand-in reads the repository folder that the system
 * property ram.stub.root names (the same folder RamReportServer serves); the server URL is not used.
 */
public class RAMSession {

	private final File root;

	public RAMSession(String url, String user, String password) {
		String folder = System.getProperty("ram.stub.root");
		root = folder == null ? null : new File(folder);
		if (root == null || !root.isDirectory()) {
			throw new RAMRuntimeException("No RAM repository folder (system property ram.stub.root): " + folder);
		}
		if (!RamFolder.signIn(root, user, password)) {
			throw new RAMRuntimeException("Login failed for user " + user);
		}
	}

	/** The community of that name, or null. */
	public RAMCommunity getCommunity(String name) {
		for (File dir : RamFolder.dirs(root)) {
			if (dir.getName().equals(name)) {
				return new RAMCommunity(dir);
			}
		}
		return null;
	}

	/** The latest version of the asset with this GUID, or null. */
	public RAMAsset getAsset(String guid) {
		File assetDir = RamFolder.findAsset(root, guid);
		String[] versions = assetDir == null ? new String[0] : RamFolder.versions(assetDir);
		return versions.length == 0 ? null : new RAMAsset(assetDir, versions[versions.length - 1]);
	}

	/** That version of the asset. */
	public RAMAsset getAsset(AssetIdentification id) {
		File assetDir = RamFolder.findAsset(root, id.getGUID());
		if (assetDir == null || !Arrays.asList(RamFolder.versions(assetDir)).contains(id.getVersion())) {
			throw new RAMRuntimeException("No asset " + id.getGUID() + " version " + id.getVersion());
		}
		return new RAMAsset(assetDir, id.getVersion());
	}

	/** The community's assets (those with a version) sorted by name, the asked slice as their latest versions. */
	public SearchResult getAssets(RAMAssetQueryBuilder query) {
		List<AssetSearchResult> assets = new ArrayList<AssetSearchResult>();
		for (File assetDir : RamFolder.dirs(query.community.dir)) {
			String[] versions = RamFolder.versions(assetDir);
			if (versions.length > 0) {
				assets.add(new AssetSearchResult(new RAMAsset(assetDir, versions[versions.length - 1])));
			}
		}
		int from = Math.min(query.start, assets.size());
		int to = (int) Math.min((long) query.start + query.max, assets.size());
		return new SearchResult(assets.size(), assets.subList(from, to).toArray(new AssetSearchResult[0]));
	}

	/**
	 * Does nothing here, whereas in the RAM client release ends the session and frees what it
	 * holds on the server.
	 */
	public void release() {
	}
}
