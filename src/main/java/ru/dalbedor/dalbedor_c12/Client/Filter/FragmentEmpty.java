package ru.dalbedor.dalbedor_c12.Client.Filter;

import android.app.Fragment;

/**
 * Пустой фрагмент: занимает место редакторов, пока точка не выбрана.
 */
public class FragmentEmpty extends Fragment {
    /**
     * The framework re-creates fragments through this public no-argument constructor.
     */
    public FragmentEmpty() {

    }
}
