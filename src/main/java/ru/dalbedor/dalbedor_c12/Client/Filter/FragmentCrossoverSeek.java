/*
 * Shows one slider for the frequency of a crossover point and converts between slider progress and
 * frequency through the point's seek methods. Moving the slider writes the frequency and then
 * calls resetValuesInOtherFragments so the partner editor refreshes. resetValues does the reverse
 * with that feedback switched off.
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
 * Ползунки изменения крайней частоты или кроссовера
 *
 */
public abstract class FragmentCrossoverSeek extends Fragment implements SeekBar.OnSeekBarChangeListener {
    private SeekBar skFreq;
    private boolean sendToOtherFragments = true;
    private FilterPoint point;

    public FragmentCrossoverSeek() {

    }

    @SuppressLint("ValidFragment")
    public FragmentCrossoverSeek(FilterPoint point) {
        this();
        this.point = point;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.crossover_frag_seek, container, false);


        skFreq = (SeekBar) view.findViewById(R.id.seekFreq);
        skFreq.setOnSeekBarChangeListener(this);

        resetValues();
        return view;
    }

    public void resetValues() {
        try {
            // setProgress also fires onProgressChanged, so the flag is cleared first to keep the
            // refresh from writing back.
            sendToOtherFragments=false;
            skFreq.setProgress(point.getPointFreqForSeek());

        } catch (Exception ignored) {
        }

        sendToOtherFragments=true;
    }

    public abstract void resetValuesInOtherFragments();

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Any callback while the flag is set updates the point, whether or not the user made the
        // change.
        if(sendToOtherFragments) {
            if (seekBar.equals(skFreq)) {
                point.setPointFreqFromSeek(progress);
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
