package unnamed;

import androidx.core.widget.ContentLoadingProgressBar;

/**
 * Runnable that calls one of four static ContentLoadingProgressBar methods on a stored bar, chosen
 * by mode: 0 calls d, 1 calls c, 2 calls a, and any other value calls b. The final fields let one
 * class stand for four separate actions.
 */
public final class ProgressBarRunnable implements Runnable {

    public final int mode;
    public final ContentLoadingProgressBar progressBar;

    public ProgressBarRunnable(ContentLoadingProgressBar progressBar, int mode) {
        this.mode = mode;
        this.progressBar = progressBar;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                ContentLoadingProgressBar.d(progressBar);
                break;
            case 1:
                ContentLoadingProgressBar.c(progressBar);
                break;
            case 2:
                ContentLoadingProgressBar.a(progressBar);
                break;
            default:
                ContentLoadingProgressBar.b(progressBar);
                break;
        }
    }

}
