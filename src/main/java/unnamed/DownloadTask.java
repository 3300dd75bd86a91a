/*
 * An immutable value handed to DownloadStateTask, where its status chooses the listener call and
 * its progress is passed on unchanged.
 */
package unnamed;

/**
 * A snapshot of an app download: its AdInfo id, status (AdInfo's codes) and progress (0 to 100).
 */
public final class DownloadTask {
    private final String taskId;
    private final int taskStatus;
    private final int progress;

    public DownloadTask(String taskId, int taskStatus, int progress) {
        this.taskId = taskId;
        this.taskStatus = taskStatus;
        this.progress = progress;
    }

    public String getTaskId() {
        return taskId;
    }

    public int getTaskStatus() {
        return taskStatus;
    }

    public int getProgress() {
        return progress;
    }
}
