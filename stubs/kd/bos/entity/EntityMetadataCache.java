/* Stand-in for the host platform's metadata cache: the project's entity metadata. */
package kd.bos.entity;

import kd.bos.host.Metadata;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entity) {
        return Metadata.get(entity);
    }
}
