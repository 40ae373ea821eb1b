/*
 * Thin static wrappers over Android platform calls: reading Color components, building an
 * AudioFocusRequest for a gain type, and setting a Configuration's colorMode.
 */
package unnamed;

import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioFocusRequest;

public abstract class PlatformApiHelper {

    /**
     * Components are read by index in the Color's color space; in RGB spaces, 0, 1 and 2 are red,
     * green and blue.
     */
    public static float redComponent(Color color) {
        return color.getComponent(0);
    }

    public static float blueComponent(Color color) {
        return color.getComponent(2);
    }

    public static float greenComponent(Color color) {
        return color.getComponent(1);
    }

    public static AudioFocusRequest.Builder createAudioFocusRequestBuilder(int gainType) {
        return new AudioFocusRequest.Builder(gainType);
    }

    public static void setColorMode(Configuration configuration, int colorMode) {
        // This changes the passed Configuration in place.
        configuration.colorMode = colorMode;
    }

}
