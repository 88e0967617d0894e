/*
 * Reads ScmiFile records one at a time from a Hadoop MapFile.Reader through the interruptible
 * iterator base. One record is read ahead and kept in _nextFile. _hasNext is null until that read
 * happens, then holds its result; next hands out the record and resets both fields, so the
 * following call reads again.
 */
package net.ralrolin.scmi.filesrequest;

import java.io.IOException;
import java.util.NoSuchElementException;

import net.ralrolin.scmi.AbstractInterruptibleIterator;
import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.protocol.ErrorType;

import org.apache.hadoop.io.MapFile;
import org.apache.hadoop.io.Text;

public class HadoopFileIterator extends AbstractInterruptibleIterator<ScmiFile>
{
    private MapFile.Reader _reader;
    private Boolean _hasNext;
    private ScmiFile _nextFile;

    public HadoopFileIterator(MapFile.Reader reader)
    {
        if(reader == null)
        {
            throw new NullPointerException();
        }
        _reader = reader;
    }

    public boolean hasNextImpl() throws ScmiException
    {
        if(_hasNext == null)
        {
            gotoNext();
        }
        return _hasNext;
    }

    private void gotoNext() throws ScmiException
    {
        // A new ScmiFile is made for every read, because MapFile.Reader.next fills the instance it
        // is given; reusing one object would change records already returned. The key is read into
        // a throwaway Text and not used.
        _nextFile = new ScmiFile();
        try
        {
            _hasNext = _reader.next(new Text(), _nextFile);
        }
        catch(IOException e)
        {
            throw new ScmiException(ErrorType.INTERNAL_ERROR, "Failed to read hadoop file.", e);
        }
    }

    public ScmiFile next() throws ScmiException
    {
        if(_hasNext == null)
        {
            gotoNext();
        }

        // Once the reader is exhausted, _hasNext stays false, and each later next call throws
        // NoSuchElementException.
        if(!_hasNext)
        {
            throw new NoSuchElementException();
        }

        try
        {
            return _nextFile;
        }
        finally
        {
            //make sure we don't return the same object.
            _hasNext = null;
            _nextFile = null;
        }
    }
}
