/*
 * Inflates the home layout and titles the toolbar; it reads MainActivity's static toolbar, so
 * MainActivity.onCreate must have set it first.
 */
package com.tellerex.fragment;

import android.os.Bundle;
import android.view.*;

import androidx.fragment.app.Fragment;

import com.tellerex.R;
import com.tellerex.activity.MainActivity;

public class HomeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainActivity.toolbar.setTitle(getString(R.string.home));
        return inflater.inflate(R.layout.home_fragment, container, false);
    }
}
