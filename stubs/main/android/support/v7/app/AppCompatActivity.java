// Stand-in for the support library's AppCompatActivity, which no registry here serves:
// a framework activity under the support library's name, nothing added.
package android.support.v7.app;

public class AppCompatActivity extends android.app.Activity {
}
