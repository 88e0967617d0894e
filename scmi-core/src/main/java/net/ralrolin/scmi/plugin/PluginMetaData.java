/*
 * Plain holder for a plugin's id and the name of its property file; both stay null until set.
 */
package net.ralrolin.scmi.plugin;

public class PluginMetaData {
  
  private String _id;
  private String _propertyFileName;

  public String getId() {
    return _id;
  }
  public void setId(String id) {
    _id = id;
  }
  public String getPropertyFileName() {
    return _propertyFileName;
  }
  public void setPropertyFileName(String propertyFileName) {
    _propertyFileName = propertyFileName;
  }
  
}
