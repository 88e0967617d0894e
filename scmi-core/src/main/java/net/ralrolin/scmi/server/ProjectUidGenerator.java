/*
 * Builds a project identifier of the form serverUid/projectUid/part, where part is the location
 * plus the optional params. In both, dots, slashes, backslashes, spaces, colons, at signs, quotes
 * and asterisks are turned into underscores, and a long part is shortened with an MD5.
 */
package net.ralrolin.scmi.server;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import net.ralrolin.scmi.protocol.Project;
import net.ralrolin.scmi.util.ScmiUtil;

public class ProjectUidGenerator {
	
    public static String createProjectUid(Project project) {
        StringBuilder builder = new StringBuilder();
        builder.append(project.getServerUid());
        builder.append("/");
        builder.append(project.getProjectUid());
        builder.append("/");
        String parameterPart = convert(project.getLocation());
        // A null params adds nothing, while a null location becomes "empty". For example, location
        // "a/b" with params "x y" gives "a_b-x_y".
        if (project.getParams() != null) {
            parameterPart += "-";
            parameterPart += convert(project.getParams());
        }
        builder.append(shortenString(parameterPart));
        return builder.toString();
    }

    /**
     * Shorten strings longer than 55 characters to their first 22 characters followed by an MD5 of the whole text.
     */
    private static String shortenString(String text) {
        // For example, a 60-character part keeps its first 22 characters, followed by an
        // underscore and the digest of all 60.
        if (text.length() <= 55) {
            return text;
        }
        String newText = text.substring(0, 22);
        try {
            newText = newText + "_" + ScmiUtil.createMd5(new ByteArrayInputStream(text.getBytes()));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return newText;
    }

    private static String convert(String text) {
        if (text == null) {
            return "empty";
        }
        return text.replaceAll("[\\./\\\\ :@\"*]", "_");
    }
}
