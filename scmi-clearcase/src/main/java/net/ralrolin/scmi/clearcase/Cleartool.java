/*
 * Builds cleartool command lines and opens a reader on the output of a command. Each builder takes
 * a command template from the ScmiConfiguration and replaces its {…} placeholders with the
 * cleartool path, view directory, view or VOB tag, activity, target, format strings or dates. The
 * builders are independent of each other and keep no state. A caller builds a command string
 * first, then passes it with a start directory to createCleartoolStream, which hands both to
 * ProcessInputStream and wraps the result in a BufferedReader. Dates written into commands use the
 * query format, and the other format getters give per-thread formats for parsing output.
 */
package net.ralrolin.scmi.clearcase;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.protocol.ErrorType;
import net.ralrolin.scmi.util.ScmiUtil;
import net.ralrolin.utils.ProcessInputStream;

import org.apache.log4j.Logger;

public class Cleartool extends AbstractCleartool {
    private static final Logger LOGGER = Logger.getLogger(Cleartool.class);

    // Placeholders substituted into the configured command templates
    protected static final String VIEW_DIR = "{viewDir}";
    protected static final String VIEWTAG = "{viewtag}";
    protected static final String VOBTAG = "{vobtag}";
    protected static final String CLEARTOOL_PATH = "{cleartoolPath}";
    protected static final String LAST_CHECKPOINT_DATE = "{lastCheckpointDate}";
    protected static final String CURRENT_CHECKPOINT_DATE = "{currentCheckpointDate}";
    protected static final String ACTIVITY = "{activity}";
    /**
     * Stands for a whole option rather than a bare value: it becomes "-since <date>" or disappears
     * entirely.
     */
    protected static final String SINCE_ARG = "{sinceArg}";
    protected static final String TARGET = "{target}";
    protected static final String LSHIST_FMT_STRING = "{lshistoryFmt}";
    protected static final String LSACT_FMT_STRING = "{lsactFmt}";

