/* Stand-in for the host platform's basedata field property; it only marks the kind of a DynamicProperty. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
}
