/*
 * Stands in for the cleartool layer without running anything. Responses queued with queueResponse
 * are handed out first-in first-out, one per createCleartoolStream call; the command and directory
 * are ignored. Every command builder returns null. nextCallFails arms a one-shot failure, so the
 * next stream returned is a FlawedReader whose close throws.
 */
package net.ralrolin.scmi.clearcase;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

public class FakeCleartool extends AbstractCleartool {
    /**
     * LinkedList gives first-in first-out order through add and poll.
     */
    private Queue<String> _responseQueue = new LinkedList<>();
    /**
     * This flag is set by nextCallFails and cleared by the stream call that uses it.
     */
    private boolean _nextCallFails = false;

    public void queueResponse(String response) {
        _responseQueue.add(response);
    }

    /**
     * Only the next stream is affected; calling this twice before a stream call still produces a
     * single failure.
     */
    public void nextCallFails() {
        _nextCallFails = true;
    }

    @Override
    public BufferedReader createCleartoolStream(ClearcaseConfig config, String cmd, File fromPath) {
        return createCleartoolStream(config, cmd);
    }

    @Override
    public BufferedReader createCleartoolStream(ClearcaseConfig config, String cmd) {
        // A failing call still polls, so it needs its own queued response. With an empty queue,
        // poll returns null and StringReader throws NullPointerException.
        String response = _responseQueue.poll();
        if (_nextCallFails) {
            _nextCallFails = false;
            return new FlawedReader(new StringReader(response));
        }
        return new BufferedReader(new StringReader(response));
    }

    /**
     * The builders can return null because the stream methods never read the command.
     */
    @Override
    public String createFindAllCmd(ClearcaseConfig clearcaseConfig, Date currentCheckpointDate, String vobtag) {
        return null;
    }

    @Override
    public String createFindCmd(ClearcaseConfig clearcaseConfig, Date lastCheckpointDate, Date currentCheckpointDate,
            String vobtag) {
        return null;
    }

    @Override
    public String createLsviewCmd(ClearcaseConfig clearcaseConfig) {
        return null;
    }

    @Override
    public String createLshistoryCmd(ClearcaseConfig clearcaseConfig, String vobtag, String formatString,
            Date sinceDate) {
        return null;
    }

    @Override
    public String createLsvobCmd(ClearcaseConfig clearcaseConfig) {
        return null;
    }

    @Override
    public String createMountCmd(ClearcaseConfig clearcaseConfig, String vobtag) {
        return null;
    }

    @Override
    public String createStartViewCmd(ClearcaseConfig clearcaseConfig) {
        return null;
    }

    @Override
    public String createLsactCmd(ClearcaseConfig clearcaseConfig, String formatString, String activityName) {
        return null;
    }

    @Override
    public String createFindDirCmd(ClearcaseConfig clearcaseConfig, Date lastCheckpointDate, Date currentCheckpointDate,
            String vobtag) {
        return null;
    }

    @Override
    public String createLsCmd(ClearcaseConfig clearcaseConfig, String target) {
        return null;
    }

    @Override
    public String createVersionCmd(ClearcaseConfig clearcaseConfig) {
        return null;
    }

    @Override
    public String createDescribeCmd(ClearcaseConfig clearcaseConfig, String filePath) {
        return null;
    }
}
