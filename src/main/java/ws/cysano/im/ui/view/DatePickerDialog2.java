/*
 * Builds a date picker as an AlertDialog with three cyclic wheels for year, month and day.
 * NumericWheelAdapter supplies each wheel's values, so a wheel index maps to a value by adding the
 * adapter's minimum. When the year or month changes, the day wheel's adapter is replaced with the
 * right length: 31 days, 30 days, or 28 or 29 for February depending on the leap-year rule. On OK,
 * the wheel indexes are turned back into a year, a one-based month and a day, and passed to the
 * DateSetListener.
 */
package ws.cysano.im.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import ws.cysano.privatecall.R;

public class DatePickerDialog2 extends AlertDialog implements DialogInterface.OnClickListener {

    /**
     * These bounds are static, so each construction overwrites them for every instance, and the
     * five-argument constructor uses whatever bounds the latest construction stored.
     */
    private static int minYear = 1900, maxYear = 2100;

    private final DateSetListener listener;

    private final Calendar calendar;
    private int year, month, day;

    final WheelView yearWheel;
    final WheelView monthWheel;
    final WheelView dayWheel;
    /**
     * Month numbers are one-based and stored as strings, so the checks below convert a month with
     * String.valueOf before the lookup; any month not in either list is treated as February.
     */
    String[] longMonths = new String[] { "1", "3", "5", "7", "8", "10", "12" };
    String[] shortMonths = new String[] { "4", "6", "9", "11" };
    final List<String> longMonthList;
    final List<String> shortMonthList;

    public static interface DateSetListener {
        void onDateSet(int year, int month, int day);
    }

    /**
     * The month argument is a zero-based index (0 is January), while day is one-based; onDateSet,
     * by contrast, reports a one-based month.
     */
    public DatePickerDialog2(Context context, int year, int month, int day, DateSetListener listener) {
        this(context, minYear, maxYear, year, month, day, listener);
    }

    public DatePickerDialog2(Context context, int minYear, int maxYear, int year, int month, int day,
            DateSetListener listener) {
        super(context);
        // The year wheel below is built from the constructor parameters, while the listeners and
        // onClick read the static fields that are set from the same values here.
        DatePickerDialog2.minYear = minYear;
        this.calendar = Calendar.getInstance();
        DatePickerDialog2.maxYear = maxYear;
        this.listener = listener;

        longMonthList = Arrays.asList(longMonths);
        shortMonthList = Arrays.asList(shortMonths);

        // The cancel button has no listener; AlertDialog closes the dialog on a button click
        // without one.
        setButton(context.getText(R.string.cancel), (OnClickListener) null);
        setButton2(context.getText(R.string.ok), this);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.date_picker_layout, null);
        int textSize = getWheelTextSize(this.getWindow().getWindowManager());
        yearWheel = (WheelView) view.findViewById(R.id.year);
        yearWheel.setAdapter(new NumericWheelAdapter(minYear, maxYear));
        yearWheel.setCyclic(true);
        // The wheel index is the offset from minYear; with minYear 1900, a year of 1905 becomes
        // index 5.
        yearWheel.setCurrentItem(year - minYear);

        monthWheel = (WheelView) view.findViewById(R.id.month);
        monthWheel.setAdapter(new NumericWheelAdapter(1, 12));
        monthWheel.setCyclic(true);
        // Used unchanged as the index, because month is already zero-based.
        monthWheel.setCurrentItem(month);

        dayWheel = (WheelView) view.findViewById(R.id.day);
        dayWheel.setCyclic(true);

        // month + 1 gives the calendar month; for example, a month argument of 3 gives "4", which
        // is found in shortMonths, so the day wheel gets 30 days.
        if (longMonthList.contains(String.valueOf(month + 1))) {
            dayWheel.setAdapter(new NumericWheelAdapter(1, 31));
        } else if (shortMonthList.contains(String.valueOf(month + 1))) {
            dayWheel.setAdapter(new NumericWheelAdapter(1, 30));
        } else {
            // && binds tighter than ||, so a year is a leap year if it is divisible by 4 but not
            // by 100, or if it is divisible by 400: 1900 gets 28 days and 2000 gets 29.
            if ((year % 4 == 0) && (year % 100 != 0) || (year % 400 == 0)) {
                dayWheel.setAdapter(new NumericWheelAdapter(1, 29));
            } else {
                dayWheel.setAdapter(new NumericWheelAdapter(1, 28));
            }
        }
        // Converts the one-based day to a zero-based wheel index.
        dayWheel.setCurrentItem(day - 1);

