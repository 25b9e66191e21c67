/*
 * Shows three sliders for the frequency, Q and boost of a peak-type point, converting progress to
 * values through the point's seek methods. Moving one slider writes that value into the shared
 * FilterPoint and calls resetValuesInOtherFragments so the partner editor refreshes. resetValues
 * loads all three sliders with that feedback switched off.
 */
package ru.dalbedor.dalbedor_c12.Client.Filter;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import ru.dalbedor.dalbedor_c12.R;

/**
 * Ползунки изменения частоты, добротности и уровня
 *
 */
public abstract class FragmentPeekSeek extends Fragment implements SeekBar.OnSeekBarChangeListener {
    private final static String TAG = "seec";

    private SeekBar skFreq;
    private SeekBar skQ;
    private SeekBar skBoost;
    private boolean sendToOtherFragments = true;
    private FilterPoint point;

    public FragmentPeekSeek() {

    }

    @SuppressLint("ValidFragment")
    public FragmentPeekSeek(FilterPoint point) {
        this();
        this.point = point;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.peak_frag_seek, container, false);

        skFreq = (SeekBar) view.findViewById(R.id.seekFreq);
        skFreq.setOnSeekBarChangeListener(this);

        skQ = (SeekBar) view.findViewById(R.id.seekQ);
        skQ.setOnSeekBarChangeListener(this);

        skBoost = (SeekBar) view.findViewById(R.id.seekBoost);
        skBoost.setOnSeekBarChangeListener(this);
        resetValues();

        return view;
    }

    public void resetValues() {
        try {
            // Cleared first because each setProgress fires onProgressChanged; if one call throws,
            // the sliders after it keep their old progress.
            sendToOtherFragments=false;
            skFreq.setProgress(point.getPointFreqForSeek());
            skQ.setProgress(point.getPointQForSeek());
            skBoost.setProgress(point.getPointBoostForSeek());
        } catch (Exception ignored) {
        }
        sendToOtherFragments=true;
    }

    /**
     * Supplied by the creator to refresh the other editor after each change.
     */
    public abstract void resetValuesInOtherFragments();

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if(sendToOtherFragments) {
            // The moved slider is identified by comparing it with the stored references; the
            // partner refresh runs after any of the three moves.
            if (seekBar.equals(skFreq)) {
                point.setPointFreqFromSeek(progress);
            } else if (seekBar.equals(skQ)) {
                point.setPointQFromSeek(progress);
            } else if (seekBar.equals(skBoost)) {
                point.setPointBoostFromSeek(progress);
            }

            resetValuesInOtherFragments();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
