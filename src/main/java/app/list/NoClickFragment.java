/*
 * Fragment base that clears the click listener on its root view after creation; onViewCreated is
 * final, so subclasses keep this.
 */
package app.list;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

public class NoClickFragment extends Fragment {

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setOnClickListener(null);
    }
}
