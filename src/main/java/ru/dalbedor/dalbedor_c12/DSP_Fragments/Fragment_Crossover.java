/*
 * Shows seven crossover settings, three gains and four frequencies, each as a seek bar paired with
 * a text label that echoes the bar's current integer position. onCreateView inflates the layout,
 * looks up every label and bar, and registers the fragment itself as the listener on all seven
 * bars. onProgressChanged then routes each change by view id to the matching label. The shown code
 * keeps no value outside the views and sends nothing onward.
 */
package ru.dalbedor.dalbedor_c12.DSP_Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import ru.dalbedor.dalbedor_c12.Client.ClientFragment;
import ru.dalbedor.dalbedor_c12.R;

/**
 * Each label is paired with a bar of the same prefix; onProgressChanged relies on that pairing to
 * pick the label from the bar's id.
 */
public class Fragment_Crossover extends ClientFragment implements SeekBar.OnSeekBarChangeListener {
    TextView GainLowValue;
    TextView GainMidValue;
    TextView GainHighValue;
    TextView FreqLowValue;
    TextView FreqLowMidValue;
    TextView FreqMidHighValue;
    TextView FreqHighValue;

    SeekBar GainLowSeekBar;
    SeekBar GainMidSeekBar;
    SeekBar GainHighSeekBar;
    SeekBar FreqLowSeekBar;
    SeekBar FreqLowMidSeekBar;
    SeekBar FreqMidHighSeekBar;
    SeekBar FreqHighSeekBar;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_dsp_crossover, container, false);

        // Labels are assigned before any bar gets a listener, so a bar that fires during setup
        // never finds a null label field.
        GainLowValue = (TextView) rootView.findViewById(R.id.GainLowValue);
        GainMidValue = (TextView) rootView.findViewById(R.id.GainMidValue);
        GainHighValue = (TextView) rootView.findViewById(R.id.GainHighValue);
        FreqLowValue = (TextView) rootView.findViewById(R.id.FreqLowValue);
        FreqLowMidValue = (TextView) rootView.findViewById(R.id.FreqLowMidValue);
        FreqMidHighValue = (TextView) rootView.findViewById(R.id.FreqMidHighValue);
        FreqHighValue = (TextView) rootView.findViewById(R.id.FreqHighValue);

        GainLowSeekBar = (SeekBar) rootView.findViewById(R.id.GainLowSeekBar);
        GainMidSeekBar = (SeekBar) rootView.findViewById(R.id.GainMidSeekBar);
        GainHighSeekBar = (SeekBar) rootView.findViewById(R.id.GainHighSeekBar);
        FreqLowSeekBar = (SeekBar) rootView.findViewById(R.id.FreqLowSeekBar);
        FreqLowMidSeekBar = (SeekBar) rootView.findViewById(R.id.FreqLowMidSeekBar);
        FreqMidHighSeekBar = (SeekBar) rootView.findViewById(R.id.FreqMidHighSeekBar);
        FreqHighSeekBar = (SeekBar) rootView.findViewById(R.id.FreqHighSeekBar);

        // One listener serves all seven bars, so the bar passed to the callback is the only way to
        // tell which setting moved.
        GainLowSeekBar.setOnSeekBarChangeListener(this);
        GainMidSeekBar.setOnSeekBarChangeListener(this);
        GainHighSeekBar.setOnSeekBarChangeListener(this);
        FreqLowSeekBar.setOnSeekBarChangeListener(this);
        FreqLowMidSeekBar.setOnSeekBarChangeListener(this);
        FreqMidHighSeekBar.setOnSeekBarChangeListener(this);
        FreqHighSeekBar.setOnSeekBarChangeListener(this);


        return rootView;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Example: moving GainMidSeekBar to 42 sets GainMidValue to "42". The raw position is
        // shown unconverted, whether the change came from the user or from code. An id not listed
        // changes nothing.
        switch (seekBar.getId()) {
            case R.id.GainLowSeekBar:
                GainLowValue.setText("" + progress);
                break;
            case R.id.GainMidSeekBar:
                GainMidValue.setText("" + progress);
                break;
            case R.id.GainHighSeekBar:
                GainHighValue.setText("" + progress);
                break;
            case R.id.FreqLowSeekBar:
                FreqLowValue.setText("" + progress);
                break;
            case R.id.FreqLowMidSeekBar:
                FreqLowMidValue.setText("" + progress);
                break;
            case R.id.FreqMidHighSeekBar:
                FreqMidHighValue.setText("" + progress);
                break;
            case R.id.FreqHighSeekBar:
                FreqHighValue.setText("" + progress);
                break;

        }
    }

    /**
     * Touch start and stop are ignored, because labels already update on every progress change.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
