package authui;

import android.widget.EditText;

/** A sign-in screen with an input field, cleared when the lookup it started fails. */
public class DialogTarget {
    public EditText inputField;
}
