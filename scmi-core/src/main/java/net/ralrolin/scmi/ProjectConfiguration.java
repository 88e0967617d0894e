/*
 * Layers a per-project Configuration over a shared global one: reads check the project layer
 * first, writes go only to the project layer, and the set of names is the union of both layers.
 */
package net.ralrolin.scmi;

import java.util.HashSet;
import java.util.Set;

public class ProjectConfiguration extends AbstractConfiguration implements IProjectConfiguration
{
	private IConfiguration _globalConfiguration;
	private IConfiguration _projectConfiguration;
	
	public ProjectConfiguration( IConfiguration globalConfiguration )
	{
		_globalConfiguration = globalConfiguration;
		_projectConfiguration = new Configuration();
	}
	
	public String getProperty( String property, String defaultValue )
	{
		// The global value, or the default, becomes the project lookup's default. For example,
		// global scmi.gzip=true with no project entry yields true, while a project entry of false
		// yields false.
		return _projectConfiguration.getProperty( property, _globalConfiguration.getProperty( property, defaultValue ) );
	}
	
	public void setProperty( String property, String value )
	{
		_projectConfiguration.setProperty( property, value );
	}
	
	public Set<String> getPropertyNames()
	{
		final Set<String> names = new HashSet<String>();
		names.addAll( _globalConfiguration.getPropertyNames() );
		names.addAll( _projectConfiguration.getPropertyNames() );
		return names;
	}
	
	public IConfiguration getGlobalConfiguration()
	{
		return _globalConfiguration;
	}
	
	public IConfiguration getLocalConfiguration()
	{
		return _projectConfiguration;
	}

	public Configuration getRootConfiguration()
	{
		return _globalConfiguration.getRootConfiguration();
	}
}
