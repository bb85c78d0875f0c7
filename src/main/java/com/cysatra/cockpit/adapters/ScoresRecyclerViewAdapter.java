package com.cysatra.cockpit.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cysatra.cockpit.helpers.MyConstants;
import com.cysatra.cockpit.models.Score;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per score; when the listener allows creating scores, a first row titled
 * createScoresTitle() starts a new one.
 */
public class ScoresRecyclerViewAdapter extends RecyclerView.Adapter<ScoresRecyclerViewAdapter.ViewHolder> {

    private final List<Score> mScores = new ArrayList<>();
    private final OnScoreInteractionListener mListener;

    public ScoresRecyclerViewAdapter(List<Score> scores, OnScoreInteractionListener listener, Context context) {
        if (scores != null) {
            mScores.addAll(scores);
        }
        mListener = listener;
    }

    /** Replaces the scores shown. */
    public void addScores(List<Score> scores) {
        mScores.clear();
        if (scores != null) {
            mScores.addAll(scores);
        }
        notifyDataSetChanged();
    }

    private int offset() {
        return mListener != null && mListener.allowCreatingScores() ? 1 : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        int pad = (int) (16 * parent.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final TextView view = holder.textView;
        if (position < offset()) {
            view.setText(mListener.createScoresTitle());
            view.setTypeface(null, Typeface.BOLD);
            view.setTextColor(MyConstants.accentColor);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onCreateScoreInteraction();
                }
            });
            return;
        }
        final Score score = mScores.get(position - offset());
        view.setText(describe(score));
        view.setTypeface(null, Typeface.NORMAL);
        view.setTextColor(MyConstants.textColor);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onScoreInteraction(score);
                }
            }
        });
    }

    /** e.g. "Largest Bass - Ann Lee\n2021-06-15 02:30 PM - 3 lb 4 oz, 22.5 in" */
    String describe(Score score) {
        String title = score.scoreType != null ? score.scoreType.title : "Score";
        if (score.angler != null) {
            title += " - " + score.angler.getName();
        }
        String line = (score.official_date != null ? score.official_date : "")
                + (score.official_time != null ? " " + score.official_time : "");
        String measures = "";
        if (score.pounds > 0 || score.ounces > 0) {
            measures = number(score.pounds) + " lb" + (score.ounces > 0 ? " " + number(score.ounces) + " oz" : "");
        }
        if (score.inches != null && score.inches.length() > 0) {
            measures += (measures.length() > 0 ? ", " : "") + score.inches + " in";
        }
        if (measures.length() > 0) {
            line += " - " + measures;
        }
        return title + "\n" + line.trim();
    }

    static String number(double value) {
        return value == (long) value ? String.valueOf((long) value) : String.valueOf(value);
    }

    @Override
    public int getItemCount() {
        return mScores.size() + offset();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView textView;

        public ViewHolder(TextView view) {
            super(view);
            textView = view;
        }
    }

    public interface OnScoreInteractionListener {
        void onScoreInteraction(Score score);

        void onCreateScoreInteraction();

        String createScoresTitle();

        boolean allowCreatingScores();
    }
}
