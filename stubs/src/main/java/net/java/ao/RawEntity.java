// Stand-in for Active Objects' net.java.ao.RawEntity: the base of every entity interface.
package net.java.ao;

public interface RawEntity<T> {
    /** Writes the values changed through setters since the last save. */
    void save();
}
