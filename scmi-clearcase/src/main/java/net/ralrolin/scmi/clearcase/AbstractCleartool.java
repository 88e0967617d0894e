/*
 * Base class for the cleartool command styles. Subclasses build each command string from a
 * ClearcaseConfig and turn a command into a BufferedReader over its output. The concrete methods
 * here combine the two to check that cleartool runs, start the view, mount VOBs, list VOB tags,
 * detect UCM views and read an OID. Each method builds its command, opens a stream, reads what it
 * needs and closes the stream explicitly so that close errors are reported. ScmiUtil.safeClose in
 * finally covers early exits. IOExceptions usually go through
 * ClearcaseUtils.mapCleartoolException; doVersionCheck and mountVob handle them differently.
 */
package net.ralrolin.scmi.clearcase;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.protocol.ErrorType;
import net.ralrolin.scmi.util.ScmiUtil;

import org.apache.log4j.Logger;

/**
 * The abstract class to extend for the different cleartool command styles.
 */
public abstract class AbstractCleartool {

    private static final Logger LOGGER = Logger.getLogger(AbstractCleartool.class);

    public static final String FIND_CMD = "scmi.clearcase.findCmd";
    public static final String FIND_DIR_CMD = "scmi.clearcase.findDirCmd";
    public static final String FIND_ALL_CMD = "scmi.clearcase.findAllCmd";
    public static final String STARTVIEW_CMD = "scmi.clearcase.startviewCmd";
    public static final String MOUNT_CMD = "scmi.clearcase.mountCmd";

    public static final String LSVOB_CMD = "scmi.clearcase.lsvobCmd";
    public static final String LSVIEW_CMD = "scmi.clearcase.lsviewCmd";
    public static final String LSACT_CMD = "scmi.clearcase.lsactCmd";
    public static final String LSHISTORY_CMD = "scmi.clearcase.lshistoryCmd";
    public static final String LS_CMD = "scmi.clearcase.lsCmd";
    public static final String VERSION_CMD = "scmi.clearcase.versionCmd";
    public static final String DESCRIBE_CMD = "scmi.clearcase.describeCmd";

    /**
     * Matches one lsvob output line: a '*' or a space (group 1), one space, then a non-blank VOB
     * tag (group 2) followed by whitespace and anything else. For example "* /vobs/proj
     * /net/store" gives group 1 "*" and group 2 "/vobs/proj". A line that ends right after the tag
     * does not match and is skipped.
     */
    protected static final Pattern LSVOB_LINE_PATTERN = Pattern
            .compile("^(\\*| ) (\\S+)\\s.*");

    /**
     * Group indices into LSVOB_LINE_PATTERN; getVobsInView reads only the VOB name group.
     */
    protected static final int LSVOB_LINE_MOUNTED_MARK = 1;
    protected static final int LSVOB_LINE_VOBNAME = 2;

    public abstract String createFindCmd(ClearcaseConfig config, Date lastCheckpointDate,
            Date currentCheckpointDate, String vobtag);
    public abstract String createFindDirCmd(ClearcaseConfig config, Date lastCheckpointDate,
            Date currentCheckpointDate, String vobtag);
    public abstract String createFindAllCmd(ClearcaseConfig config, Date currentCheckpointDate,
            String vobtag);
    public abstract String createMountCmd(ClearcaseConfig config, String vobTag);
    public abstract String createStartViewCmd(ClearcaseConfig config);
    public abstract String createLsvobCmd(ClearcaseConfig config);
    public abstract String createLsviewCmd(ClearcaseConfig config);
    public abstract String createLsCmd(ClearcaseConfig config, String filename);
    public abstract String createLsactCmd(ClearcaseConfig config, String formatString, String activityName);
    public abstract String createLshistoryCmd(ClearcaseConfig config, String vobtag, String format, Date modifiedAfterDate);
    public abstract String createVersionCmd(ClearcaseConfig config);
    public abstract String createDescribeCmd(ClearcaseConfig config, String filename);

    /**
     * A simple helper to run the cleartool version command and see if the connector can talk to ClearCase.
     */
    public void doVersionCheck(ClearcaseConfig config) throws ScmiException {
        final String versionCmd = createVersionCmd(config);
        BufferedReader br = null;

        try {
            br = createCleartoolStream(config, versionCmd, config.getViewRoot());
            // Reads just one character and ignores its value, so the check passes whenever the
            // stream can be created and read without an IOException.
            br.read();

            try {
                br.close();
            } catch (IOException e) {
                // A close failure is mapped on its own, so it is not reported with the outer
                // message about the cleartool path.
                throw ClearcaseUtils
                        .mapCleartoolException(e);
            }
        } catch (IOException e) {
            // Any read failure becomes a GENERAL_ERROR that points the user at the configured
            // cleartool path.
            throw new ScmiException(
                    ErrorType.GENERAL_ERROR,
                    "Error while reading response from cleartool version request. Make sure your path to cleartool in clearcase.properties is correct.",
                    e);
        } finally {
            ScmiUtil.safeClose(br);
        }
    }

    /**
     * Starts the ClearCase view
     * @throws ScmiException
     */
    public void startView(ClearcaseConfig config) throws ScmiException {
        final String startViewCmd = createStartViewCmd(config);
        final char[] buf = new char[4096];
        // The stream is created outside the try, so a failure to create it propagates directly
        // instead of going through mapCleartoolException.
        final BufferedReader br = createCleartoolStream(config, startViewCmd, 
                config.getViewRoot());

        try {
            // A single read takes at most 4096 characters; any later output is left unread before
            // closing.
            br.read(buf);
            br.close();
        } catch (IOException e) {
            throw ClearcaseUtils.mapCleartoolException(e);
        } finally {
            ScmiUtil.safeClose(br);
        }

    }
    
