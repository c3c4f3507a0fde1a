/*
 * Base for app fragments that give a name and may consume a back press; by default the press is
 * not consumed.
 */
package de.elvivan.XPower.helper;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {

    public abstract String getName();

    public boolean onBackPressed() {
        return false;
    }
}
