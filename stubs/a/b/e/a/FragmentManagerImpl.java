// Stand-in for the support library's FragmentManagerImpl, which no registry here serves under this
// name. It hands each call on to the platform's android.app.FragmentManager.
package a.b.e.a;

import java.util.ArrayList;

public class FragmentManagerImpl extends FragmentManager {
    private final android.app.FragmentManager platform;
    /** The back stack, oldest entry first. */
    public ArrayList<BackStackEntry> backStack = new ArrayList<>();

    public FragmentManagerImpl(android.app.FragmentManager platform) {
        this.platform = platform;
        platform.addOnBackStackChangedListener(() -> {
            backStack.clear();
            for (int i = 0; i < platform.getBackStackEntryCount(); i++) {
                android.app.FragmentManager.BackStackEntry entry = platform.getBackStackEntryAt(i);
                backStack.add(new BackStackEntry() {
                    public int getId() { return entry.getId(); }
                    public String getName() { return entry.getName(); }
                });
            }
        });
    }

    @Override
    public Fragment findFragmentByTag(String tag) {
        return (Fragment) platform.findFragmentByTag(tag);
    }

    /** Runs the transactions that are still pending. */
    public boolean g() {
        return platform.executePendingTransactions();
    }

    /** Readies a pop; the platform's manager checks its own state when it pops. */
    public void P() {
    }

    /** Pops the back stack down to the entry with this id; flags 1 pops that entry too. */
    public boolean popBackStackImmediate(String name, int id, int flags) {
        if (name != null)
            return platform.popBackStackImmediate(name, flags);
        return platform.popBackStackImmediate(id, flags);
    }

    android.app.FragmentTransaction beginTransaction() {
        return platform.beginTransaction();
    }
}
