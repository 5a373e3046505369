// Stand-in for AndroidX AppCompat's AppCompatActivity (AndroidX is not served here): the plain
// platform Activity, which is all IslandPositionActivity uses of it.
package androidx.appcompat.app;

public class AppCompatActivity extends android.app.Activity {
}
