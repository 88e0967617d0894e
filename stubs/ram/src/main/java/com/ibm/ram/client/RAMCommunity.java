// Stand-in for IBM Rational Asset Manager's client library (see stubs/ram): only what scmi-ram calls.
package com.ibm.ram.client;

import java.io.File;

import net.ralrolin.stubs.ram.RamFolder;

/** A community: a folder below the repository root. */
public class RAMCommunity {

	final File dir;

	RAMCommunity(File dir) {
		this.dir = dir;
	}

	/** community.properties id=, else a number derived from the name. */
	public int getId() {
		String id = RamFolder.props(new File(dir, "community.properties")).getProperty("id");
		return id != null ? Integer.parseInt(id.trim()) : dir.getName().hashCode() & 0x7fffffff;
	}
}
