// Stand-in for IBM Rational Asset Manager's client library (see stubs/ram): only what scmi-ram calls.
package com.ibm.ram.common.data;

import java.io.File;

/** A file ("file") or folder ("folder") below an asset version's folder. */
public abstract class Artifact {

	protected final File file;
	protected final String path;

	protected Artifact(File file, String path) {
		this.file = file;
		this.path = path;
	}

	public String getType() {
		return file.isDirectory() ? "folder" : "file";
	}

	public String getName() {
		return file.getName();
	}
}
