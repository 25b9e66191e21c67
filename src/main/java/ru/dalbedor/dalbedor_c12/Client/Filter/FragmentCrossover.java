/*
 * Edits a crossover point through a frequency field and two spinners, one for crossover type and
 * one for crossover order. Each user change is written into the shared FilterPoint, and then
 * resetValuesInOtherFragments runs; the creator supplies it to refresh the partner slider.
 * resetValues pushes the point's current values into the widgets with sendToOtherFragments
 * cleared, so those programmatic changes are not written back or echoed to the partner.
 */
package ru.dalbedor.dalbedor_c12.Client.Filter;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import ru.dalbedor.dalbedor_c12.R;

/**
 * Крайний знак или кроссовер. Изменение крайней точки.
 *
 */
public abstract class FragmentCrossover extends Fragment {
    private EditText editFreQ;
    private Spinner spType;
    /**
     * Cleared only while resetValues fills the widgets; the listeners ignore changes while it is
     * false.
     */
    private boolean sendToOtherFragments = true;
    private FilterPoint point;
    private Spinner spOrder;

    ArrayAdapter<CharSequence> adapterType;
    ArrayAdapter<CharSequence> adapterOrder;

    /**
     * No-argument constructor for Android's fragment recreation; a fragment built this way has a
     * null point, and the exceptions this causes in its handlers are ignored.
     */
    public FragmentCrossover() {

    }


    @SuppressLint("ValidFragment")
    public FragmentCrossover(FilterPoint point) {
        this();
        this.point = point;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.crossover_fragment, container, false);

        editFreQ = (EditText) view.findViewById(R.id.editFreQCross);
        editFreQ.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                try {
                    if (sendToOtherFragments) {
                        // Text that is not an integer, such as an empty field or "12a", makes
                        // parseInt throw; the exception is ignored and the point keeps its old
                        // frequency.
                        point.setPointFreq(Integer.parseInt(s.toString()));
                        resetValuesInOtherFragments();
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        spType = (Spinner) view.findViewById(R.id.spinnerTypeCross);

        spType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                try {
                    if (sendToOtherFragments) {
                        // The spinner's item text itself is stored as the crossover type, so
                        // resetValues can find it again with getPosition.
                        point.setCrossoverType(parentView.getItemAtPosition(position).toString());
                        resetValuesInOtherFragments();
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        spOrder = (Spinner) view.findViewById(R.id.spinnerOrder);

        spOrder.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                try {
                    if (sendToOtherFragments) {
                        point.setCrossoverOrder(parentView.getItemAtPosition(position).toString());
                        resetValuesInOtherFragments();
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        // Type and order choices come from string-array resources; a stored string must match one
        // of these items to be selected again.
        adapterType = ArrayAdapter.createFromResource(view.getContext(),
                R.array.crossoverTypes, android.R.layout.simple_spinner_item);

        adapterType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spType.setAdapter(adapterType);

        adapterOrder = ArrayAdapter.createFromResource(view.getContext(),
                R.array.crossoverOrders, android.R.layout.simple_spinner_item);

        adapterOrder.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spOrder.setAdapter(adapterOrder);

        // Runs after both adapters are set, because resetValues looks up spinner positions in
        // them.
        resetValues();

        return view;
    }

    /**
     * Shows the point's frequency, type and order; a null type or order leaves that spinner
     * unchanged. If it is called before onCreateView, the widgets are null and the exception is
     * swallowed.
     */
    public void resetValues() {
        try {
            sendToOtherFragments=false;
            editFreQ.setText(point.getPointFreq() + "");

            if (point.getCrossoverType() != null) {
                int spinnerPosition = adapterType.getPosition(point.getCrossoverType());
                spType.setSelection(spinnerPosition);
            }

            if (point.getCrossoverOrder() != null) {
                int spinnerPosition = adapterOrder.getPosition(point.getCrossoverOrder());
                spOrder.setSelection(spinnerPosition);
            }
        } catch (Exception ignored) {
        }

        // Outside the try, so the flag is restored even when filling the widgets throws.
        sendToOtherFragments=true;
    }

    /**
     * Supplied by the creator; called after each user change to refresh the partner editor.
     */
    public abstract void resetValuesInOtherFragments();


}
