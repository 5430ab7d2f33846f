// Stand-in for the support library's FragmentManager, which no registry here serves under this
// name. FragmentManagerImpl hands its work on to the platform's fragment manager.
package a.b.e.a;

public abstract class FragmentManager {
    /** One entry of the back stack. */
    public interface BackStackEntry {
        /** The entry's id. */
        int getId();

        /** The entry's name. */
        String getName();
    }

    /** The fragment added under tag, or null. */
    public abstract Fragment findFragmentByTag(String tag);
}
