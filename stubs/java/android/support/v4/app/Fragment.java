/*
 * Stand-in for the Android support library's Fragment (com.android.support:support-v4), which no
 * registry reached here serves. It hands all the work on to the platform's android.app.Fragment.
 */
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}
