/*
 * Wraps a single object reference in a final field set once.
 */
package unnamed;

public final class ObjectHolder {

    public final Object value;

    public ObjectHolder(Object value) {
        this.value = value;
    }

}
