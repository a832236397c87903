/*
 * Posts to the history endpoint and adds nothing to BaseAPI.
 */
package mellevel.reward.app.api;

import mellevel.reward.app.app.EndPoints;

/**
 * The account's transactions; the parsed data is their JSONArray.
 */
public class HistoryAPI extends BaseAPI {
    public HistoryAPI() {
        super(EndPoints.HISTORY_API);
    }
}
