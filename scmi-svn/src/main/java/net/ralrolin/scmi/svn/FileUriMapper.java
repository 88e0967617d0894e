package net.ralrolin.scmi.svn;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * A FileUriMapper is given a fileUri, some replacement data
 * and the resource path, and will return an absolute path to the resource, mapped
 * by the replacement data.
 */
public class FileUriMapper {
	private static Logger LOG = Logger.getLogger(FileUriMapper.class);
	Pattern _findPattern;
	String _replaceString;
	File _resourceRoot;
	

	public FileUriMapper(Pattern findPattern, String replaceString, File resourceRoot) {
		_findPattern = findPattern;
		_replaceString = replaceString;
		_resourceRoot = resourceRoot;
	}
	
	
	/**
	 * Uses find, so a match anywhere in the URI counts, not only a whole-URI match.
	 */
	public boolean canMap(String sourceFileUri) {
		return _findPattern.matcher(sourceFileUri).find();
	}

	public String map(String sourceFileUri) {
		Matcher m = _findPattern.matcher(sourceFileUri);
		if (m.find()) {
			// replaceAll rewrites every match in the URI, and the replacement may use group
			// references such as $1. The result is resolved under the resource root.
			return new File(_resourceRoot, m.replaceAll(_replaceString)).getAbsolutePath();
		}

		// Callers should check canMap first; an unmatched URI is an error here, not a
		// pass-through.
		throw new IllegalStateException("This mapper does not apply to fileUri: " + sourceFileUri);
	}


}
