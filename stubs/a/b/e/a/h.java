// Stand-in for the support library's activity that MovieActivity builds on; no registry here
// serves it under this name. The platform Activity under FragmentActivity does its work.
package a.b.e.a;

public class h extends FragmentActivity {
}
