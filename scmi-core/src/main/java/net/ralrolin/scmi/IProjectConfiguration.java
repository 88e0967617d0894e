/*
 * Project-level configuration that exposes its global and local layers separately.
 */
package net.ralrolin.scmi;

public interface IProjectConfiguration extends IConfiguration
{
	IConfiguration getGlobalConfiguration();
	IConfiguration getLocalConfiguration();
}