    /**
     * SimpleDateFormat is not thread-safe, so each thread creates its own instance on its first
     * get(). The pattern gives a compact stamp: four-digit year, two-digit month and day, a dot,
     * then 24-hour hours, minutes and seconds.
     */
    private static ThreadLocal<DateFormat> _lsActResponseDateFormat = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return new SimpleDateFormat("yyyyMMdd.HHmmss");
        }
    };

    /**
     * This is the same ThreadLocal object, not a copy, so on one thread both response getters
     * return one shared DateFormat instance. Changing its time zone or leniency through either
     * getter affects both.
     */
    private static ThreadLocal<DateFormat> _lsHisResponseDateFormat = _lsActResponseDateFormat;

    private static ThreadLocal<DateFormat> _queryDateFormat = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            // Locale.ENGLISH fixes MMM to English month abbreviations whatever the default locale
            // is, so command text does not depend on the host's language settings.
            return new SimpleDateFormat("dd-MMM-yyyy.HH:mm:ss", Locale.ENGLISH);
        }
    };

    /**
     * Uses the same pattern as the query format but a separate ThreadLocal, so each thread holds
     * two distinct instances that can be configured independently.
     */
    private static ThreadLocal<DateFormat> _checkpointDateFormat = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return new SimpleDateFormat("dd-MMM-yyyy.HH:mm:ss", Locale.ENGLISH);
        }
    };

    /**
     * Returns the calling thread's own instance, which must not be handed to another thread.
     */
    public static DateFormat getLsActResponseDateFormat() {
        return _lsActResponseDateFormat.get();
    }

    public static DateFormat getLsHisResponseDateFormat() {
        return _lsHisResponseDateFormat.get();
    }

    public static DateFormat getQueryDateFormat() {
        return _queryDateFormat.get();
    }

    public static DateFormat getCheckpointDateFormat() {
        return _checkpointDateFormat.get();
    }

    @Override
    public String createFindCmd(ClearcaseConfig clearcaseConfig, Date lastCheckpointDate, Date currentCheckpointDate,
            String vobtag) {
        // String.replace swaps every occurrence of a placeholder, and placeholders absent from the
        // template are left alone. Values are inserted unquoted. vobtag must be non-null, because
        // String.replace throws NullPointerException on a null replacement.
        String result = clearcaseConfig.getScmiConfiguration().getProperty(FIND_CMD);
        result = result.replace(CLEARTOOL_PATH, clearcaseConfig.getCleartoolPath());
        result = result.replace(VIEW_DIR, clearcaseConfig.getViewDir().getAbsolutePath());
        result = result.replace(VOBTAG, vobtag);
        // Both checkpoint dates use the query format, so each appears as dd-MMM-yyyy.HH:mm:ss with
        // an English month.
        result = result.replace(LAST_CHECKPOINT_DATE, getQueryDateFormat().format(lastCheckpointDate));
        result = result.replace(CURRENT_CHECKPOINT_DATE, getQueryDateFormat().format(currentCheckpointDate));
        return result;
    }

    @Override
    public String createFindDirCmd(ClearcaseConfig clearcaseConfig, Date lastCheckpointDate, Date currentCheckpointDate,
            String vobtag) {
        // Applies the same substitutions as createFindCmd, but starts from the FIND_DIR_CMD
        // template.
        String result = clearcaseConfig.getScmiConfiguration().getProperty(FIND_DIR_CMD);
        result = result.replace(CLEARTOOL_PATH, clearcaseConfig.getCleartoolPath());
        result = result.replace(VIEW_DIR, clearcaseConfig.getViewDir().getAbsolutePath());
        result = result.replace(VOBTAG, vobtag);
        result = result.replace(LAST_CHECKPOINT_DATE, getQueryDateFormat().format(lastCheckpointDate));
        result = result.replace(CURRENT_CHECKPOINT_DATE, getQueryDateFormat().format(currentCheckpointDate));
        return result;
    }

    @Override
    public String createFindAllCmd(ClearcaseConfig clearcaseConfig, Date currentCheckpointDate, String vobtag) {
        // Only the current checkpoint is supplied, and unlike the other find builders this one
        // also fills {viewtag}. Any {lastCheckpointDate} in this template stays as literal text.
        String result = clearcaseConfig.getScmiConfiguration().getProperty(FIND_ALL_CMD);
        result = result.replace(CLEARTOOL_PATH, clearcaseConfig.getCleartoolPath());
        result = result.replace(VIEW_DIR, clearcaseConfig.getViewDir().getAbsolutePath());
        result = result.replace(VIEWTAG, clearcaseConfig.getViewtag());
        result = result.replace(VOBTAG, vobtag);
        result = result.replace(CURRENT_CHECKPOINT_DATE, getQueryDateFormat().format(currentCheckpointDate));
        return result;
    }

    @Override
    public String createMountCmd(ClearcaseConfig clearcaseConfig, String vobtag) {
        // Fills only the tool path and VOB tag; no view placeholder is substituted here.
        String result = clearcaseConfig.getScmiConfiguration().getProperty(MOUNT_CMD);
        result = result.replace(CLEARTOOL_PATH, clearcaseConfig.getCleartoolPath());
        result = result.replace(VOBTAG, vobtag);
        return result;
    }

    @Override
    public String createStartViewCmd(ClearcaseConfig clearcaseConfig) {
        String result = clearcaseConfig.getScmiConfiguration().getProperty(STARTVIEW_CMD);
        result = result.replace(CLEARTOOL_PATH, clearcaseConfig.getCleartoolPath());
        result = result.replace(VIEWTAG, clearcaseConfig.getViewtag());
        return result;
    }

    @Override
    public String createLsvobCmd(ClearcaseConfig clearcaseConfig) {
        String result = clearcaseConfig.getScmiConfiguration().getProperty(LSVOB_CMD);
        result = result.replace(CLEARTOOL_PATH, clearcaseConfig.getCleartoolPath());
        return result;
    }

    @Override
    public String createLsviewCmd(ClearcaseConfig clearcaseConfig) {
        String result = clearcaseConfig.getScmiConfiguration().getProperty(LSVIEW_CMD);
        result = result.replace(CLEARTOOL_PATH, clearcaseConfig.getCleartoolPath());
        result = result.replace(VIEWTAG, clearcaseConfig.getViewtag());
        return result;
    }

    @Override
    public String createLsCmd(ClearcaseConfig clearcaseConfig, String target) {
        String result = clearcaseConfig.getScmiConfiguration().getProperty(LS_CMD);
        result = result.replace(CLEARTOOL_PATH, clearcaseConfig.getCleartoolPath());
        // The target is inserted exactly as given, so a path containing spaces reaches the
        // template unquoted.
        result = result.replace(TARGET, target);
        return result;
    }

    @Override
    public String createVersionCmd(ClearcaseConfig clearcaseConfig) {
        String result = clearcaseConfig.getScmiConfiguration().getProperty(VERSION_CMD);
        result = result.replace(CLEARTOOL_PATH, clearcaseConfig.getCleartoolPath());
        return result;
    }

    @Override
    public String createLsactCmd(ClearcaseConfig clearcaseConfig, String formatString, String activityName) {
        String result = clearcaseConfig.getScmiConfiguration().getProperty(LSACT_CMD);
        // The caller's format string is substituted first and the tool path second.
        result = result.replace(LSACT_FMT_STRING, formatString);
        result = result.replace(CLEARTOOL_PATH, clearcaseConfig.getCleartoolPath());
        // A null activity name becomes an empty substitution instead of the text "null" or a
        // NullPointerException.
        if (activityName != null) {
            result = result.replace(ACTIVITY, activityName);
        } else {
            result = result.replace(ACTIVITY, "");
        }
        return result;
    }

    @Override
    public String createLshistoryCmd(ClearcaseConfig clearcaseConfig, String vobtag, String formatString,
            Date sinceDate) {
        String result = clearcaseConfig.getScmiConfiguration().getProperty(LSHISTORY_CMD);
        result = result.replace(CLEARTOOL_PATH, clearcaseConfig.getCleartoolPath());
        result = result.replace(VIEW_DIR, clearcaseConfig.getViewDir().getAbsolutePath());
        result = result.replace(VOBTAG, vobtag);
        result = result.replace(LSHIST_FMT_STRING, formatString);
        // With a date, {sinceArg} becomes "-since " followed by the query-formatted date. With
        // null, the placeholder vanishes and the history is not limited by date.
        if (sinceDate != null) {
            result = result.replace(SINCE_ARG, "-since " + getQueryDateFormat().format(sinceDate));
        } else {
            result = result.replace(SINCE_ARG, "");
        }
        return result;
    }

    @Override
    public String createDescribeCmd(ClearcaseConfig clearcaseConfig, String filePath) {
        String result = clearcaseConfig.getScmiConfiguration().getProperty(DESCRIBE_CMD);
        result = result.replace(CLEARTOOL_PATH, clearcaseConfig.getCleartoolPath());
        result = result.replace(TARGET, filePath);
        return result;
    }
    
    @Override
    public BufferedReader createCleartoolStream(ClearcaseConfig config, String cmd, File fromPath)
            throws ScmiException {
        // The guard avoids building the log message when debug logging is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("executing '%s' from '%s'", cmd, fromPath.getAbsolutePath()));
        }
        ProcessInputStream responseStream = null;
        try {
            // The configured charset is passed both to createStream and to the InputStreamReader,
            // so output is decoded with that encoding. The caller owns the returned reader and
            // must close it.
            responseStream = ProcessInputStream.createStream(cmd, fromPath, config.getCharset());
            InputStreamReader isr = new InputStreamReader(responseStream, config.getCharset());
            return new BufferedReader(isr);
        } catch (UnsupportedEncodingException e) {
            ScmiUtil.safeClose(responseStream);
            throw new ScmiException(ErrorType.INTERNAL_ERROR, "Unsupported encoding: " + e.getMessage(), e);
        }
    }

    @Override
    public BufferedReader createCleartoolStream(ClearcaseConfig config, String cmd) throws ScmiException {
        // The command starts in the configured view directory.
        return createCleartoolStream(config, cmd, config.getViewDir());
    }
}
