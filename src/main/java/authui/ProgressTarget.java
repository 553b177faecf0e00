package authui;

import android.widget.EditText;

/** A sign-in form with an input field, submitted when its input is done. */
public abstract class ProgressTarget {
    public EditText inputField;

    public abstract void submit();
}
