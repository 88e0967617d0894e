/*
 * Builds the ClearCase change-set history in the constructor. It runs lshistory for every VOB that
 * getVobsInView returns and concatenates the output into one temp file. It then parses that file
 * with ClearcaseLshistoryLogIterator, given the files checkpoint, sorts the results with
 * ChangeSetSorter and merges them with ChangeSetMerger. hasNextImpl and next delegate to the
 * merger, and dispose releases it.
 */
package net.ralrolin.scmi.clearcase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

import net.ralrolin.scmi.AbstractInterruptibleIterator;
import net.ralrolin.scmi.IDisposableIterator;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.historyrequest.ChangeSetMerger;
import net.ralrolin.scmi.historyrequest.ChangeSetSorter;
import net.ralrolin.scmi.historyrequest.IScmiChangeSet;
import net.ralrolin.scmi.protocol.ErrorType;
import net.ralrolin.scmi.util.ScmiUtil;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Iterate over the ClearCase history from a given point to a given end.
 */
public class ClearcaseBaseHistoryIterator extends
        AbstractInterruptibleIterator<IScmiChangeSet> {

    private static final Logger LOGGER = Logger.getLogger(ClearcaseBaseHistoryIterator.class);                    
    private ClearcaseConfig _clearcaseConfig;
    private AbstractCleartool _cleartool;
    
    /** Checkpoint passed on to the lshistory log iterator. */
    private Date _lastFilesCheckpoint;
    
    /** Date to start looking for the lshistory. */
    private Date _lastHistoryCheckpoint;
    
    /** Tool that does all the heavy sorting and merging. */
    private ChangeSetMerger _changeSetIt = null;

    public ClearcaseBaseHistoryIterator(ClearcaseConfig config,
            Date lastFilesCheckpoint, Date lastHistoryCheckpoint,
            AbstractCleartool cleartool, File historyCacheDir) throws ScmiException {
        
        _clearcaseConfig = config;
        _cleartool = cleartool;
        _lastHistoryCheckpoint = lastHistoryCheckpoint;
        _lastFilesCheckpoint = lastFilesCheckpoint;
        
        // Throws if no VOB tags are parsed or the whitelist matches none, which aborts
        // construction before any temp file exists.
        List<String> vobtags = _cleartool.getVobsInView(config);
        File tempFile = null;
        OutputStream tempOut = null;
        
        // the lshistory output of every vob is concatenated into one temp file
        try {
            // The temp file is created inside historyCacheDir, the same directory the sorter is
            // given.
            tempFile = File.createTempFile("lshistory", ".tmp", historyCacheDir);
            LOGGER.debug("Directory for temp lshistory output file: " + tempFile);
            tempOut = new FileOutputStream(tempFile);
            for (String vob : vobtags) {
                BufferedReader lshistoryStream = null;
                // An IOException for one VOB is logged at info level and that VOB is skipped. An
                // ScmiException from creating the stream is not caught here and aborts the whole
                // constructor.
                try {
                    // The boolean mount result is ignored, so lshistory is attempted even when the
                    // mount fails.
                    _cleartool.mountVob(_clearcaseConfig, vob);
                    
                    // Asks for history after _lastHistoryCheckpoint, in the FMT_STRING layout that
                    // ClearcaseLshistoryLogIterator parses.
                    lshistoryStream =
                            _cleartool.createCleartoolStream(_clearcaseConfig,
                                _cleartool.createLshistoryCmd(config, vob, 
                                    ClearcaseLshistoryLogIterator.FMT_STRING,
                                    _lastHistoryCheckpoint));
                    // Copies characters into the byte stream. commons-io writes them in the
                    // platform default charset, the same charset that FileReader uses to read them
                    // back below.
                    IOUtils.copy(lshistoryStream, tempOut);
                    lshistoryStream.close();
                } catch (IOException e) {
                    // if we can't get the history for a specific VOB, it should not 
                    // prevent other VOBs from returning their history.
                    LOGGER.info("Could not get history for vob: " + vob + " because: " + e.getMessage());
                } finally {
                    ScmiUtil.safeClose(lshistoryStream);
                }
                
            }
            tempOut.close();
            FileReader fr = new FileReader(tempFile);
            IDisposableIterator<IScmiChangeSet> allLogIt =
                    new ClearcaseLshistoryLogIterator(new BufferedReader(fr), _lastFilesCheckpoint);

            ChangeSetSorter sorter = new ChangeSetSorter(historyCacheDir);
            sorter.setSourceIterator(allLogIt);

            _changeSetIt = new ChangeSetMerger();
            _changeSetIt.setSourceIterator(sorter);
        } catch (IOException e) {
            // Failures creating, writing or opening the temp file end construction with an
            // INTERNAL_ERROR.
            throw new ScmiException(ErrorType.INTERNAL_ERROR, 
                    "There was an error combining lshistory results for each vob together.", e);
        } finally {
            ScmiUtil.safeClose(tempOut);
            // Runs on success and on failure, so the temp file is always deleted at the end of
            // construction if it still exists.
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }
        }
        
    }

    @Override
    public boolean hasNextImpl() throws ScmiException {
        // _changeSetIt is set whenever the constructor returns normally, so delegation needs no
        // null check here.
        return _changeSetIt.hasNext();
    }

    @Override
    public final IScmiChangeSet next() throws ScmiException {
        return _changeSetIt.next();
    }

    public void dispose() {
        // dispose of the underlying iterator
        if (_changeSetIt != null) {
            _changeSetIt.dispose();
        }
    }
}
