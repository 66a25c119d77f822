/* Stand-in for the host platform's property metadata interface: a named field of an entity. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}
