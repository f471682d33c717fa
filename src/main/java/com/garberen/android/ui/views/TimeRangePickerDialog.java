/*
 * Lets the user choose a start and an end time, each built from an hour picker, a 00/30 minute
 * picker and an AM/PM picker. newInstance stores the hours in the fragment arguments, and onCreate
 * reads and range-checks them. onCreateView binds the pickers and calls setupPickers, where each
 * hour picker's value is the 24-hour hour itself but is labelled in 12-hour form. Paired listeners
 * keep each hour picker and its AM/PM picker consistent. setButtonText and
 * setPositiveClickListener must be called before the view is created, and the getters only work
 * once it exists.
 */
package com.garberen.android.ui.views;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;

import com.garberen.onelakeplace.R;

import java.util.Locale;

public class TimeRangePickerDialog extends DialogFragment {
    //initial values
    private int startHour;
    private int endHour;
    /**
     * Bounds of the hour pickers, in 24-hour terms; a maxHour of 24 stands for midnight at the end
     * of the day.
     */
    private int minHour;
    private int maxHour;

    private String buttonText = "Done";
    /**
     * The positive button has no dismiss of its own, so whatever closes the dialog or reads the
     * getters must happen in this listener.
     */
    private View.OnClickListener positiveClickListener = null;

    private NumberPicker startHourPicker;
    private NumberPicker endHourPicker;

    private NumberPicker startMinutePicker;
    private NumberPicker endMinutePicker;

    private NumberPicker startAmPmPicker;
    private NumberPicker endAmPmPicker;


    /**
     * Passing the values through arguments lets them survive fragment recreation, where onCreate
     * reads them again.
     */
    public static TimeRangePickerDialog newInstance(int initialStartHour, int initialEndHour, int minHour, int maxHour) {
        TimeRangePickerDialog dialog = new TimeRangePickerDialog();
        Bundle arguments = new Bundle();
        arguments.putInt("INITIAL_START_HOUR", initialStartHour);
        arguments.putInt("INITIAL_END_HOUR", initialEndHour);
        arguments.putInt("MIN_HOUR", minHour);
        arguments.putInt("MAX_HOUR", maxHour);
        dialog.setArguments(arguments);
        return dialog;
    }

    /**
     * When the hour changes, the AM/PM picker follows: 0-11 and 24 give AM, and 12-23 give PM.
     * Example: scrolling the hour from 11 to 12 flips it to PM.
     */
    private NumberPicker.OnValueChangeListener createAmPmListener(final NumberPicker amPmPicker) {
        return (picker, oldVal, newVal) -> {
            if (newVal < 12 || newVal == 24) {
                amPmPicker.setValue(0);
            } else {
                amPmPicker.setValue(1);
            }
        };
    }

    /**
     * Toggling AM/PM shifts the linked hour by 12 and then clamps it into [minHour, maxHour].
     * Example: 9 switched to PM becomes 21, or 20 when maxHour is 20; 3 switched to AM becomes 15
     * - 12 = 3. A setValue call made in code does not fire NumberPicker's change listener, so the
     * two listeners do not trigger each other in a loop.
     */
    private NumberPicker.OnValueChangeListener createHourListener(final NumberPicker hourPicker) {
        return (picker, oldVal, newVal) -> {
            int currentHour = hourPicker.getValue();
            int newHour;
            if (newVal == 0) {
                newHour = currentHour - 12;
                if (currentHour == 0) {
                    // midnight
                    newHour = 12;
                }
            } else {
                newHour = currentHour + 12;
                if (currentHour == 24) {
                    // end-of-day midnight
                    newHour = 12;
                }
            }
            if (newHour < minHour) {
                newHour = minHour;
            }
            if (newHour > maxHour) {
                newHour = maxHour;
            }

            hourPicker.setValue(newHour);
        };
    }

