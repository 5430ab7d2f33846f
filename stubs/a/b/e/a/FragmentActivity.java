// Stand-in for the support library's FragmentActivity, which no registry here serves under this
// name. It hands fragment work on to the platform's own android.app fragments.
package a.b.e.a;

import android.app.Activity;

public class FragmentActivity extends Activity {
    private FragmentManagerImpl fragmentManager;

    /** The activity's fragment manager. */
    public FragmentManager getSupportFragmentManager() {
        if (fragmentManager == null)
            fragmentManager = new FragmentManagerImpl(getFragmentManager());
        return fragmentManager;
    }
}
