/*
 * Wraps the previous file iterator in the chain and looks one file ahead. Files the filter rejects
 * are skipped, but a removed file always passes through, so deletions are still reported for files
 * the filter would now exclude. The filter is built in init from configuration keys prefixed with
 * the plug-in id, so init must run before iteration.
 */
package net.ralrolin.scmi.plugin.filter;

import java.util.NoSuchElementException;

import net.ralrolin.scmi.IConfiguration;
import net.ralrolin.scmi.IProjectHandler;
import net.ralrolin.scmi.IScmiCore;
import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.filesrequest.EnvironmentFileFilter;
import net.ralrolin.scmi.filesrequest.IFileFilter;
import net.ralrolin.scmi.plugin.AbstractChainedIteratorHandler;
import net.ralrolin.scmi.protocol.EventType;

/**
 * Passes on the files the filter plug-in's settings accept, and every removed file.
 */
public class FileFilterIterator extends AbstractChainedIteratorHandler<ScmiFile>
{
    /**
     * Key prefix, e.g. "net.ralrolin.scmi.plugin.filter.files.exclude" for the file exclusion
     * setting.
     */
    private static final String PREFIX = FileFilterPlugin.ID + ".";

    private IFileFilter _filter;
    /**
     * The next accepted file fetched from the source; null while none is buffered.
     */
    private ScmiFile _next;

    public void init(IScmiCore core, IProjectHandler projectHandler, Object requestHandler, IConfiguration configuration)
    {
        super.init(core, projectHandler, requestHandler, configuration);
        _filter = new EnvironmentFileFilter(configuration, PREFIX + "files.exclude", PREFIX + "files.include",
                PREFIX + "dirs.exclude", PREFIX + "dirs.include", PREFIX + "sizelimit");
    }

    protected boolean hasNextImpl()
    {
        // Keeps pulling until one file passes or the source runs out. A buffered file stops the
        // loop, so repeated calls consume nothing more.
        while (_next == null && getSourceIterator().hasNext())
        {
            ScmiFile file = getSourceIterator().next();
            if (file.getAction() == EventType.REMOVED || _filter.includeFile(file))
            {
                _next = file;
            }
        }
        return _next != null;
    }

    public ScmiFile next() throws ScmiException
    {
        if (!hasNext())
        {
            throw new NoSuchElementException();
        }
        ScmiFile file = _next;
        // Clearing the buffer makes the next call fetch a new file from the source, not return
        // this one again.
        _next = null;
        return file;
    }
}
