// Stand-in for the host platform's EntityMetadata: the design-time metadata of an entity (the
// stand-in's forms read their controls only, so it holds nothing).
package kd.bos.metadata.entity;

public class EntityMetadata {
}
