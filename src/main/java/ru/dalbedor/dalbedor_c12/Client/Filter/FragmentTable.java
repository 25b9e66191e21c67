/*
 * Builds a horizontally scrolling row with one column for each FilterPoint of a channel. Each
 * column is a vertical LinearLayout tagged with its point and holds, in order, an enable checkbox
 * and three text cells; ClickListenerEx relies on that child order when it rewrites cells 1 to 3.
 * Tapping any text cell passes the column to a ClickListenerEx, which opens the editors in the
 * additional panels. Toggling the checkbox changes the point's state and sends it to the DSP at
 * once.
 */
package ru.dalbedor.dalbedor_c12.Client.Filter;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.dalbedor.dalbedor_c12.R;

/**
 * Таблица с точками фльтров и кроссоверов.
 */

public class FragmentTable extends Fragment {
    private View view;
    private LinearLayout scrollLinear;
    private LinearLayout layoutAditional;

    private FragmentManager managerFragment;

    private FilterPoint[] points = new FilterPoint[0]; // пуст, пока фрагмент, пересозданный системой, не заменён новым
    private int channelNum;

    /**
     * Creates the table for a channel; the no-argument constructor below is the one Android uses
     * when it recreates the fragment.
     */
    @SuppressLint("ValidFragment")
    public FragmentTable(FilterPoint[] points, int channelNum) {
        this();
        this.points = points;
        this.channelNum = channelNum;
    }

    /**
     * Only stores the new points and channel; the row changes only when fillPoints runs again.
     */
    public void resetPoints(FilterPoint[] points, int channelNum) {
        this.points = points;
        this.channelNum = channelNum;
    }

    public FragmentTable() {}

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity's fragment manager is handed to every ClickListenerEx, which uses it to
        // replace the fragments in the additional panels.
        managerFragment = getActivity().getFragmentManager();

        view = inflater.inflate(R.layout.table_with_crossover, container, false);

        LinearLayout layoutMain = (LinearLayout) view.findViewById(R.id.loutFilters);
        layoutAditional = (LinearLayout) view.findViewById(R.id.linLayAdditional);


        //Прокрутка для точек
        HorizontalScrollView sv = new HorizontalScrollView(view.getContext());
        // FILL_PARENT makes the scroll view as wide as its parent, while the inner row wraps its
        // content and can grow wider than that and scroll.
        LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        sv.setLayoutParams(lParam);

        //Родительский линейный слой для точек фильтров и кроссоверов
        scrollLinear = new LinearLayout(view.getContext());
        scrollLinear.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        scrollLinear.setOrientation(LinearLayout.HORIZONTAL);
        sv.addView(scrollLinear);
        // scrollLinear must exist before fillPoints runs, because fillPoints clears and refills
        // it.
        fillPoints();
        layoutMain.addView(sv);

        return view;
    }



    /**
     * Clears the row and adds one column per point in array order; an empty array leaves the row
     * empty. It uses view and scrollLinear, so onCreateView must have run first.
     */
    public void fillPoints() {

        try {
            scrollLinear.removeAllViewsInLayout();
        } catch (Exception ignored) {
        }


        for (final FilterPoint point : points) {
            //Точка фильтра то бишь включ\выключ, частота, добротность и уровень
            LinearLayout pointLayout = new LinearLayout(view.getContext());
            // ClickListenerEx finds this column's point through the tag.
            pointLayout.setTag(point);
            pointLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            pointLayout.setOrientation(LinearLayout.VERTICAL);
            ((LinearLayout.LayoutParams) pointLayout.getLayoutParams()).setMargins(10, 0, 0, 0);

            //Включ\выключ
            final CheckBox enablePoint = new CheckBox(view.getContext());
            enablePoint.setChecked(point.getPointState());
            // The label is the enum name, for example "HIGHPASS".
            enablePoint.setText(point.getPointType().toString());
            enablePoint.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

            enablePoint.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(
                        CompoundButton buttonView,
                        boolean isChecked) {
                    point.setPointState(isChecked);
                    // The state change goes to the DSP right away, without opening the editors.
                    point.sendMessageToDSP(channelNum);
                }
            });

            // The unselected color is the checkbox background color when that background is a
            // ColorDrawable, otherwise 0.
            int clr = 0;

            Drawable drw = enablePoint.getBackground();
            if (drw instanceof ColorDrawable)
                clr = ((ColorDrawable) drw).getColor();


            TextView textViewFreq = new TextView(view.getContext());
            textViewFreq.setGravity(Gravity.CENTER_HORIZONTAL);
            textViewFreq.setText(point.getPointFreq() + "");
            // Each of the three cells gets its own listener for the same column, so tapping any of
            // them selects the column.
            textViewFreq.setOnClickListener(new ClickListenerEx(channelNum, pointLayout, scrollLinear, layoutAditional, clr,
                    managerFragment));

            TextView textViewQ = new TextView(view.getContext());
            textViewQ.setGravity(Gravity.CENTER_HORIZONTAL);
            // Crossover points show their type here and their order in the boost cell; other types
            // show Q and boost as numbers.
            textViewQ.setText((!point.getPointType().equals(FilterTypes.Type.HIGHPASS) && !point.getPointType().equals(FilterTypes.Type.LOWPASS)) ?
                    point.getPointQ() + "" : point.getCrossoverType());
            textViewQ.setOnClickListener(new ClickListenerEx(channelNum, pointLayout, scrollLinear, layoutAditional, clr,
                    managerFragment));

            TextView textViewBoost = new TextView(view.getContext());
            textViewBoost.setGravity(Gravity.CENTER_HORIZONTAL);
            textViewBoost.setText((!point.getPointType().equals(FilterTypes.Type.HIGHPASS) && !point.getPointType().equals(FilterTypes.Type.LOWPASS)) ?
                    point.getPointBoost() + "" : point.getCrossoverOrder());
            textViewBoost.setOnClickListener(new ClickListenerEx(channelNum, pointLayout, scrollLinear, layoutAditional, clr,
                    managerFragment));

            pointLayout.addView(enablePoint);
            pointLayout.addView(textViewFreq);
            pointLayout.addView(textViewQ);
            pointLayout.addView(textViewBoost);

            scrollLinear.addView(pointLayout);
        }
    }
}
