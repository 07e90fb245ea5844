/*
 * A mutable holder of one field's number, size and type; getSize returns the size field unchanged.
 */
package fields;

/**
 * One field of a message definition: its number, byte size and base type.
 */
public final class PageLayout {

    public int number;
    public int size;
    public int type;

    public int getSize() {
        return size;
    }
}
