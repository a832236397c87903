/*
 * Holds one offer and converts between a cursor row, an object from the offers reply, and
 * ContentValues. The reply's keys match the table's column names, except that the backend id is
 * read from "id" and stored as "_id". is_hot is a boolean in the reply and 1 or 0 in the table.
 */
package mellevel.reward.app.data.model;

import android.content.ContentValues;
import android.database.Cursor;

import mellevel.reward.app.data.OfferDbHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class Offer extends BaseModel {
    private String name;
    private String thumbnail;
    private String cover;
    private String brandColor;
    private String instruction;
    private String packageName;
    private int sortOrder;
    private boolean isHot;
    private String hotText;

    /**
     * Reads the row the cursor is on.
     */
    public Offer(Cursor cursor) {
        // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing, so the
        // cursor must hold all ten columns.
        id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        name = cursor.getString(cursor.getColumnIndexOrThrow(OfferDbHandler.COL_NAME));
        thumbnail = cursor.getString(cursor.getColumnIndexOrThrow(OfferDbHandler.COL_THUMBNAIL));
        cover = cursor.getString(cursor.getColumnIndexOrThrow(OfferDbHandler.COL_COVER));
        brandColor = cursor.getString(cursor.getColumnIndexOrThrow(OfferDbHandler.COL_BRAND_COLOR));
        instruction = cursor.getString(cursor.getColumnIndexOrThrow(OfferDbHandler.COL_INSTRUCTION));
        packageName = cursor.getString(cursor.getColumnIndexOrThrow(OfferDbHandler.COL_PACKAGE_NAME));
        sortOrder = cursor.getInt(cursor.getColumnIndexOrThrow(OfferDbHandler.COL_SORT_ORDER));
        // Any non-zero stored value reads as hot, which matches the 1 that getContent writes.
        isHot = cursor.getInt(cursor.getColumnIndexOrThrow(OfferDbHandler.COL_IS_HOT)) != 0;
        hotText = cursor.getString(cursor.getColumnIndexOrThrow(OfferDbHandler.COL_HOT_TEXT));
    }

    /**
     * Reads an offer of the offers reply.
     */
    public Offer(JSONObject json) throws JSONException {
        // getLong and getString throw JSONException when a key is missing. So id, name, thumbnail,
        // cover, brand color, instruction and package name are required.
        id = json.getLong("id");
        name = json.getString(OfferDbHandler.COL_NAME);
        thumbnail = json.getString(OfferDbHandler.COL_THUMBNAIL);
        cover = json.getString(OfferDbHandler.COL_COVER);
        brandColor = json.getString(OfferDbHandler.COL_BRAND_COLOR);
        instruction = json.getString(OfferDbHandler.COL_INSTRUCTION);
        packageName = json.getString(OfferDbHandler.COL_PACKAGE_NAME);
        // The last three keys are optional: a missing sort order gives 0, and a missing is_hot
        // gives false.
        sortOrder = json.optInt(OfferDbHandler.COL_SORT_ORDER);
        isHot = json.optBoolean(OfferDbHandler.COL_IS_HOT);
        hotText = json.optString(OfferDbHandler.COL_HOT_TEXT);
    }

    @Override
    public ContentValues getContent(boolean withId) {
        ContentValues values = new ContentValues();
        // With withId false, _id is left out, so the values can update a row without changing its
        // key.
        if (withId) {
            values.put("_id", id);
        }
        values.put(OfferDbHandler.COL_NAME, name);
        values.put(OfferDbHandler.COL_THUMBNAIL, thumbnail);
        values.put(OfferDbHandler.COL_COVER, cover);
        values.put(OfferDbHandler.COL_BRAND_COLOR, brandColor);
        values.put(OfferDbHandler.COL_INSTRUCTION, instruction);
        values.put(OfferDbHandler.COL_PACKAGE_NAME, packageName);
        values.put(OfferDbHandler.COL_SORT_ORDER, sortOrder);
        // Writes 1 or 0, so the cursor constructor's non-zero test reads the value back unchanged.
        values.put(OfferDbHandler.COL_IS_HOT, isHot ? 1 : 0);
        values.put(OfferDbHandler.COL_HOT_TEXT, hotText);
        return values;
    }

    public String getName() {
        return name;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getCover() {
        return cover;
    }

    public String getBrandColor() {
        return brandColor;
    }

    public String getInstruction() {
        return instruction;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isHot() {
        return isHot;
    }

    public String getHotText() {
        return hotText;
    }
}
