package unnamed;

/**
 * Equality and hashing use only name, so two devices with different locations but the same name count
 * as duplicates.
 */
public final class DlnaDevice {

    public String location;
    public String name;
    public String label;
    public String controlUrl;
    public boolean renderer;
    public String ip;

    @Override
    public final boolean equals(Object o) {
        // Throws NullPointerException if name is null on this object or on the other device.
        return (o instanceof DlnaDevice && ((DlnaDevice) o).name.equals(name));
    }

    @Override
    public final int hashCode() {
        return name.hashCode();
    }

    @Override
    public final String toString() {
        // Returns location, which may be null.
        return location;
    }
}
