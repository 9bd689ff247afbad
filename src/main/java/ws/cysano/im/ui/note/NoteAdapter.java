/*
 * Backs the note list by binding each row's title from code and its time from name. It keeps the
 * shown list (notes) and the unfiltered list (allNotes); both start as the same list, and setNotes
 * resets both. NoteFilter always searches allNotes and replaces only notes, so clearing the query
 * restores every row.
 */
package ws.cysano.im.ui.note;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ws.cysano.im.model.chat.NumberInfo;
import ws.cysano.im.ui.chat.date.DateTimeUtil;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class NoteAdapter extends BaseAdapter implements Filterable {
  private Context context;
  private List<NumberInfo> notes;
  /**
   * The source list for filtering; notes may point to a filtered subset of it.
   */
  private List<NumberInfo> allNotes;
  private NoteFilter noteFilter;

  public NoteAdapter(Context context, List<NumberInfo> list) {
    this.context = context;
    // A null list becomes empty lists, so getCount and the filter loop never meet null.
    if (list != null) {
      this.notes = list;
      allNotes = list;
    } else {
      this.notes = new ArrayList<NumberInfo>();
      allNotes = new ArrayList<NumberInfo>();
    }
  }

  @Override
  public int getCount() {
    return notes == null ? 0 : notes.size();
  }

  public NumberInfo getNoteAt(int position) {
    return notes.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public Object getItem(int position) {
    return getNoteAt(position);
  }

  public void setNotes(List<NumberInfo> notes) {
    this.notes = notes;
    allNotes = notes;
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {
    ViewHolder holder = null;
    if (view == null) {
      holder = new ViewHolder();
      view = LayoutInflater.from(context).inflate(R.layout.note_item, null);
      holder.title = (TextView) view.findViewById(R.id.note_item_title);
      holder.time = (TextView) view.findViewById(R.id.note_item_time);
      view.setTag(holder);
    } else {
      holder = (ViewHolder) view.getTag();
    }
    NumberInfo note = notes.get(position);
    holder.title.setText(note.code);

    Log.d("NoteAdapter", "getView() | note.time:" + note.name);

    // The name field holds the note's timestamp text.
    holder.time.setText(formatNoteTime(note.name));
    return view;
  }

  private Date parseNoteTime(String timeString) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
        Locale.ENGLISH);
    // The parse starts at ParsePosition 0 and returns null on text that does not match the
    // pattern, instead of throwing.
    return sdf.parse(timeString, new ParsePosition(0));
  }

  /**
   * Today's notes show HH:mm (characters 11 to 16 of yyyy-MM-dd HH:mm:ss), and notes from the same
   * week show the weekday name. Older notes show the first 10 characters, the yyyy-MM-dd part. An
   * unparsable time gives a null Date; the exception that follows is caught, and the result is
   * empty.
   */
  private String formatNoteTime(String timeString) {
    if (StringUtil.isEmpty(timeString)) {
      return "";
    }
    String result = "";
    try {
      Date today = new Date();
      Date then = parseNoteTime(timeString);
      if (DateUtils.isToday(then.getTime())) {
        Log.d("NoteAdapter", "if(DateUtils.isToday(then.getTime()))");

        result = timeString.substring(11, 16).trim();
      } else if (DateTimeUtil.isSameWeek(today, then)) {
        Log.d("NoteAdapter", "if(DateUtil.isSameWeekDates(today, then))");

        result = DateTimeUtil.getWeekdayName(timeString, context);
      } else {
        Log.d("NoteAdapter", "else");

        result = timeString.substring(0, 10);
      }
    } catch (Throwable e) {
    }
    return result;
  }

  class NoteFilter extends Filter {

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
      List<NumberInfo> filterNoteList = new ArrayList<NumberInfo>();
      // An empty query returns the full list. Otherwise, a case-sensitive substring match runs on
      // each note's content (value), not on the title shown.
      if (TextUtils.isEmpty(constraint)) {
        filterNoteList = allNotes;
      } else {
        for (NumberInfo note : allNotes) {
          if (note.value != null && note.value.contains(constraint)) {
            filterNoteList.add(note);
          }
        }
      }
      FilterResults filterResults = new FilterResults();
      filterResults.values = filterNoteList;
      filterResults.count = filterNoteList.size();
      return filterResults;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
      notes = (ArrayList<NumberInfo>) results.values;
      // Zero matches call notifyDataSetInvalidated; any match calls notifyDataSetChanged.
      if (results.count > 0) {
        notifyDataSetChanged();
      } else {
        notifyDataSetInvalidated();
      }
    }
  }

  @Override
  public Filter getFilter() {
    // Created on the first call and reused afterwards.
    if (noteFilter == null) {
      noteFilter = new NoteFilter();
    }
    return noteFilter;
  }

  public class ViewHolder {
    TextView title;
    TextView time;
  }
}
