/*
 * Carries one chat message row as public fields, either set by a caller after the no-arg
 * constructor or copied from a Cursor row.
 */
package ws.cysano.im.model.block.convert;

import android.database.Cursor;

public class ChatRecord {

    public int chatType;
    public long messageId;
    public long createTime;
    public long updateTime;
    public int sendState;
    public long fileSize;
    public String content;
    public String extraData;
    public int flagOne;
    public int flagTwo;
    public int flagThree;
    public int flagFour;
    public String attachmentPath;
    public String attachmentName;

    /**
     * Leaves the numeric fields at zero and the string fields null.
     */
    public ChatRecord() {
    }

    /**
     * Copies the row the cursor currently points at, so the caller must move the cursor onto a row
     * first; this constructor neither moves nor closes it. Each column is looked up by name, and
     * CHAT_field13 to CHAT_field17 are not read.
     */
    public ChatRecord(Cursor cursor) {
        chatType = cursor.getInt(cursor.getColumnIndex("CHAT_field1"));
        messageId = cursor.getLong(cursor.getColumnIndex("CHAT_field2"));
        createTime = cursor.getLong(cursor.getColumnIndex("CHAT_field3"));
        updateTime = cursor.getLong(cursor.getColumnIndex("CHAT_field4"));
        sendState = cursor.getInt(cursor.getColumnIndex("CHAT_field5"));
        fileSize = cursor.getLong(cursor.getColumnIndex("CHAT_field6"));
        content = cursor.getString(cursor.getColumnIndex("CHAT_field7"));
        extraData = cursor.getString(cursor.getColumnIndex("CHAT_field8"));
        flagOne = cursor.getInt(cursor.getColumnIndex("CHAT_field9"));
        flagTwo = cursor.getInt(cursor.getColumnIndex("CHAT_field10"));
        flagThree = cursor.getInt(cursor.getColumnIndex("CHAT_field11"));
        flagFour = cursor.getInt(cursor.getColumnIndex("CHAT_field12"));
        attachmentPath = cursor.getString(cursor.getColumnIndex("CHAT_field18"));
        attachmentName = cursor.getString(cursor.getColumnIndex("CHAT_field19"));
    }

}
