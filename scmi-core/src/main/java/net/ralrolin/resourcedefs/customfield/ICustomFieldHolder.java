/*
 * Exposes its custom fields as a list, as CustomGroupField does.
 */
package net.ralrolin.resourcedefs.customfield;

import java.util.List;

public interface ICustomFieldHolder {

    List<ICustomField> getCustomFields();
}
