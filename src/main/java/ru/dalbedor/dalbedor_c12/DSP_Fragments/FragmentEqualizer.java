/*
 * Loads and displays equalizer settings for a DSP device. The fragment builds a 15-point main
 * equalizer and a 12-point channel equalizer (ten peak points plus a high-pass and a low-pass
 * crossover point). It hosts a FragmentTable for the chosen set and plots their combined response
 * on a log-frequency chart. Choosing a spinner entry swaps the table, redraws the chart and starts
 * LoadTask, which sends requests through the Transmitter one at a time and waits for each reply.
 * Replies arrive in getMessage, which decodes the hex payload into the matching FilterPoint and
 * raises the shared resultRecive flag that the background loop polls; when loading ends, the chart
 * and table are refreshed from the updated points.
 */
package ru.dalbedor.dalbedor_c12.DSP_Fragments;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.dalbedor.dalbedor_c12.Client.ClientFragment;
import ru.dalbedor.dalbedor_c12.Client.Filter.FilterPoint;
import ru.dalbedor.dalbedor_c12.Client.Filter.FilterTypes;
import ru.dalbedor.dalbedor_c12.Client.Filter.FragmentTable;
import ru.dalbedor.dalbedor_c12.Client.Transmitter;
import ru.dalbedor.dalbedor_c12.Function.BiQuadraticFilter;
import ru.dalbedor.dalbedor_c12.Function.GetStringFromFloat;
import ru.dalbedor.dalbedor_c12.R;
import ru.dalbedor.dalbedor_c12.charting.charts.LineChart;
import ru.dalbedor.dalbedor_c12.charting.components.LimitLine;
import ru.dalbedor.dalbedor_c12.charting.components.XAxis;
import ru.dalbedor.dalbedor_c12.charting.data.Entry;
import ru.dalbedor.dalbedor_c12.charting.data.LineData;
import ru.dalbedor.dalbedor_c12.charting.data.LineDataSet;

public class FragmentEqualizer extends ClientFragment {
    BiQuadraticFilter selectedFilter;   //выбранный фильтр
    LineChart chart;
    /**
     * Block numbers this fragment accepts messages for: 202 carries the main equalizer, and 207
     * onward carry the per-channel points; isListenThisBlock searches this array.
     */
    private static final Integer[] listenBlocks = {202, 207, 208, 209, 210, 211, 212, 213, 214, 215, 216, 217, 218, 219};
    /**
     * Handshake between the reply callbacks and LoadTask: getMessage and getReadyMessage set it to
     * true, and isReturnResult consumes it by resetting it to false, so each true value lets
     * exactly one waiting request proceed.
     */
    private final AtomicBoolean resultRecive = new AtomicBoolean(true);
    private int filterCounter = 0;
    private int selectedRowTag = -1;
    private List<BiQuadraticFilter> arrayFilters;
    /**
     * Both frequency bounds are base-100 exponents, because the plotted frequency is 100^x: 0.65
     * gives about 20 and 2.17 about 21,900.
     */
    private static final float xendFreq = 2.17f;    //конечная частота
    private static final float xstartFreq = 0.65f;  //начальная частота

    FragmentTable table;    // фрагмент таблицы
    private boolean flgSetIntoTextView = true;
    private boolean InitFragmenst = true;
    private ArrayAdapter<CharSequence> adapterChannel;  //адаптер для  спинера каналов
    private Spinner channelSpnr;
    /**
     * Selected spinner position: 0 means the main equalizer and 1 to 12 a channel; it decides both
     * which curves are summed and which block LoadTask requests.
     */
    private int channelNum;
    SharedPreferences sPref; // Ссылка на ресурс настроек
    public static final String ACTION_SERVIS = "kg.serial.manager.send";
    public static final String EXTRA_DATA = "data";
    LoadTask mt;    // Обьект загрузки настроек с платформы
    public FilterPoint[] mainEQPoints, channelPoints; //точки еквлеайзера

    Intent intent;

    private static final String DatsDsp = "DataDsp";

    /**
     * Number of polling rounds in isReturnResult; each round spins for about one to two
     * milliseconds, so a reply is awaited for roughly 1.5 to 3 seconds.
     */
    private static final int timeOut = 1500;
    private Transmitter tr;
    /**
     * No-argument constructor used when the system recreates the fragment; tr then stays null
     * until onCreateView creates a Transmitter.
     */
    public FragmentEqualizer() {

    }

