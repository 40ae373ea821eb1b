package unnamed;

// A pin "sha256/<base64 of the SHA-256 of the public key>"
public final class PinEntry {
    public final String hash;

    public PinEntry(String pin) {
        // Any other prefix is rejected, so only SHA-256 pins reach SslPinner.
        if (!pin.startsWith("sha256/"))
            throw new IllegalArgumentException("pins must start with sha256/: " + pin);
        this.hash = pin.substring("sha256/".length());
    }
}
