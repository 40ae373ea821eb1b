package unnamed;

// Marker type kept by ProgressBarView; the listener object is a ProgressSeekListener.
public interface SeekListener {
}