        OnWheelChangedListener yearListener = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Converts the wheel index back to a year before running the same leap test as
                // above; this listener only replaces the day adapter and leaves the current day
                // index as it is.
                int year_num = newValue + minYear;
                if (longMonthList.contains(String.valueOf(monthWheel.getCurrentItem() + 1))) {
                    dayWheel.setAdapter(new NumericWheelAdapter(1, 31));
                } else if (shortMonthList.contains(String.valueOf(monthWheel.getCurrentItem() + 1))) {
                    dayWheel.setAdapter(new NumericWheelAdapter(1, 30));
                } else {
                    if ((year_num % 4 == 0) && (year_num % 100 != 0) || (year_num % 400 == 0)) {
                        dayWheel.setAdapter(new NumericWheelAdapter(1, 29));
                    } else {
                        dayWheel.setAdapter(new NumericWheelAdapter(1, 28));
                    }
                }
            }
        };
        // Handles a month change by replacing the day adapter, and then pulling the selected day
        // back within the new month's length.
        OnWheelChangedListener monthListener = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                int month_num = newValue + 1;
                // 判断大小月及是否闰年,用来确定"日"的数据
                if (longMonthList.contains(String.valueOf(month_num))) {
                    dayWheel.setAdapter(new NumericWheelAdapter(1, 31));
                } else if (shortMonthList.contains(String.valueOf(month_num))) {
                    dayWheel.setAdapter(new NumericWheelAdapter(1, 30));
                    clampDay(30);
                } else {
                    if (((yearWheel.getCurrentItem() + minYear) % 4 == 0)
                            && ((yearWheel.getCurrentItem() + minYear) % 100 != 0)
                            || ((yearWheel.getCurrentItem() + minYear) % 400 == 0)) {
                        dayWheel.setAdapter(new NumericWheelAdapter(1, 29));
                        clampDay(29);
                    } else {
                        dayWheel.setAdapter(new NumericWheelAdapter(1, 28));
                        clampDay(28);
                    }
                }
            }
        };
        // The listeners are attached only after the initial setCurrentItem calls, so building the
        // initial state fires neither of them.
        yearWheel.addChangingListener(yearListener);
        monthWheel.addChangingListener(monthListener);
        // All three wheels share one text size, chosen from the display width.
        dayWheel.textSize = textSize;
        monthWheel.textSize = textSize;
        yearWheel.textSize = textSize;
        setView(view);
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * The size is chosen by display width in pixels: 240 or less gives 20, up to 320 gives 36, up
     * to 480 gives 40, up to 540 gives 45, and anything wider gives 60; for example, a width of
     * 480 gives 40.
     */
    public static int getWheelTextSize(WindowManager wm) {
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        int textSize = 60;
        if (width <= 240) {
            textSize = 20;
        } else if (width <= 320) {
            textSize = 36;
        } else if (width <= 480) {
            textSize = 40;
        } else if (width <= 540) {
            textSize = 45;
        } else {
            textSize = 60;
        }
        return textSize;
    }

    /**
     * Keeps the day index below the new month's length: if day 31 (index 30) is selected and the
     * month changes to a 30-day month, index 30 is greater than 29, so the selection moves to
     * index 29, which is day 30.
     */
    private void clampDay(int days) {
        if (dayWheel.getCurrentItem() > days - 1) {
            dayWheel.setCurrentItem(days - 1);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Reverses the index offsets used when the wheels were set up: year adds minYear, and
        // month and day each add 1.
        year = yearWheel.getCurrentItem() + minYear;
        month = monthWheel.getCurrentItem() + 1;
        day = dayWheel.getCurrentItem() + 1;
        if (listener != null) {
            listener.onDateSet(year, month, day);
        }
    }
}
