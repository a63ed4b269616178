// Stand-in of the host platform's property of an entity: only its name.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}
