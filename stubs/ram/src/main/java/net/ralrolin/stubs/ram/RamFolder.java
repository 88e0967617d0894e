// Stand-in for an IBM Rational Asset Manager repository (see stubs/ram): the plain folder both the stand-in
// client library (com.ibm.ram.*) and RamReportServer read, on every call.
package net.ralrolin.stubs.ram;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The layout: {@code <root>/<community>/<asset>/<version>/<artifact files and folders>}, with optional
 * {@code <root>/users.properties} (user=password), {@code <community>/community.properties} (id=) and
 * {@code <asset>/asset.properties} (guid=, owner=, comment.<version>=).
 */
public final class RamFolder {

	private RamFolder() {
	}

	/** The sub-folders of dir, sorted by name. */
	public static File[] dirs(File dir) {
		File[] dirs = dir.listFiles(File::isDirectory);
		dirs = dirs == null ? new File[0] : dirs;
		Arrays.sort(dirs);
		return dirs;
	}

	/** The properties file, empty when it is missing. */
	public static Properties props(File file) {
		Properties props = new Properties();
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			} catch (IOException e) {
				throw new IllegalStateException("Cannot read " + file, e);
			}
		}
		return props;
	}

	/** The asset's GUID: asset.properties guid=, else one derived from the community and asset names. */
	public static String guid(File assetDir) {
		String name = assetDir.getParentFile().getName() + "/" + assetDir.getName();
		return props(new File(assetDir, "asset.properties")).getProperty("guid",
				UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString().toUpperCase());
	}

	private static String bare(String guid) {
		return guid.startsWith("{") && guid.endsWith("}") ? guid.substring(1, guid.length() - 1) : guid;
	}

	/** The folder of the asset with this GUID (braces or not) in any community, or null. */
	public static File findAsset(File root, String guid) {
		for (File community : dirs(root)) {
			for (File asset : dirs(community)) {
				if (bare(guid(asset)).equalsIgnoreCase(bare(guid))) {
					return asset;
				}
			}
		}
		return null;
	}

	/** The version names of an asset, oldest first (1.9 before 1.10); the last one is the latest. */
	public static String[] versions(File assetDir) {
		return Arrays.stream(dirs(assetDir)).map(File::getName).sorted(RamFolder::compareVersions)
				.toArray(String[]::new);
	}

	private static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.min(x.length, y.length); i++) {
			boolean numbers = x[i].matches("\\d{1,18}") && y[i].matches("\\d{1,18}");
			int c = numbers ? Long.compare(Long.parseLong(x[i]), Long.parseLong(y[i])) : x[i].compareTo(y[i]);
			if (c != 0) {
				return c;
			}
		}
		return x.length - y.length;
	}

	/** The version folder and everything below it, sorted by path. */
	public static List<Path> tree(File versionDir) throws IOException {
		try (Stream<Path> walk = Files.walk(versionDir.toPath())) {
			return walk.sorted().collect(Collectors.toList());
		}
	}

	/** The '/'-separated path of a file below the version folder. */
	public static String relative(File versionDir, Path file) {
		return versionDir.toPath().relativize(file).toString().replace(File.separatorChar, '/');
	}

	/** True when root has no users.properties, or it gives this user this password. */
	public static boolean signIn(File root, String user, String password) {
		File users = new File(root, "users.properties");
		return !users.isFile() || (user != null && password != null && password.equals(props(users).getProperty(user)));
	}

	public static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
