package net.ralrolin.scmi.clearcase;

import java.io.File;
import java.util.List;
import java.util.Map;

import net.ralrolin.scmi.IConfiguration;

/**
 * Clearcase provider data
 */
public class ClearcaseConfig {

    /** Clearcase view to crawl */
    private String _viewtag;
    
    /** The directory containing the view directory. */
    private File _viewRoot;
    
    /** The path to cleartool */
    private String _cleartoolPath;
    
    /** The charset in which the output of cleartool commands is read. */
    private String _charset;
    
    /**
     * The IConfiguration passed on so that the crawler can have the
     * necessary configuration information.
     */
    private IConfiguration _scmiConfig;
    
    /**
     * User-specific parameters
     */
    private Map<String, String> _parameters;
    
    /**
     * Has no default and stays null until setVobWhitelist is called.
     */
    private List<String> _vobWhitelist;
    
    /**
     * Only the view tag and configuration are set here; the view root, cleartool path, charset,
     * parameters and whitelist stay null until their setters run.
     */
    ClearcaseConfig(String viewtag, IConfiguration config) {
        super();
        _viewtag = viewtag;
        _scmiConfig = config;
    }
    
    /**
     * The view tag is resolved inside the view root, e.g. root "/view" and tag "dev" give
     * "/view/dev". With a null root the tag is a path relative to the working directory.
     */
    public File getViewDir() {
        return new File(_viewRoot, _viewtag);
    }

    public IConfiguration getScmiConfiguration() {
        return _scmiConfig;
    }

    public String getCleartoolPath() {
        return _cleartoolPath;
    }
    
    public void setCleartoolPath(String cleartoolPath) {
        _cleartoolPath = cleartoolPath;
    }
    
    public File getViewRoot() {
        return _viewRoot;
    }
    
    public void setViewRoot(File viewRoot) {
        _viewRoot = viewRoot;
    }
    
    public String getViewtag() {
        return _viewtag;
    }
    
    public void setCharset(String charset) {
        _charset = charset;
    }
    
    public String getCharset() {
        return _charset;
    }
    
    /**
     * The map is stored as given, not copied, so later changes by the caller show through.
     */
    public void setParameters(Map<String, String> parameters) {
        _parameters = parameters;
    }
    
    public Map<String, String> getParameters() {
        return _parameters;
    }
    
    public void setVobWhitelist(List<String> vobWhitelist) {
        _vobWhitelist = vobWhitelist;
    }
    
    public List<String> getVobWhitelist() {
        return _vobWhitelist;
    }
    
}
