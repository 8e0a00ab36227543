// Stand-in for Active Objects' net.java.ao.Entity: an entity with a generated integer ID.
package net.java.ao;

public interface Entity extends RawEntity<Integer> {
    int getID();
}
