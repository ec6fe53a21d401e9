package de.garsazo.db;

/**
 * Marks an Persistent as persistent without inheriting from base
 */
public interface PersistentMarker {
}
