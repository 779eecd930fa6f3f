// Stand-in for the host platform's MetaCategory: the kind of a design-time metadata.
package kd.bos.metadata.dao;

public enum MetaCategory {
	Form, Entity
}
