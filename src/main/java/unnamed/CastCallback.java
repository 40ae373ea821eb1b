package unnamed;

/** Hears, on the main thread, that the renderer stopped playing the cast. */
public interface CastCallback {
    /**
     * Carries no detail, so each cast passes its own callback to cast().
     */
    void onCastStopped();
}
