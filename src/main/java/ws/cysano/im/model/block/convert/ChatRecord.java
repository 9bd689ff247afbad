package ws.cysano.im.model.block.convert;

import android.database.Cursor;

/**
 * Row of chat data read from a Cursor. The no-argument constructor leaves every field at zero or
 * null.
 */
public class ChatRecord {

    public int field1;
    public long field2;
    public long field3;
    public long field4;
    public int field5;
    public long field6;
    public String field7;
    public String field8;
    public int field9;
    public int field10;
    public int field11;
    public int field12;
    public String field18;
    public String field19;

    public ChatRecord() {
    }

    /**
     * Reads the row the cursor is currently on, so the caller must move it onto a row first. Every
     * CHAT_ column looked up here must be in the cursor's projection.
     */
    public ChatRecord(Cursor cursor) {
        field1 = cursor.getInt(cursor.getColumnIndex("CHAT_field1"));
        field2 = cursor.getLong(cursor.getColumnIndex("CHAT_field2"));
        field3 = cursor.getLong(cursor.getColumnIndex("CHAT_field3"));
        field4 = cursor.getLong(cursor.getColumnIndex("CHAT_field4"));
        field5 = cursor.getInt(cursor.getColumnIndex("CHAT_field5"));
        field6 = cursor.getLong(cursor.getColumnIndex("CHAT_field6"));
        field7 = cursor.getString(cursor.getColumnIndex("CHAT_field7"));
        field8 = cursor.getString(cursor.getColumnIndex("CHAT_field8"));
        field9 = cursor.getInt(cursor.getColumnIndex("CHAT_field9"));
        field10 = cursor.getInt(cursor.getColumnIndex("CHAT_field10"));
        field11 = cursor.getInt(cursor.getColumnIndex("CHAT_field11"));
        field12 = cursor.getInt(cursor.getColumnIndex("CHAT_field12"));
        field18 = cursor.getString(cursor.getColumnIndex("CHAT_field18"));
        field19 = cursor.getString(cursor.getColumnIndex("CHAT_field19"));
    }

}
