/*
 * Tells readers whether a cached archive is a zip file (ZIP) or an expanded directory (FS).
 */
package net.ralrolin.scmi.plugin.zipcrawl;

public enum ProviderType
{
    ZIP,
    FS;
}
