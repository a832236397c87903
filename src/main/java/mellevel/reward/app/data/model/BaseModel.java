/*
 * Gives every table row a backend id that doubles as its _id, and a way to turn the row into
 * ContentValues.
 */
package mellevel.reward.app.data.model;

import android.content.ContentValues;

import java.io.Serializable;

/**
 * A row of one of the app's tables, keyed by the backend's id, which is also the row's _id.
 */
public abstract class BaseModel implements Serializable {
    protected long id;

    public long getId() {
        return id;
    }

    /**
     * The row's columns; _id is included only when withId is true.
     */
    public abstract ContentValues getContent(boolean withId);
}
