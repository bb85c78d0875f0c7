package com.cysatra.cockpit.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import com.cysatra.cockpit.models.Tournament;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A date picker that starts today and offers no day before the tournament's start. The picked
 * day reaches the listener as local midnight of that day.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private OnDateSelectedListener mListener;

    public static DatePickerFragment newInstance(Tournament tournament, OnDateSelectedListener listener) {
        DatePickerFragment fragment = new DatePickerFragment();
        Bundle args = new Bundle();
        args.putParcelable("tournament", tournament);
        fragment.setArguments(args);
        fragment.mListener = listener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar now = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this,
                now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        Tournament tournament = getArguments() == null ? null : (Tournament) getArguments().getParcelable("tournament");
        Date start = tournament == null ? null : tournament.getStartDate();
        if (start != null) {
            dialog.getDatePicker().setMinDate(start.getTime());
        }
        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // After a re-creation (e.g. rotation) the listener is gone; the host activity takes over.
        OnDateSelectedListener listener = mListener != null ? mListener
                : getActivity() instanceof OnDateSelectedListener ? (OnDateSelectedListener) getActivity() : null;
        if (listener != null) {
            listener.onDateSet(new GregorianCalendar(year, month, dayOfMonth).getTime());
        }
    }

    public interface OnDateSelectedListener {
        void onDateSet(Date date);
    }
}
