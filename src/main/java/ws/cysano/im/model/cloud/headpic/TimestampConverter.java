package ws.cysano.im.model.cloud.headpic;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ws.cysano.im.database2.NoteTable;
import ws.cysano.im.database3.NoteTableOperation;
import ws.cysano.im.model.chat.NumberInfo;
import ws.cysano.im.util.Logger;

/**
 * Carries the notes between the app database and the backup database. The app keeps a note's time
 * as "yyyy-MM-dd HH:mm:ss" text; the backup table keeps it as epoch seconds.
 */
public class TimestampConverter {

    private static final String TAG = "TimestampConverter";

    private static SimpleDateFormat noteDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    }

    /**
     * "2015-03-01 10:00:00" gives the seconds since 1970 in the default time zone. Text that does
     * not parse gives 0.
     */
    public static double toEpochSeconds(String time) {
        if (time == null) {
            return 0;
        }
        try {
            Date date = noteDateFormat().parse(time);
            return date.getTime() / 1000.0;
        } catch (ParseException e) {
            Logger.log(TAG, "unparsable note time:" + time);
            return 0;
        }
    }

    /**
     * The reverse of toEpochSeconds. The value is the text NoteTable.loadNotes makes from the
     * stored double, e.g. "1.4251968E9".
     */
    public static String fromEpochSeconds(String seconds) {
        double value = 0;
        try {
            value = Double.parseDouble(seconds);
        } catch (Exception e) {
            Logger.log(TAG, "unparsable note seconds:" + seconds);
        }
        return noteDateFormat().format(new Date((long) (value * 1000)));
    }

    /**
     * Writes every note of the app database into the note table of the backup database at
     * backupFileName.
     */
    public static void removeAll(Context context, String backupFileName) {
        List<NumberInfo> notes = NoteTableOperation.getRawNoteList(context);
        if (notes == null) {
            return;
        }
        for (NumberInfo note : notes) {
            NoteTable.insertNote(context, note, backupFileName);
        }
    }

    /**
     * Copies the notes of the backup database at fromPath into the app database at toPath; a note
     * whose content is already there is skipped by insertExternalNote.
     */
    public static void restoreAll(Context context, String fromPath, String toPath) {
        ArrayList<NumberInfo> notes = NoteTable.loadNotes(context, fromPath);
        for (NumberInfo note : notes) {
            NoteTable.insertExternalNote(context, note, toPath);
        }
    }
}
