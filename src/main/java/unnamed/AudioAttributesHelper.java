/*
 * Static wrappers that set the spatialization behavior and the content-spatialized flag on an
 * AudioAttributes.Builder. Callers reach these builder setters through this one class.
 */
package unnamed;

import android.media.AudioAttributes;

public abstract class AudioAttributesHelper {
    public static void setSpatialization(AudioAttributes.Builder builder, int spatializationBehavior) {
        builder.setSpatializationBehavior(spatializationBehavior);
    }

    public static void setContentSpatialized(AudioAttributes.Builder builder, boolean isContentSpatialized) {
        builder.setIsContentSpatialized(isContentSpatialized);
    }
}
