// Stand-in for IBM Rational Asset Manager's client library (see stubs/ram): only what scmi-ram calls.
package com.ibm.ram.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.ibm.ram.common.data.Artifact;

/** An artifact file of an asset version. */
public class RAMArtifact extends Artifact {

	RAMArtifact(File file, String path) {
		super(file, path);
	}

	public long getSize() {
		return file.length();
	}

	/** The '/'-separated path below the version folder. */
	public String getPath() {
		return path;
	}

	public InputStream downloadContents() throws IOException {
		return new FileInputStream(file);
	}
}
