package landscape.tasks;

import request.LoadRequest;

import rs.lib.mp.task.Task;

/**
 * Contract between landscape loading code and its host; only the signatures are fixed here.
 */
public interface LandscapeTaskHost {
    void setEnabled(boolean flag);

    Task scheduleAfter(long loadRequestId);

    boolean isAvailable(String landscapeId);

    long getTimestamp(String landscapeId);

    Task runTask(LoadRequest task);

    void reset();

    String resolveId(String selectedId);
}
