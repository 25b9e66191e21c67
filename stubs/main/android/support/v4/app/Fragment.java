// Stand-in for the support library's Fragment, which no registry here serves:
// a framework fragment under the support library's name, nothing added.
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}