    /**
     * The picker value range is minHour..maxHour, so the value is the 24-hour hour, and index i of
     * the labels shows hour minHour + i. Example: 8..20 gives 13 labels, "08".."12" followed by
     * "01".."08", and both 0 and 24 show as "12".
     */
    private void setupPickers() {
        int rangeOfHours = maxHour - minHour + 1;

        String[] hourPickerValues = new String[rangeOfHours];
        for (int i = 0; i < rangeOfHours; i++) {
            int hour = minHour + i;
            if (hour > 12) {
                hour -= 12;
            }

            if (hour == 0) {
                hour = 12;
            }

            hourPickerValues[i] = String.format(Locale.US, "%02d", hour);
        }
        String[] minutePickerValues = new String[]{"00", "30"};
        String[] amPmPickerValues = new String[]{"AM", "PM"};

        startHourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        startMinutePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        startAmPmPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // The min and max values are set before setDisplayedValues, because NumberPicker needs the
        // label array to cover the value range when the labels are installed.
        startHourPicker.setMinValue(minHour);
        startHourPicker.setMaxValue(maxHour);

        startMinutePicker.setMinValue(0);
        startMinutePicker.setMaxValue(minutePickerValues.length - 1);

        startAmPmPicker.setMinValue(0);
        startAmPmPicker.setMaxValue(1);

        startHourPicker.setDisplayedValues(hourPickerValues);
        startMinutePicker.setDisplayedValues(minutePickerValues);
        startAmPmPicker.setDisplayedValues(amPmPickerValues);

        startHourPicker.setOnValueChangedListener(createAmPmListener(startAmPmPicker));
        startAmPmPicker.setOnValueChangedListener(createHourListener(startHourPicker));

        // The AM/PM picker is set directly, because setValue in code does not fire the hour
        // listener that would otherwise sync it.
        startHourPicker.setValue(startHour);
        if (startHour >= 12) {
            startAmPmPicker.setValue(1);
        }

        endHourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        endMinutePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        endAmPmPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        endHourPicker.setMinValue(minHour);
        endHourPicker.setMaxValue(maxHour);

        endMinutePicker.setMinValue(0);
        endMinutePicker.setMaxValue(minutePickerValues.length - 1);

        endAmPmPicker.setMinValue(0);
        endAmPmPicker.setMaxValue(1);

        endHourPicker.setDisplayedValues(hourPickerValues);
        endMinutePicker.setDisplayedValues(minutePickerValues);
        endAmPmPicker.setDisplayedValues(amPmPickerValues);

        endHourPicker.setOnValueChangedListener(createAmPmListener(endAmPmPicker));
        endAmPmPicker.setOnValueChangedListener(createHourListener(endHourPicker));

        endHourPicker.setValue(endHour);
        if (endHour >= 12) {
            endAmPmPicker.setValue(1);
        }
        // Hour 24 passes the >= 12 check above but means end-of-day midnight, so it is switched
        // back to AM.
        if (endHour == 24) {
            endAmPmPicker.setValue(0);
        }
    }

    /**
     * Expects the arguments set by newInstance; any missing key falls back to 13, 14, 0 or 24.
     * Start must lie in [minHour, 23] and end in [1, maxHour], but start is not required to come
     * before end.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startHour = getArguments().getInt("INITIAL_START_HOUR", 13);
        endHour = getArguments().getInt("INITIAL_END_HOUR", 14);

        minHour = getArguments().getInt("MIN_HOUR", 0);
        maxHour = getArguments().getInt("MAX_HOUR", 24);
        if (minHour < 0 || minHour > 23) {
            throw new IllegalStateException("minHour must be within 0-23, was " + minHour);
        }
        if (maxHour < 1 || maxHour > 24) {
            throw new IllegalStateException("maxHour must be within 1-24, was " + maxHour);
        }
        if (startHour < minHour || startHour > 23) {
            throw new IllegalStateException("minHour (" + minHour + ") <= initialStartHour (" + startHour + ") <= 23");
        }
        if (endHour < 1 || endHour > maxHour) {
            throw new IllegalStateException("1 < initialEndHour (" + endHour + ") <= maxHour (" + maxHour + ")");
        }
    }

    /**
     * buttonText and positiveClickListener are read only here, so setting them later has no effect
     * on a view that already exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_time_range_picker_dialog, container, false);

        Button negativeButton = root.findViewById(R.id.negative_button);
        Button positiveButton = root.findViewById(R.id.positive_button);

        negativeButton.setOnClickListener(v -> dismiss());
        positiveButton.setOnClickListener(positiveClickListener);
        // A null or empty text keeps the label from the layout.
        if (!TextUtils.isEmpty(buttonText)) {
            positiveButton.setText(buttonText);
        }

        startHourPicker = root.findViewById(R.id.start_time_hour_picker);
        startMinutePicker = root.findViewById(R.id.start_time_minute_picker);
        startAmPmPicker = root.findViewById(R.id.start_time_am_pm_picker);

        endHourPicker = root.findViewById(R.id.end_time_hour_picker);
        endMinutePicker = root.findViewById(R.id.end_time_minute_picker);
        endAmPmPicker = root.findViewById(R.id.end_time_am_pm_picker);

        // Turning off wrapping stops the hour wheels from rolling from maxHour back to minHour.
        startHourPicker.setWrapSelectorWheel(false);
        endHourPicker.setWrapSelectorWheel(false);

        setupPickers();

        return root;
    }

    /**
     * Resizes the dialog window to its content on every resume.
     */
    @Override
    public void onResume() {
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowAttrs = window.getAttributes();
        windowAttrs.width = WindowManager.LayoutParams.WRAP_CONTENT;
        windowAttrs.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(windowAttrs);
        super.onResume();
    }

    /**
     * Returns the 24-hour hour directly, in [minHour, maxHour], where 24 means end-of-day
     * midnight; this needs onCreateView to have run.
     */
    public int getEndHour() {
        return endHourPicker.getValue();
    }

    /**
     * Maps the minute picker index to minutes: 0 gives 0 and 1 gives 30.
     */
    public int getEndMinute() {
        return endMinutePicker.getValue() == 0 ? 0 : 30;
    }

    public int getStartHour() {
        return startHourPicker.getValue();
    }

    public int getStartMinute() {
        return startMinutePicker.getValue() == 0 ? 0 : 30;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public void setPositiveClickListener(View.OnClickListener positiveClickListener) {
        this.positiveClickListener = positiveClickListener;
    }
}
