/*
 * Declares delete, get by _id, insert and update, which each table's handler implements over
 * BaseModel rows.
 */
package mellevel.reward.app.data;

import mellevel.reward.app.data.model.BaseModel;

/**
 * Single-row operations that each table's handler gives.
 */
public abstract class BaseDbHandler {

    public abstract void delete(BaseModel baseModel);

    public abstract BaseModel get(long _id);

    public abstract void insert(BaseModel baseModel);

    public abstract void update(BaseModel baseModel);
}