    public FragmentEqualizer(Transmitter tr) {
        this.tr = tr;
    }

    /**
     * Maps x linearly from x0..x1 onto y0..y1; for example, ntrp(400, 0, 800, 0.65, 2.17) =
     * 400*1.52/800 + 0.65 = 1.41, the middle of the exponent range. x1 must differ from x0.
     */
    private double ntrp(double x, double x0, double x1, double y0, double y1)  //линейная интерполяция
    {
        return (x - x0) * (y1 - y0) / (x1 - x0) + y0;
    }

    private static final String DEF_EQ_VAL = "0|PEAK|0|0|0";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (tr == null) tr = new Transmitter((AppCompatActivity) getActivity()); // фрагмент пересоздан системой
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_fragment_equalizer, container, false); //привязываем собираемы элемент разметки
        // Kept final so the spinner listener below can reuse it for its own table transactions.
        final FragmentManager managerFragment = getActivity().getFragmentManager();     // получаем FragmentManager
        intent = new Intent(ACTION_SERVIS);                         // Инициализация намеренния

        //настройка графика ////////////
        chart = (LineChart) view.findViewById(R.id.ChartEQCentr);

        channelSpnr = (Spinner) view.findViewById(R.id.channelSpnr);
        // Spinner positions come from the channels array resource; the listener below treats
        // position 0 as the main equalizer and every other position as a channel.
        adapterChannel = ArrayAdapter.createFromResource(view.getContext(), R.array.channels, android.R.layout.simple_spinner_item);
        adapterChannel.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        channelSpnr.setAdapter(adapterChannel);

        // Both gain axes are pinned to -20..20, so the curve keeps the same scale as points change
        // instead of being rescaled to its data.
        chart.getAxisLeft().setAxisMaximum(20);
        chart.getAxisLeft().setAxisMinimum(-20);
        chart.getAxisRight().setAxisMaximum(20);
        chart.getAxisRight().setAxisMinimum(-20);
        XAxis xAxis = chart.getXAxis();

        xAxis.setTextColor(Color.WHITE);

        //добавляем сетку на график по оси X
        LimitLine p100 = new LimitLine((float) (Math.log(100) / Math.log(100)), "100"); // linigthOfLine positionOfLine
        p100.setLineColor(Color.BLACK);
        p100.setLineWidth(1f);
        p100.setTextColor(Color.BLACK);
        p100.setTextSize(10f);
        p100.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
        //
        LimitLine p1000 = new LimitLine((float) (Math.log(1000) / Math.log(100)), "1000"); // linigthOfLine positionOfLine
        p1000.setLineColor(Color.BLACK);
        p1000.setLineWidth(1f);
        p1000.setTextColor(Color.BLACK);
        p1000.setTextSize(10f);
        p1000.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
        //
        LimitLine p10000 = new LimitLine((float) (Math.log(10000) / Math.log(100)), "10000"); // linigthOfLine positionOfLine
        p10000.setLineColor(Color.BLACK);
        p10000.setLineWidth(1f);
        p10000.setTextColor(Color.BLACK);
        p10000.setTextSize(10f);
        p10000.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);

        LimitLine p20000 = new LimitLine((float) (Math.log(20000) / Math.log(100)), "20000"); // linigthOfLine positionOfLine
        p20000.setLineColor(Color.BLACK);
        p20000.setLineWidth(1f);
        p20000.setTextColor(Color.BLACK);
        p20000.setTextSize(10f);
        p20000.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
        //
        LimitLine p22000 = new LimitLine((float) (Math.log(22000) / Math.log(100)), "22000"); // linigthOfLine positionOfLine
        p22000.setLineColor(Color.BLACK);
        p22000.setLineWidth(1f);
        p22000.setTextColor(Color.BLACK);
        p22000.setTextSize(10f);
        p22000.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);


        xAxis.addLimitLine(p100);
        xAxis.addLimitLine(p1000);
        xAxis.addLimitLine(p10000);

        xAxis.addLimitLine(p22000);

        arrayFilters = new ArrayList<BiQuadraticFilter>();
        mainEQPoints = new FilterPoint[15];
        //создаем настройки основного и канального еквалайзеров
        for (int i = 0; i < mainEQPoints.length; i++) {
            // Each point's repaintGraph callback is routed to repaintGraphics, so whenever a point
            // calls it the whole chart is rebuilt from every point, not just that one.
            mainEQPoints[i] = new FilterPoint(i, FilterTypes.Type.PEAK, 20, 0f, 0f, true, tr) {
                @Override
                public void repaintGraph() {
                    repaintGraphics();
                }
            };
        }
        //Настраиваем канальный еквалайзер
        channelPoints = new FilterPoint[12];
        for (int i = 0; i < channelPoints.length; i++) {
            // Since mainEQPoints has 15 entries, index 10 becomes the high-pass and index 11 the
            // low-pass crossover point, while indices 0 to 9 are peak filters; repaintGraphics and
            // getMessage depend on this layout.
            if (i == mainEQPoints.length - 5) {
                channelPoints[i] = new FilterPoint(i, FilterTypes.Type.HIGHPASS, 20, "NONE", "1", true, tr) {
                    @Override
                    public void repaintGraph() {
                        repaintGraphics();
                    }
                };
            } else if (i == mainEQPoints.length - 4) {
                channelPoints[i] = new FilterPoint(i, FilterTypes.Type.LOWPASS, 20, "NONE", "1", true, tr) {
                    @Override
                    public void repaintGraph() {
                        repaintGraphics();
                    }
                };
            } else {
                channelPoints[i] = new FilterPoint(i, FilterTypes.Type.PEAK, 20, 0f, 0f, true, tr) {
                    @Override
                    public void repaintGraph() {
                        repaintGraphics();
                    }
                };
            }
        }

        // The main equalizer table is shown first, matching spinner position 0.
        table = new FragmentTable(mainEQPoints, 0);     // создаем фрагмент таблицы
        FragmentTransaction fragmentTransaction = managerFragment.beginTransaction();   // начинаем транзакцию
        fragmentTransaction.replace(R.id.linFragTable, table);
        //фиксируем заменену фрагментов
        fragmentTransaction.commit();

        channelSpnr.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                // Any channel position reuses the single channelPoints array, so only one
                // channel's values are held at a time; LoadTask then overwrites them with the
                // selected channel's data.
                if (position == 0) {
                    table = new FragmentTable(mainEQPoints, position);
                } else {
                    table = new FragmentTable(channelPoints, position);
                }
                channelNum = position;
                FragmentTransaction fragmentTransaction = managerFragment.beginTransaction();   // начинаем транзакцию
                fragmentTransaction.replace(R.id.linFragTable, table);
                //фиксируем заменену фрагментов
                fragmentTransaction.commit();
                repaintGraphics();

                // A new task is created on each selection because an AsyncTask instance can only
                // be executed once.
                mt = new LoadTask();
                mt.execute(getContext());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        return view;
    }

    /**
     * Linear search returning the first filter whose id equals index, or null when nothing matches
     * or the list is empty.
     */
    private BiQuadraticFilter getSelectedFilterbyIndex(int index) {
        BiQuadraticFilter result = null;
        for (BiQuadraticFilter biQuadraticFilterElement : arrayFilters
                ) {
            if (biQuadraticFilterElement.id == index) {
                result = biQuadraticFilterElement;
                break;
            }
        }
        return result;
    }


    /**
     * Samples 800 positions across the exponent range and, at each, sums log_result of every
     * filter of every enabled point. Main points always add to the blue EQ curve; with a channel
     * selected, its first ten points add to that same curve, while the last two crossover points
     * form the separate red curve. With channel 0, the red curve stays flat at zero.
     */
    public void repaintGraphics() {
        //заполняем массив точек графика
        List<Entry> entries = new ArrayList<>();
        List<Entry> crossoverEntries = new ArrayList<>();
        int gsize = 800;
        for (int i = 0; i < gsize; i++) {
            // i runs from 0 to 799, so x goes from 0.65 up to 0.65 + 799*1.52/800 ≈ 2.168; the
            // 2.17 end itself is never sampled.
            float x = (float) ntrp(i, 0.0, gsize, xstartFreq, xendFreq);
            float y = 0;
            float crossoverY = 0;
            //
            for (int n = 0; n < mainEQPoints.length; n++) {
                if (mainEQPoints[n].getPointState()) {
                    for (BiQuadraticFilter biQuadraticFilterForAddEntries : mainEQPoints[n].getPointFilters()
                            ) {
                        // Filters are evaluated at the real frequency 100^x; for example, x = 1.5
                        // evaluates them at 1000.
                        y = y + (float) biQuadraticFilterForAddEntries.log_result(Math.pow(100, x));
                    }
                }
            }

            if (channelNum != 0) {
                for (int n = 0; n < channelPoints.length; n++) {
                    if (channelPoints[n].getPointState()) {

                        // Points 10 and 11 are the high-pass and low-pass crossover, so they are
                        // summed into crossoverY instead of y.
                        if (n < channelPoints.length - 2) {
                            for (BiQuadraticFilter biQuadraticFilterForAddEntries : channelPoints[n].getPointFilters()
                                    ) {
                                y = y + (float) biQuadraticFilterForAddEntries.log_result(Math.pow(100, x));
                            }
                        } else {
                            for (BiQuadraticFilter biQuadraticFilterForAddEntries : channelPoints[n].getPointFilters()
                                    ) {
                                crossoverY = crossoverY + (float) biQuadraticFilterForAddEntries.log_result(Math.pow(100, x));
                            }
                        }
                    }
                }
            }

            // Both lists get one entry per sample, so the two curves share identical x positions.
            entries.add(new Entry(x, y));
            crossoverEntries.add(new Entry(x, crossoverY));
        }

        LineDataSet dataSet = new LineDataSet(entries, "EQ"); // add entries to dataset
        dataSet.setDrawCircles(false);
        dataSet.setColor(Color.BLUE);
        dataSet.setLineWidth(3f);
        dataSet.setValueTextColor(Color.BLACK); //

        LineData lineData = new LineData(dataSet);

        LineDataSet crossoverDataSet = new LineDataSet(crossoverEntries, "Crossover"); // add entries to dataset
        crossoverDataSet.setDrawCircles(false);
        crossoverDataSet.setColor(Color.RED);
        crossoverDataSet.setLineWidth(3f);
        crossoverDataSet.setValueTextColor(Color.BLACK); // styling, ...

        lineData.addDataSet(crossoverDataSet);

        // fitScreen resets any zoom so the new data is shown over its full range before invalidate
        // redraws it.
        chart.setData(lineData);
        chart.fitScreen();
        chart.invalidate(); // refresh
    }

    ////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void getReadyMessage() {
        // Raises the reply flag so a waiting isReturnResult returns true; this lets the status
        // request at the start of doInBackground be acknowledged even when no block data arrives.
        resultRecive.set(true);
    }


    /**
     * Decodes a peak point from hex text: characters 0-7 give boost and 8-15 give Q as floats,
     * 16-19 frequency, 20-21 filter type, and 22-23 state, where only 1 enables the point. Fields
     * are applied in that order, so a string that throws partway keeps the fields already set and
     * leaves the rest unchanged; the exception is dropped.
     */
    private void parceAndSetInToEQPoint(String inputValue, FilterPoint point) {
        //0000400000000000000000000000%
        boolean setState = true;
        try {
            point.setPointBoost(GetStringFromFloat.GetHexToFloat(inputValue.substring(0, 8)));
            point.setPointQ(GetStringFromFloat.GetHexToFloat(inputValue.substring(8, 16)));
            point.setPointFreq(GetStringFromFloat.GetHexToInt(inputValue.substring(16, 20)));
            point.setPointType(GetStringFromFloat.GetHexToInt(inputValue.substring(20, 22)));
            int intChanState = GetStringFromFloat.GetHexToInt(inputValue.substring(22, 24));
            if (intChanState != 1) {
                setState = false;
            }
            point.setPointState(setState);
        } catch (Exception e) {

        }
    }

    /**
     * Decodes one crossover point from the shared crossover payload. Index 11 reads the first
     * field of each pair and any other index reads the second: frequency at 0-3 or 4-7, type at
     * 8-9 or 10-11, order at 12-13 or 14-15 (stored as text), and state at 16-17 or 18-19, where 1
     * means enabled. For example, point 10 takes its frequency from characters 4-7.
     */
    private void parceAndSetInToCRossPoint(String inputValue, FilterPoint point, int pointInClass) {
        boolean setState = true;
        try {
            if (pointInClass == 11) {
                point.setPointFreq(GetStringFromFloat.getIntValueFromHEXString(inputValue.substring(0, 4)));
                point.setCrossoverType(GetStringFromFloat.getIntValueFromHEXString(inputValue.substring(8, 10)));
                point.setCrossoverOrder("" + GetStringFromFloat.getIntValueFromHEXString(inputValue.substring(12, 14)));
                //
                int intCChanState = GetStringFromFloat.getIntValueFromHEXString(inputValue.substring(16, 18));
                if (intCChanState != 1) {
                    setState = false;
                }
                point.setPointState(setState);
            } else {
                point.setPointFreq(GetStringFromFloat.getIntValueFromHEXString(inputValue.substring(4, 8)));
                point.setCrossoverType(GetStringFromFloat.getIntValueFromHEXString(inputValue.substring(10, 12)));
                point.setCrossoverOrder("" + GetStringFromFloat.getIntValueFromHEXString(inputValue.substring(14, 16)));
                int intCChanState = GetStringFromFloat.getIntValueFromHEXString(inputValue.substring(18, 20));
                if (intCChanState != 1) {
                    setState = false;
                }
                point.setPointState(setState);
            }

            // A payload shorter than 24 characters throws here, after the point has already been
            // updated, and the exception is swallowed.
            int intHPState = GetStringFromFloat.getIntValueFromHEXString(inputValue.substring(20, 22)); //hpstate
            int intLPState = GetStringFromFloat.getIntValueFromHEXString(inputValue.substring(22, 24)); //lpstate
        } catch (Exception e) {

        }
    }
    /**
     * Keys have the form "<block> <index>"; keys of any other shape are ignored and leave the flag
     * down. Block 202 goes to the main points and any other block goes to channelPoints. A
     * non-numeric key or an index outside the arrays throws before the flag is set, so LoadTask
     * then times out.
     */
    @Override
    public void getMessage(String key, String value) {
        //получаем нрмер обновляемова блока
        String[] arr = key.split(" ");
        if (arr.length == 2) {
            int pointInClass = Integer.parseInt(arr[1]);
            if (Integer.parseInt(arr[0]) == 202) {
                parceAndSetInToEQPoint(value, mainEQPoints[pointInClass]);
            } else {
                if (pointInClass < 10) {
                    parceAndSetInToEQPoint(value, channelPoints[pointInClass]);
                } else {
                    // An index of 10 or more is treated as the crossover pair: the same value is
                    // decoded for that index and then for point 11, so index 10 fills both point
                    // 10 and point 11.
                    parceAndSetInToCRossPoint(value, channelPoints[pointInClass], pointInClass);
                    pointInClass = 11;
                    parceAndSetInToCRossPoint(value, channelPoints[pointInClass], pointInClass);
                }
            }
            // Set only after decoding, so the next request is not sent until this point's values
            // are stored.
            resultRecive.set(true);
        }

    }


    /**
     * Runs the request-and-wait sequence off the UI thread behind a non-cancelable progress
     * dialog; each request goes out only after the previous one was answered.
     */
    class LoadTask extends AsyncTask<Context, Integer, Void> {
        private ProgressDialog progressDialog;
        /**
         * Gate for the request loops: set after the status reply and after each answered request,
         * so at most one request is outstanding at a time.
         */
        private boolean startNextStep = false;

        /**
         * Polls resultRecive up to timeOut times; each miss busy-waits until the clock reads two
         * milliseconds past the captured time, which takes 1 to 2 ms. A hit resets the flag, so
         * the next request needs a fresh reply. Returns false if nothing arrives within roughly
         * 1.5 to 3 seconds.
         */
        private boolean isReturnResult() {
            boolean result = false;
            for (int i = 0; i < timeOut; i++) {
                if (resultRecive.get()) {
                    resultRecive.set(false);
                    result = true;
                    break;
                } else {
                    long currentTime = System.currentTimeMillis();
                    while (currentTime + 1 >= System.currentTimeMillis()) {

                    }
                }
            }
            return result;
        }


        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("Загружаю настройки фильтров");
            progressDialog.setMessage("Пожалуйста подождите ...");
            progressDialog.setCancelable(false);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(progressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
            // Cleared before the first request so the initial true value, or a late reply from an
            // earlier task, cannot satisfy the status wait.
            resultRecive.set(false);
        }


        @Override
        protected Void doInBackground(Context... params) {
            // The status request must be answered before any point is fetched; on timeout, the
            // value 200 tells onProgressUpdate to show the no-connection toast instead of a
            // progress value.
            tr.sendGetStatusMessage(202);
            if (isReturnResult() == true) {
                startNextStep = true;
            } else {
                publishProgress(200);
                return null;
            }

            //Запрасшиваем у сервера данные
            if (channelNum == 0) {
                // Main equalizer: 15 requests of block 202 with indices "00" to "14". nd advances
                // only on a reply and progress steps by 7, so the last reply reports 105, which
                // onProgressUpdate clamps to 100. A missed reply ends the task and leaves later
                // points unchanged.
                for (int nd = 0; nd < 15; ) {
                    //Создаем цикл для запросса 15 пакетов данных
                    if (startNextStep) {
                        startNextStep = false;
                        tr.sendGetMessage("ANDROID", "202", String.format("%02d", nd));
                        if (isReturnResult() == true) {
                            nd++;
                            publishProgress(nd * 7);
                            startNextStep = true;
                        } else {
                            return null;
                        }

                    }
                }
            }
            //создание дальнейшей логики действий
            if (channelNum == 1) {
                // Channels 1 to 12 request block 206 plus the channel number (207 to 218) with 11
                // indices, "00" to "10"; progress steps by 10 and the final 110 is clamped to 100.
                // The reply to index 10 fills both crossover points, and the blocks below repeat
                // this loop with only the block number changed.
                for (int nd = 0; nd < 11; ) {
                    //Создаем цикл для запросса 11 пакетов данных
                    if (startNextStep) {
                        startNextStep = false;
                        tr.sendGetMessage("ANDROID", "207", String.format("%02d", nd));
                        if (isReturnResult() == true) {
                            nd++;
                            publishProgress(nd * 10);
                            startNextStep = true;
                        } else {
                            return null;
                        }

                    }
                }

            }
            if (channelNum == 2) {
                for (int nd = 0; nd < 11; ) {
                    //Создаем цикл для запросса 11 пакетов данных
                    if (startNextStep) {
                        startNextStep = false;
                        tr.sendGetMessage("ANDROID", "208", String.format("%02d", nd));
                        if (isReturnResult() == true) {
                            nd++;
                            publishProgress(nd * 10);
                            startNextStep = true;
                        } else {
                            return null;
                        }

                    }
                }

            }
            if (channelNum == 3) {
                for (int nd = 0; nd < 11; ) {
                    //Создаем цикл для запросса 11 пакетов данных
                    if (startNextStep) {
                        startNextStep = false;
                        tr.sendGetMessage("ANDROID", "209", String.format("%02d", nd));
                        if (isReturnResult() == true) {
                            nd++;
                            publishProgress(nd * 10);
                            startNextStep = true;
                        } else {
                            return null;
                        }

                    }
                }

            }
            if (channelNum == 4) {
                for (int nd = 0; nd < 11; ) {
                    //Создаем цикл для запросса 11 пакетов данных
                    if (startNextStep) {
                        startNextStep = false;
                        tr.sendGetMessage("ANDROID", "210", String.format("%02d", nd));
                        if (isReturnResult() == true) {
                            nd++;
                            publishProgress(nd * 10);
                            startNextStep = true;
                        } else {
                            return null;
                        }

                    }
                }

            }
            if (channelNum == 5) {
                for (int nd = 0; nd < 11; ) {
                    //Создаем цикл для запросса 11 пакетов данных
                    if (startNextStep) {
                        startNextStep = false;
                        tr.sendGetMessage("ANDROID", "211", String.format("%02d", nd));
                        if (isReturnResult() == true) {
                            nd++;
                            publishProgress(nd * 10);
                            startNextStep = true;
                        } else {
                            return null;
                        }

                    }
                }

            }
            if (channelNum == 6) {
                for (int nd = 0; nd < 11; ) {
                    //Создаем цикл для запросса 11 пакетов данных
                    if (startNextStep) {
                        startNextStep = false;
                        tr.sendGetMessage("ANDROID", "212", String.format("%02d", nd));
                        if (isReturnResult() == true) {
                            nd++;
                            publishProgress(nd * 10);
                            startNextStep = true;
                        } else {
                            return null;
                        }

                    }
                }

            }
            if (channelNum == 7) {
                for (int nd = 0; nd < 11; ) {
                    //Создаем цикл для запросса 11 пакетов данных
                    if (startNextStep) {
                        startNextStep = false;
                        tr.sendGetMessage("ANDROID", "213", String.format("%02d", nd));
                        if (isReturnResult() == true) {
                            nd++;
                            publishProgress(nd * 10);
                            startNextStep = true;
                        } else {
                            return null;
                        }

                    }
                }

            }
            if (channelNum == 8) {
                for (int nd = 0; nd < 11; ) {
                    //Создаем цикл для запросса 11 пакетов данных
                    if (startNextStep) {
                        startNextStep = false;
                        tr.sendGetMessage("ANDROID", "214", String.format("%02d", nd));
                        if (isReturnResult() == true) {
                            nd++;
                            publishProgress(nd * 10);
                            startNextStep = true;
                        } else {
                            return null;
                        }

                    }
                }

            }
            if (channelNum == 9) {
                for (int nd = 0; nd < 11; ) {
                    //Создаем цикл для запросса 11 пакетов данных
                    if (startNextStep) {
                        startNextStep = false;
                        tr.sendGetMessage("ANDROID", "215", String.format("%02d", nd));
                        if (isReturnResult() == true) {
                            nd++;
                            publishProgress(nd * 10);
                            startNextStep = true;
                        } else {
                            return null;
                        }

                    }
                }

            }
            if (channelNum == 10) {
                for (int nd = 0; nd < 11; ) {
                    //Создаем цикл для запросса 11 пакетов данных
                    if (startNextStep) {
                        startNextStep = false;
                        tr.sendGetMessage("ANDROID", "216", String.format("%02d", nd));
                        if (isReturnResult() == true) {
                            nd++;
                            publishProgress(nd * 10);
                            startNextStep = true;
                        } else {
                            return null;
                        }

                    }
                }

            }
            if (channelNum == 11) {
                for (int nd = 0; nd < 11; ) {
                    //Создаем цикл для запросса 11 пакетов данных
                    if (startNextStep) {
                        startNextStep = false;
                        tr.sendGetMessage("ANDROID", "217", String.format("%02d", nd));
                        if (isReturnResult() == true) {
                            nd++;
                            publishProgress(nd * 10);
                            startNextStep = true;
                        } else {
                            return null;
                        }

                    }
                }

            }
            if (channelNum == 12) {
                for (int nd = 0; nd < 11; ) {
                    //Создаем цикл для запросса 11 пакетов данных
                    if (startNextStep) {
                        startNextStep = false;
                        tr.sendGetMessage("ANDROID", "218", String.format("%02d", nd));
                        if (isReturnResult() == true) {
                            nd++;
                            publishProgress(nd * 10);
                            startNextStep = true;
                        } else {
                            return null;
                        }

                    }
                }

            }

            // Also reached for a channel number with no matching block, in which case only the
            // status request was sent.
            return null;
        }

        /**
         * Values below 150 are progress percentages, clamped to 100; any larger value is the
         * no-connection signal from doInBackground.
         */
        protected void onProgressUpdate(Integer... values) {
            //обновление данных
            if (values[0] < 150) {
                if (values[0] > 100) {
                    values[0] = 100;
                }
                progressDialog.setProgress(values[0]);     // Устанавливаем в окне загрузки значение
            } else {
                Toast.makeText(getActivity(), "Нет связи с платформой!", Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Runs after a full load and after an early return on timeout alike, so the chart and
         * table show whatever the points hold at that moment and the dialog is dismissed either
         * way.
         */
        protected void onPostExecute(Void result) {
            // вызываем обновление рисунка графика настройки
            repaintGraphics();
            //вызываем сброс значений в контролах и дальнейшую настройку
            table.resetPoints(channelNum == 0 ? mainEQPoints : channelPoints, channelNum);
            table.fillPoints();
            progressDialog.dismiss();
        }
    }

    /**
     * The lifecycle overrides only call through to the superclass and log under the DataDsp tag.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.d(DatsDsp, "Start");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(DatsDsp, "Pause");
    }


    @Override
    public void onResume() {
        super.onResume();
        Log.d(DatsDsp, "Resum");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(DatsDsp, "Stop");
    }

    @Override
    public boolean isListenThisBlock(int blockNum) {
        boolean result = false;
        for (int i : listenBlocks
                ) {
            if (i == blockNum) {
                result = true;
                break;
            }
        }
        return result;
    }

}
