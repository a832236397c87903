/*
 * Builds a request that reports one task's id and its locally counted used time in seconds.
 */
package mellevel.reward.app.api;

import mellevel.reward.app.app.EndPoints;
import mellevel.reward.app.data.model.Task;

/**
 * Reports a task whose use time is reached; the parsed data holds its "status" and the new "wallet".
 */
public class UpdateTaskAPI extends BaseAPI {
    public UpdateTaskAPI(Task task) {
        super(EndPoints.UPDATE_TASK_API);
        // Both numbers go as decimal text, so id 12 and 30 seconds are sent as "12" and "30".
        params.put("task_id", task.getId() + "");
        params.put("used_time", task.getUsedTime() + "");
    }
}
