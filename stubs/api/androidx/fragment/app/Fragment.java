// Stand-in for AndroidX's Fragment (served only as an AAR, which Maven can't put on a class path):
// only the members twentyfacelib calls.
package androidx.fragment.app;

import android.os.Bundle;

public class Fragment {
    public Fragment() {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void setRetainInstance(boolean retain) {
    }
}
