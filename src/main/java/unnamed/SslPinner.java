/*
 * Collects the hash part of each pin, then checks an open HTTPS connection. It hashes the encoded
 * public key of each certificate in the server chain with SHA-256 and encodes the result in
 * Base64. A match with any pin on any certificate in the chain passes; otherwise check throws
 * SSLPeerUnverifiedException, which is an IOException. Plain HTTP connections and an empty pin set
 * skip the check entirely.
 */
package unnamed;

import android.util.Base64;

import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

// Checks that an HTTPS server's certificate chain holds a public key matching one of the pins
public final class SslPinner {
    private final Set<String> hashes = new HashSet<String>();

    /**
     * The second argument is not used.
     */
    public SslPinner(Set<PinEntry> pins, Object unused) {
        for (PinEntry p : pins)
            hashes.add(p.hash);
    }

    /** Called on a connected connection; plain http is not checked. */
    public void check(HttpURLConnection conn) throws java.io.IOException {
        if (!(conn instanceof HttpsURLConnection) || hashes.isEmpty())
            return;
        Certificate[] chain = ((HttpsURLConnection) conn).getServerCertificates();
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            for (Certificate c : chain) {
                // digest() resets the MessageDigest after each call, so one instance serves every
                // certificate in the chain.
                byte[] digest = sha256.digest(c.getPublicKey().getEncoded());
                // NO_WRAP gives Base64 with no line breaks, in the same form as the text after
                // "sha256/" in a pin.
                if (hashes.contains(Base64.encodeToString(digest, Base64.NO_WRAP)))
                    return;
            }
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
        // This is reached only when no certificate's key hash is among the pins.
        throw new SSLPeerUnverifiedException("Certificate pinning failure for " + conn.getURL().getHost());
    }
}
