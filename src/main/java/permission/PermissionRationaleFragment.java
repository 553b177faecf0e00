package permission;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.base.BaseFragment;
import app.dispatch.ViewClickListener;

import com.talmedex.android.backup.R;

/**
 * Explains why storage access is needed before it is asked for; its button goes on to the request
 * (ViewClickListener mode 5).
 */
public class PermissionRationaleFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_permission_rationale, container, false);
        view.findViewById(R.id.permission_button).setOnClickListener(new ViewClickListener(this));
        return view;
    }
}
