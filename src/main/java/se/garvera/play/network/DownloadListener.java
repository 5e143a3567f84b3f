package se.garvera.play.network;

/**
 * Told of a DownloadTask's progress (0 to 100) and of its result code.
 */
public interface DownloadListener {
    void updateProgress(Integer value);

    /**
     * value is one of DownloadTask's SUCCESS, NO_SPACE, CANCELLED or INTERRUPTED.
     */
    void onDownloadFinished(Integer value);
}
