/*
 * Holds one message row of a block table with SMS_field columns and converts it to and from
 * MsgRecord. loadFromCursor fills the fields from a query row, toMessage builds a MsgRecord with
 * chatType 32, and fillFrom does the reverse. The MsgRecord status codes 1001, 1002, 1003 and 1000
 * pair with msgType 1, 4, 1003 and 0 here, and file paths are kept relative to
 * StoragePaths.rootDir.
 */
package ws.cysano.im.model.block.table;

import android.database.Cursor;

import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.util.StringUtil;

/* Inner-block message row. */
public class IosMessageRecord {
    /* Row identity. */
    public long rowId;
    public long messageId;          // corresponds to SMS_field1
    public String serverMsgIdText; // corresponds to SMS_field2

    /* Content. */
    public String textContent;      // SMS_field3
    public String payload;          // SMS_field4
    public double ratio;          // SMS_field5

    /* Status. */
    public int status;   // SMS_field8
    public int groupType;     // SMS_field9
    public int readState;  // SMS_field7
    public int sendState; // SMS_field6
    public int msgType;  // SMS_field22

    /* Extra info. */
    public boolean hasExtraInfo; // set when SMS_field18 is not empty
    /**
     * loadFromCursor never reads extraData or ownerName; they pass only between fillFrom and
     * toMessage, where ownerName maps to and from mediaPath.
     */
    public String extraData;
    public String ownerName;

    public String phoneNumber;      // SMS_field10
    /**
     * The extraText fields and extraInt are loaded from the cursor, but neither toMessage nor
     * fillFrom uses them.
     */
    public String extraText1;       // SMS_field11
    public String extraText2;       // SMS_field12
    public String extraText3;       // SMS_field13
    public String extraText4;       // SMS_field14
    public String extraText5;       // SMS_field15
    public String extraText6;       // SMS_field16
    public String extraText7;       // SMS_field17

    /* Other. */
    public String displayNumber;
    public int extraInt;     // SMS_field23
    public int expireTime; // SMS_field26
    public int deleteFlag;       // SMS_field25
    public int sortOrder;        // SMS_field24

    public IosMessageRecord() {
    }

    /* Convert to message. */
    public MsgRecord toMessage() {
        MsgRecord record = new MsgRecord();

        record.localId = rowId;
        record.remoteMsgId = messageId;
        // A null or non-numeric serverMsgIdText leaves peerId at the value the new MsgRecord
        // starts with.
        try {
            record.peerId = Long.parseLong(this.serverMsgIdText);
        } catch (Exception e) {
            // do nothing
        }

        record.chatType = 32;
        record.senderName = this.textContent;

        // msgType 1 with status 0 uses phoneNumber, the relative path, as content; with any other
        // status both content and text are blank. msgType 19 also becomes status 1003, so fillFrom
        // writes it back as msgType 1003.
        if (1 == this.msgType) {
            if (this.status == 0) {
                record.content = this.phoneNumber;
                record.text = "";
            } else {
                record.content = "";
                record.text = "";
            }
            record.status = 1001;
        } else if (4 == this.msgType) {
            record.content = this.phoneNumber;
            record.text = this.payload;
            record.status = 1002;
        } else if (1003 == this.msgType || 19 == this.msgType) {
            record.content = this.payload;
            record.status = 1003;
        } else {
            record.content = this.payload;
            record.status = 1000;
        }
        // Several fields change names on the way: status becomes contactType, groupType becomes
        // sendState, readState becomes subType and sendState becomes version. fillFrom maps each
        // one back.
        record.contactType = this.status;
        record.latitude = this.ratio;
        record.sendState = this.groupType;
        record.subType = this.readState;
        record.version = this.sendState;
        record.hasMedia = this.hasExtraInfo;
        record.extraData = this.extraData;
        record.mediaPath = this.ownerName;

        record.sourceType = this.sortOrder;
        record.attachCount = this.expireTime;
        record.offset = this.deleteFlag;

        return record;
    }


