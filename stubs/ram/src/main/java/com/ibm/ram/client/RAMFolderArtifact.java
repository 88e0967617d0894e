// Stand-in for IBM Rational Asset Manager's client library (see stubs/ram): only what scmi-ram calls.
package com.ibm.ram.client;

import java.io.File;
import java.util.Arrays;

import com.ibm.ram.common.data.Artifact;

/** An artifact folder of an asset version (or the version's root folder). */
public class RAMFolderArtifact extends Artifact {

	RAMFolderArtifact(File dir, String path) {
		super(dir, path);
	}

	/** The files and folders in it, sorted by name. */
	public Artifact[] getChildren() {
		File[] files = file.listFiles();
		files = files == null ? new File[0] : files;
		Arrays.sort(files);
		Artifact[] children = new Artifact[files.length];
		for (int i = 0; i < files.length; i++) {
			String childPath = path.isEmpty() ? files[i].getName() : path + "/" + files[i].getName();
			children[i] = files[i].isDirectory() ? new RAMFolderArtifact(files[i], childPath)
					: new RAMArtifact(files[i], childPath);
		}
		return children;
	}
}
