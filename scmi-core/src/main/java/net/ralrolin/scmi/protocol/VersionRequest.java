/*
 * XStream version-request message with no fields beyond those of VersionedObject.
 */
package net.ralrolin.scmi.protocol;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("version-request")
public class VersionRequest extends VersionedObject {

}
