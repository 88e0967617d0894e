/*
 * Pairs one RamFile with the EventType saying what happened to it within a changeset; both are
 * null until set.
 */
package net.ralrolin.scmi.ram.entity;

import net.ralrolin.scmi.protocol.EventType;

public class RamDiffEntry
{
    private EventType changeType;
    private RamFile file;

    public EventType getChangeType()
    {
        return changeType;
    }

    public void setChangeType(EventType changeType)
    {
        this.changeType = changeType;
    }

    public RamFile getFile()
    {
        return file;
    }

    public void setFile(RamFile file)
    {
        this.file = file;
    }
}
