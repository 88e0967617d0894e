// Stand-in for IBM Rational Asset Manager's client library (see stubs/ram): only what scmi-ram calls.
package com.ibm.ram.client;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.ibm.ram.common.data.AssetIdentification;
import com.ibm.ram.common.data.exception.RAMRuntimeException;

import net.ralrolin.stubs.ram.RamFolder;

/** One version of an asset: the folder {@code <community>/<asset>/<version>}. */
public class RAMAsset {

	private final File assetDir;
	private final String version;

	RAMAsset(File assetDir, String version) {
		this.assetDir = assetDir;
		this.version = version;
	}

	public String getName() {
		return assetDir.getName();
	}

	public String getVersion() {
		return version;
	}

	/** All versions of the asset, oldest first. */
	public String[] getVersions() {
		return RamFolder.versions(assetDir);
	}

	public AssetIdentification getIdentification() {
		return new AssetIdentification(RamFolder.guid(assetDir), version);
	}

	public RAMFolderArtifact getArtifactsRoot() {
		return new RAMFolderArtifact(new File(assetDir, version), "");
	}

	/** The asset's name, GUID, version and community, and the path and size of each artifact file. */
	public String getManifestAsString() {
		File versionDir = new File(assetDir, version);
		StringBuilder xml = new StringBuilder("<asset name=\"" + RamFolder.escape(getName()) + "\" guid=\""
				+ RamFolder.escape(RamFolder.guid(assetDir)) + "\" version=\"" + RamFolder.escape(version)
				+ "\" community=\"" + RamFolder.escape(assetDir.getParentFile().getName()) + "\">\n");
		try {
			for (Path file : RamFolder.tree(versionDir)) {
				if (Files.isRegularFile(file)) {
					xml.append("  <artifact path=\"" + RamFolder.escape(RamFolder.relative(versionDir, file))
							+ "\" size=\"" + Files.size(file) + "\"/>\n");
				}
			}
		} catch (IOException e) {
			throw new RAMRuntimeException("Cannot read " + versionDir + ": " + e);
		}
		return xml.append("</asset>").toString();
	}
}
