/* Stand-in for the host platform's ordered property list of a record type. */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
}