    public void fillFrom(MsgRecord record) {
        this.rowId = record.localId;
        this.messageId = record.remoteMsgId;
        this.serverMsgIdText = "" + record.peerId;
        this.textContent = record.senderName;// sender name

        // Each status picks msgType as the inverse of toMessage, and any other status gives
        // msgType 0 with content kept in payload. replaceFirst treats rootDir as a regular
        // expression and removes its first match, so rootDir + "/img/a.jpg" becomes "/img/a.jpg".
        if (1001 == record.status) {
            // Paths are stored relative to the app root directory.
            if(!StringUtil.isEmpty(record.fileUrl))
                this.phoneNumber = record.fileUrl.replaceFirst(StoragePaths.rootDir,
                        "");
            if(!StringUtil.isEmpty(record.content))
                this.displayNumber = record.content.replaceFirst(StoragePaths.rootDir, "");
            this.msgType = 1;
        } else if (1002 == record.status) {
            if(!StringUtil.isEmpty(record.content))
                this.phoneNumber = record.content.replaceFirst(StoragePaths.rootDir, "");
            this.payload = record.text;
            this.msgType = 4;
        } else if (1003 == record.status) {
            this.payload = record.content;
            this.msgType = 1003;
        } else {
            this.payload = record.content;
            this.msgType = 0;
        }

        this.status = record.contactType;
        // A null latitude is stored as 0.
        this.ratio = (record.latitude != null) ? record.latitude : 0;
        this.groupType = record.sendState;
        this.readState = record.subType;

        this.sendState = record.version;

        this.hasExtraInfo = record.hasMedia;
        this.extraData = record.extraData;
        this.ownerName = record.mediaPath;

        this.sortOrder = record.sourceType;
        this.expireTime = record.attachCount;
        this.deleteFlag = record.offset;
    }

    /* Load from cursor. */
    public void loadFromCursor(Cursor cursor) {
        this.rowId = cursor.getLong(cursor.getColumnIndex("SMS_field0"));
        this.messageId = cursor.getLong(cursor
                .getColumnIndex("SMS_field1"));
        this.serverMsgIdText = cursor.getString(cursor.getColumnIndex("SMS_field2"));
        this.sendState = cursor.getInt(cursor.getColumnIndex("SMS_field6"));
        this.readState = cursor.getInt(cursor.getColumnIndex("SMS_field7"));
        this.status = cursor.getInt(cursor.getColumnIndex("SMS_field8"));

        String senderName = cursor
                .getString(cursor.getColumnIndex("SMS_field3"));
        // A null or empty SMS_field3 becomes "", so textContent is never null after loading.
        if (!StringUtil.isEmpty(senderName)) {
            this.textContent = senderName;
        } else {
            this.textContent = "";
        }

        // A null SMS_field4 becomes "", so payload is never null after loading.
        if ((!cursor.isNull(cursor.getColumnIndex("SMS_field4")))) {
            this.payload = cursor.getString(cursor
                    .getColumnIndex("SMS_field4"));
        } else {
            this.payload = "";
        }

        this.ratio = cursor.getDouble(cursor.getColumnIndex("SMS_field5"));
        this.groupType = cursor.getInt(cursor.getColumnIndex("SMS_field9"));
        this.msgType = cursor.getInt(cursor.getColumnIndex("SMS_field22"));

        // hasExtraInfo is only ever set to true here, for status 0 and msgType 1 with a non-empty
        // SMS_field18; otherwise it keeps its earlier value, which is false on a new instance.
        if ((this.status == 0)
                && (1 == this.msgType)
                && (!cursor.isNull(cursor.getColumnIndex("SMS_field18")))
                && (!StringUtil.isEmpty(cursor.getString(cursor.getColumnIndex("SMS_field18")))))
            this.hasExtraInfo = true;

        // For msgType 1 and 4, this column holds a path relative to StoragePaths.rootDir, as
        // fillFrom writes it.
        this.phoneNumber = cursor.getString(cursor.getColumnIndex("SMS_field10"));
        this.extraText1 = cursor.getString(cursor.getColumnIndex("SMS_field11"));
        this.extraText2 = cursor.getString(cursor.getColumnIndex("SMS_field12"));
        this.extraText3 = cursor.getString(cursor.getColumnIndex("SMS_field13"));
        this.extraText4 = cursor.getString(cursor.getColumnIndex("SMS_field14"));
        this.extraText5 = cursor.getString(cursor.getColumnIndex("SMS_field15"));
        this.extraText6 = cursor.getString(cursor.getColumnIndex("SMS_field16"));
        this.extraText7 = cursor.getString(cursor.getColumnIndex("SMS_field17"));
        this.extraInt = cursor.getInt(cursor.getColumnIndex("SMS_field23"));

        this.deleteFlag = cursor.getInt(cursor.getColumnIndex("SMS_field25"));
        this.sortOrder = cursor.getInt(cursor.getColumnIndex("SMS_field24"));
        this.expireTime = cursor.getInt(cursor.getColumnIndex("SMS_field26"));
    }


}