    /**
     * Returns false only when reading or closing the mount output throws IOException. An
     * ScmiException from creating the stream still propagates. Unlike startView, this uses the
     * overload without a working directory.
     */
    public boolean mountVob(ClearcaseConfig config, String vobtag) throws ScmiException {
        final String mountCmd = createMountCmd(config, vobtag);
        final char[] buf = new char[4096];
        BufferedReader br = null;
        
        try {
            br = createCleartoolStream(config, mountCmd);
            br.read(buf);
            br.close();
        } catch (IOException e) {
            // if we couldn't mount, report it to the caller instead of failing
            return false;
        } finally {
            ScmiUtil.safeClose(br);
        }

        return true;
        
    }

    /**
     * Lists the VOBs in the view
     * @throws ScmiException
     */
    public List<String> getVobsInView(ClearcaseConfig config) throws ScmiException {

        final List<String> vobtags = new ArrayList<String>();
        BufferedReader is = null;
        try {
            is = createCleartoolStream(config, createLsvobCmd(config));

            String vobLsvobRawLine = is.readLine();
            // Reads every line. Lines that do not match the pattern, such as blank lines, are
            // dropped.
            while (vobLsvobRawLine != null) {
                final Matcher m = LSVOB_LINE_PATTERN.matcher(vobLsvobRawLine);

                if (m.matches()) {
                    vobtags.add(m.group(LSVOB_LINE_VOBNAME));
                }
                vobLsvobRawLine = is.readLine();
            }
            is.close();
        } catch (IOException e) {
            throw ClearcaseUtils.mapCleartoolException(e);
        } finally {
            ScmiUtil.safeClose(is);
        }

        // An empty parse is an error even when no whitelist is set.
        if (vobtags.size() == 0) {
            throw new ScmiException(ErrorType.GENERAL_ERROR,
                    "No vobtags could be parsed from the lsvob response.");
        }
        List<String> whitelist = config.getVobWhitelist();
        // A null or empty whitelist means no filtering.
        if (whitelist != null && whitelist.size() > 0) {
            // we're whitelisting vobs the user wants us to scm
            List<String> whitelistedVobs = new ArrayList<String>();
            for (String allowedVob : whitelist) {
                
                // Compares the text after the last "/" of each tag with the allowed name. For
                // example "/vobs/proj" yields "proj", which matches the allowed entry "proj".
                // Results follow whitelist order, then lsvob order, and a name listed twice adds
                // its tags twice.
                for (String vobPath : vobtags) {
                    String[] vobPathAry = vobPath.split("/");
                    String vobname = vobPathAry[vobPathAry.length-1];
                    if (vobname.equals(allowedVob)) {
                        whitelistedVobs.add(vobPath);
                    }
                }
            }
            if (whitelistedVobs.size() > 0) {
                // if there were any vobs in the whitelist that are on this system
                // then return them. Otherwise, report a configuration error.
                return whitelistedVobs;
            } else {
                // Joins the whitelist names with trailing spaces, only for the error message.
                StringBuffer vobString = new StringBuffer();
                for (String vob : whitelist) {
                    vobString.append(vob).append(" ");
                }
                throw new ScmiException(ErrorType.INVALID_CONFIGURATION, 
                        "The list of allowed vobs did not match any of the vobs on " +
                        "the system. The list of allowed vobs was: " + vobString.toString());
            }
        }
        return vobtags;
    }

    /**
     * Goes through the view properties to see whether it is a UCM view. Looks for UCM in
     * <code>Properties:</code>
     */
    public boolean isUcm(ClearcaseConfig config) throws ScmiException {

        final String lsViewCmd = createLsviewCmd(config);
        final BufferedReader is = createCleartoolStream(config, lsViewCmd);

        try {
            String rawLine = is.readLine();
            while (rawLine != null) {
                // Both substrings must appear on the same line, and "ucm" is matched in lowercase
                // only. Returning early skips the explicit close; the finally block still closes
                // the stream.
                if (rawLine.contains("Properties") && rawLine.contains("ucm")) {
                    return true;
                }
                rawLine = is.readLine();
            }
            is.close();
        } catch (IOException e) {
            throw ClearcaseUtils.mapCleartoolException(e);
        } finally {
            ScmiUtil.safeClose(is);
        }
        return false;
    }

    /**
     * Get the OID for the current path
     * 
     * @throws ScmiException
     */
    public String getOID(ClearcaseConfig config, String filename) throws ScmiException {
        BufferedReader br = null;

        String oid = null;
        br = createCleartoolStream(config, createDescribeCmd(config, filename));
        
        try {
            // Only the first output line is taken as the OID. If it is null or empty, a warning is
            // logged and that null or empty value is still returned to the caller.
            oid = br.readLine();
            if (oid == null || oid.length() == 0) {
                LOGGER.warn("The OID could not be retrieved for file: " + filename);
            }
            br.close();
        } catch (IOException e) {
            throw ClearcaseUtils.mapCleartoolException(e);
        } finally {
            ScmiUtil.safeClose(br);
        }

        return oid;
    }
    
    /**
     * Runs the command with the given directory as its working directory; the two-argument
     * overload below has no directory.
     */
    public abstract BufferedReader createCleartoolStream(ClearcaseConfig config, String command, File workingDir)
        throws ScmiException;

    public abstract BufferedReader createCleartoolStream(ClearcaseConfig config, String command)
        throws ScmiException;
}
