package base;

import androidx.fragment.app.DialogFragment;

/**
 * The app's plain (not bottom-sheet) dialog fragments.
 */
public class BaseDialogFragment extends DialogFragment {
}
