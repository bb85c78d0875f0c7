package com.cysatra.cockpit.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * A time picker that starts at the current time. The picked time reaches mListener as today at
 * that hour and minute; only the time of day matters to callers.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    public OnTimeSelectedListener mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar now = Calendar.getInstance();
        return new TimePickerDialog(getActivity(), this, now.get(Calendar.HOUR_OF_DAY),
                now.get(Calendar.MINUTE), DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // After a re-creation (e.g. rotation) the listener is gone; the host activity takes over.
        OnTimeSelectedListener listener = mListener != null ? mListener
                : getActivity() instanceof OnTimeSelectedListener ? (OnTimeSelectedListener) getActivity() : null;
        if (listener == null) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        listener.onTimeSet(calendar.getTime());
    }

    public interface OnTimeSelectedListener {
        void onTimeSet(Date date);
    }
}
