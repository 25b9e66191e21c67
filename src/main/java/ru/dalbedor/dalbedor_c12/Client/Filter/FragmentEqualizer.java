/*
 * Shows a response chart and a channel spinner with entries "Channel 1" to "Channel 12".
 * repaintGraph samples the range from 20 to 24000 at 800 evenly spaced points and plots, at each
 * point, the sum of every filter's result in arrayFilters. resetSeekValues maps the fields of
 * selectedFilter onto four sliders and their labels.
 */
package ru.dalbedor.dalbedor_c12.Client.Filter;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.dalbedor.dalbedor_c12.Function.BiQuadraticFilter;
import ru.dalbedor.dalbedor_c12.R;
import ru.dalbedor.dalbedor_c12.charting.charts.LineChart;
import ru.dalbedor.dalbedor_c12.charting.data.Entry;
import ru.dalbedor.dalbedor_c12.charting.data.LineData;
import ru.dalbedor.dalbedor_c12.charting.data.LineDataSet;

/**
 * Графический эквалайзер. Используется только для видуализации графика фильтра.
 *
 */
public class FragmentEqualizer extends Fragment implements SeekBar.OnSeekBarChangeListener {
    private static final double center_freq = 48000;

    private static final int xstartFreq = 20;
    private static final int xendFreq = 24000;

    private static final int MAX_POINTS = 16;

    private List<BiQuadraticFilter> arrayFilters = new ArrayList<BiQuadraticFilter>();

    LineChart chart;


    Spinner channelSpnr;

    /**
     * Linear interpolation of x from [xa, xb] onto [ya, yb]; for example, x 400 of 0..800 onto
     * 20..24000 gives 400*23980/800+20 = 12010.
     */
    private double ntrp(double x, double xa, double xb, double ya, double yb) { //Интерполяция
        return (x - xa) * (yb - ya) / (xb - xa) + ya;
    }

    private int filterCounter = 0;

    private int selectedRowTag = -1;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // View
        View view = inflater.inflate(R.layout.fragment_fragment_equalizer, container, false);

        chart = (LineChart) view.findViewById(R.id.chart);

        List<String> list = new ArrayList<String>();
        for (int i = 1; i < 13; i++) {
            list.add("Channel " + i);
        }
        channelSpnr = (Spinner) view.findViewById(R.id.channelSpnr);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(view.getContext(),
                android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        channelSpnr.setAdapter(dataAdapter);


        return view;
    }

    public static class TableData {
        public final int RowIndex;

        public TableData(final int SectionsIndex) {
            RowIndex = SectionsIndex;
        }
    }

    private void resetSeekValues() {

        // selectedFilter.center_freq is the filter's own field, not this class's constant;
        // progress is (freq-20)/240 truncated, so 1220 gives 5.
        seekFreq.setProgress((int) ((selectedFilter.center_freq - 20) / 240));
        // Labels are rounded to two decimals via Math.round(x*100)/100d, so 3.14159 shows as 3.14.
        tFreq.setText((Math.round(selectedFilter.center_freq * 100) / 100d) + "");

        // Boost is rounded to two decimals, shifted by 100 and divided by 1.3, so a boost of 30
        // gives progress 100.
        seekBoost.setProgress((int) (((Math.round(selectedFilter.boost * 100) / 100d) + 100) / 1.3d));
        tBoost.setText((Math.round(selectedFilter.boost * 100) / 100d) + "");

        // Q here and gain below use the same mapping, (value-0.05)/0.2 truncated, so 1.05 gives 5.
        seekQ.setProgress((int) (((Math.round(selectedFilter.Q * 100) / 100d) - 0.05) / 0.2));
        tQ.setText((Math.round(selectedFilter.Q * 100) / 100d) + "");

        seekGain.setProgress((int) (((Math.round(selectedFilter.gain * 100) / 100d) - 0.05) / 0.2));
        tGain.setText((Math.round(selectedFilter.gain * 100) / 100d) + "");
    }

    SeekBar seekFreq;
    SeekBar seekBoost;
    SeekBar seekQ;
    SeekBar seekGain;

    TextView tFreq;
    TextView tBoost;
    TextView tQ;
    TextView tGain;
    TableLayout table;

    BiQuadraticFilter selectedFilter;

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Linear search by id; returns the first filter with that id, or null when none matches.
     */
    private BiQuadraticFilter getSelectedFilterbyIndex(int index) {
        for (BiQuadraticFilter biQuadraticFilter : arrayFilters) {
            if (biQuadraticFilter.id == index) {
                return biQuadraticFilter;
            }
        }

        return null;
    }


    //Обновление обображения
    public void repaintGraph() {
        float tempFloat;
        List<Entry> entries = new ArrayList<Entry>();
        // Number of samples across the range; i runs from 0 to 799, so the last sample is about
        // 23970, just below xendFreq.
        int gsize = 800;

        for (int i = 0; i < gsize; i++) {
            tempFloat = ((float) ntrp(i, 0, gsize, xstartFreq, xendFreq));

            float y = 0;
            // With an empty list every y stays 0 and the curve is flat.
            for (BiQuadraticFilter f : arrayFilters) {
                y += (float) f.result(tempFloat);
            }

            entries.add(new Entry(tempFloat, y));
        }

        LineDataSet dataSet = new LineDataSet(entries, "Freq");
        dataSet.setDrawCircles(false);
        dataSet.setColor(Color.BLUE);
        dataSet.setLineWidth(3f);
        dataSet.setValueTextColor(Color.BLACK);
        // привяжем данные к графику
        LineData lineData = new LineData(dataSet);

        chart.setData(lineData);

        // invalidate makes the chart redraw with the new data.
        chart.invalidate(); // обновляем график
    }
}
