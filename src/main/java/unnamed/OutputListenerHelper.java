/*
 * Static helpers named for the GlShaderProgram.OutputListener callbacks: stream end, and frame
 * available with its texture and timestamp. Both bodies are empty.
 */
package unnamed;

import androidx.media3.common.GlTextureInfo;
import androidx.media3.effect.GlShaderProgram;

public abstract class OutputListenerHelper {

    public static void notifyStreamEnded(GlShaderProgram.OutputListener listener) {

    }

    public static void notifyFrameAvailable(GlShaderProgram.OutputListener listener, GlTextureInfo outputTexture, long presentationTimeUs) {

    }

}
