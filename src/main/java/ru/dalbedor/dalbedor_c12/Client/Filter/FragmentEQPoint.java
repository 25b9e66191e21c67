/*
 * Edits one peak point's frequency, Q and boost through three text fields that write straight into
 * the shared FilterPoint. Each accepted keystroke is parsed into the point and then reported
 * through resetValuesInOtherFragments, so that subclasses can refresh the other views of the same
 * point. Going the other way, resetValues copies the point into the fields with
 * sendToOtherFragments off, so the text changes it makes are not parsed back or passed on. If
 * resetValues is called before onCreateView, the fields are still null; the exception it throws is
 * swallowed and nothing happens.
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
import android.widget.EditText;

import ru.dalbedor.dalbedor_c12.R;

/**
 * Пиковая точка. Изменение частоты, добротности и уровня.
 *
 */
public abstract class FragmentEQPoint extends Fragment {
    private EditText editFreq;
    private EditText editQ;
    private EditText editBoost;
    /**
     * True while the user types; false only while resetValues fills the fields, so the watchers
     * skip their own setText calls.
     */
    private boolean sendToOtherFragments = true;
    private FilterPoint point;

    public FragmentEQPoint() {

    }

    /**
     * Only this constructor sets point, so the no-argument constructor leaves it null.
     */
    @SuppressLint("ValidFragment")
    public FragmentEQPoint(FilterPoint point) {
        this();
        this.point = point;
    }

    /**
     * Text that does not parse, such as an empty field or partial input, is ignored and the point
     * keeps its old value.
     */
    private abstract class PointWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The try also covers the notification: typing just "-" into boost makes parseFloat
            // throw, so boost keeps its old value and the other fragments are not told.
            try {
                if (sendToOtherFragments) {
                    setValue(s.toString());
                    resetValuesInOtherFragments();
                }
            } catch (Exception ignored) {
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        abstract void setValue(String text);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_eqpoint, container, false);

        editFreq = (EditText) view.findViewById(R.id.editFreqPoint);
        editFreq.addTextChangedListener(new PointWatcher() {
            @Override
            void setValue(String text) {
                // Only whole numbers are accepted; "1000.5" throws and the frequency stays as it
                // was.
                point.setPointFreq(Integer.parseInt(text));
            }
        });

        editQ = (EditText) view.findViewById(R.id.editQPoint);
        editQ.addTextChangedListener(new PointWatcher() {
            @Override
            void setValue(String text) {
                point.setPointQ(Float.parseFloat(text));
            }
        });

        editBoost = (EditText) view.findViewById(R.id.editBoostPoint);
        editBoost.addTextChangedListener(new PointWatcher() {
            @Override
            void setValue(String text) {
                point.setPointBoost(Float.parseFloat(text));
            }
        });

        // The fields are filled after the watchers are attached; the flag keeps this first fill
        // from writing back into the point.
        resetValues();

        return view;
    }

    /**
     * Loads the point into the views with notifications off, then turns them back on even if an
     * exception was thrown.
     */
    public void resetValues() {
        try {
            sendToOtherFragments = false;
            editFreq.setText(point.getPointFreq() + "");
            editQ.setText(point.getPointQ() + "");
            editBoost.setText(point.getPointBoost() + "");
        } catch (Exception ignored) {
        }

        // The flag is set outside the try, so a failed fill cannot leave the watchers switched
        // off.
        sendToOtherFragments = true;
    }

    public abstract void resetValuesInOtherFragments();
}
