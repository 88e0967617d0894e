/*
 * XStream version-response message with no fields beyond those of VersionedObject.
 */
package net.ralrolin.scmi.protocol;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("version-response")
public class VersionResponse extends VersionedObject {

}
