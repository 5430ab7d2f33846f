// Stand-in for the support library's Fragment, which no registry here serves under this name. It
// is the platform's own android.app.Fragment with the members that the app calls.
package a.b.e.a;

import android.content.Context;

public class Fragment extends android.app.Fragment {
    /** The fragment manager of the activity this fragment is attached to. */
    public FragmentManagerImpl fragmentManager;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        fragmentManager =
                (FragmentManagerImpl) ((FragmentActivity) context).getSupportFragmentManager();
    }
}
