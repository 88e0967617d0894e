package net.ralrolin.scmi.plugin;

import net.ralrolin.resourcedefs.customfield.ICustomFieldHolder;
import net.ralrolin.scmi.IConfiguration;
import net.ralrolin.scmi.IDisposable;
import net.ralrolin.scmi.IScmiCore;

/**
 * DefaultProjectDefinitionsHandler passes null as requestHandler and disposes every handler in its
 * own dispose.
 */
public interface ICustomFieldHandler extends IDisposable {

  void init(IScmiCore core, IConfiguration configuration);

  /**
   * Modifies customFields.
   *
   * @param requestHandler - the request being handled; may be null
   * @param customFieldHolder - object who holds a list of ICustomField objects.
   */
  void modifyCustomFields(Object requestHandler, ICustomFieldHolder customFieldHolder);

}
