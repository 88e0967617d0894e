/*
 * Contract for accepting or rejecting ScmiFile records, and directories by name.
 */
package net.ralrolin.scmi.filesrequest;

import net.ralrolin.scmi.ScmiFile;

public interface IFileFilter
{
    public boolean includeFile(ScmiFile file);
    public boolean includeDirectory(String directoryName);
}
