package app.base;

import androidx.fragment.app.Fragment;

/**
 * The app's screens shown in the main activity's fragment containers.
 */
public class BaseFragment extends Fragment {
}
