/*
 * A ScmiFile that is also a Hadoop Writable, built from a numeric revision.
 */
package net.ralrolin.scmi.ram.entity;

import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.protocol.EventType;

import org.apache.hadoop.io.Writable;

public class RamFile extends ScmiFile implements Writable
{
    public RamFile(EventType type, String name, long revision, long lastModified, long size)
    {
        // The revision goes up as its decimal string, so 42 becomes "42".
        super(type, name, Long.toString(revision), size, lastModified);
    }

    public RamFile()
    {
        
    }
        
}
