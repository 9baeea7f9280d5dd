/*
 * Shows five NumberPicker wheels in a Dialog for year, month, day, hour and minute, bounded by
 * start and end, which the constructor parses once. show sets the wheels from a clamped time, and
 * a change of year or month refits the day wheel through updateDays. OK builds a Calendar from the
 * wheels, clamps it again and hands it, formatted with sdf, to the ResultHandler. Only the year
 * wheel takes its range from start and end; the other wheels span their full calendar range, so
 * clamp is what keeps results inside the bounds.
 */
package cn.wellevex.classes;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;

import cn.wellevex.fangwuclient.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A dialog of wheels for a date and time between start and end, both "yyyy-MM-dd HH:mm".
 * Confirming hands the chosen time, in the same form, to the ResultHandler.
 */
public class CustomDatePicker {
    public interface ResultHandler {
        void handle(String time);
    }

    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
    private final ResultHandler handler;
    private final Calendar startTime, endTime;
    private final Dialog dialog;
    private final NumberPicker np_year, np_month, np_day, np_hour, np_minute;

    public CustomDatePicker(Context context, ResultHandler resultHandler, String start, String end) {
        handler = resultHandler;
        startTime = parse(start);
        endTime = parse(end);
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_datepicker);
        np_year = (NumberPicker) dialog.findViewById(R.id.np_year);
        np_month = (NumberPicker) dialog.findViewById(R.id.np_month);
        np_day = (NumberPicker) dialog.findViewById(R.id.np_day);
        np_hour = (NumberPicker) dialog.findViewById(R.id.np_hour);
        np_minute = (NumberPicker) dialog.findViewById(R.id.np_minute);
        np_year.setMinValue(startTime.get(Calendar.YEAR));
        np_year.setMaxValue(endTime.get(Calendar.YEAR));
        np_month.setMinValue(1);
        np_month.setMaxValue(12);
        np_day.setMinValue(1);
        np_hour.setMinValue(0);
        np_hour.setMaxValue(23);
        np_minute.setMinValue(0);
        np_minute.setMaxValue(59);
        NumberPicker.OnValueChangeListener monthChange = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateDays();
            }
        };
        np_year.setOnValueChangedListener(monthChange);
        np_month.setOnValueChangedListener(monthChange);
        dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar chosen = Calendar.getInstance();
                // clear drops the seconds and milliseconds that getInstance carries, so choosing
                // exactly the end minute compares equal to endTime rather than after it.
                chosen.clear();
                // The month wheel runs 1 to 12 but Calendar months run 0 to 11, so wheel value 3
                // becomes Calendar.MARCH.
                chosen.set(np_year.getValue(), np_month.getValue() - 1, np_day.getValue(),
                        np_hour.getValue(), np_minute.getValue());
                dialog.dismiss();
                handler.handle(sdf.format(clamp(chosen).getTime()));
            }
        });
    }

    /** Opens the wheels at current, kept between start and end. */
    public void show(String current) {
        Calendar c = clamp(parse(current));
        np_year.setValue(c.get(Calendar.YEAR));
        np_month.setValue(c.get(Calendar.MONTH) + 1);
        // The day range must be refitted before setting the day, because NumberPicker clamps
        // setValue to its current range: 31 set under a 29-day maximum left by February would
        // become 29.
        updateDays();
        np_day.setValue(c.get(Calendar.DAY_OF_MONTH));
        np_hour.setValue(c.get(Calendar.HOUR_OF_DAY));
        np_minute.setValue(c.get(Calendar.MINUTE));
        dialog.show();
    }

    /** false hides the hour and minute wheels. */
    public void showSpecificTime(boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;
        np_hour.setVisibility(visibility);
        np_minute.setVisibility(visibility);
    }

    /** true lets the wheels wrap around. */
    public void setIsLoop(boolean isLoop) {
        for (NumberPicker np : new NumberPicker[]{np_year, np_month, np_day, np_hour, np_minute}) {
            np.setWrapSelectorWheel(isLoop);
        }
    }

    private void updateDays() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(np_year.getValue(), np_month.getValue() - 1, 1);
        // Year 2024 with month 2 gives a maximum of 29; if the day wheel stood above the new
        // maximum, NumberPicker moves it down to the maximum.
        np_day.setMaxValue(c.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    private Calendar clamp(Calendar c) {
        // Out-of-range times get a clone, so callers never hold startTime or endTime themselves; a
        // time inside the range is returned as it is.
        if (c.before(startTime)) return (Calendar) startTime.clone();
        if (c.after(endTime)) return (Calendar) endTime.clone();
        return c;
    }

    private Calendar parse(String time) {
        Calendar c = Calendar.getInstance();
        try {
            // On a parse failure c keeps the current time, so a bad bound or a bad current value
            // falls back to now.
            c.setTime(sdf.parse(time));
        } catch (ParseException e) {
            Logs.addLog("CustomDatePicker", e);
        }
        return c;
    }
}
