package host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * A stand-in for the device's TabHost in place of Robolectric's own shadow, which keeps tabs in a
 * list and never puts their indicators in the TabWidget: with no methods of its own, TabHost and
 * TabSpec run their real code, as on a device. Registered in src/test/resources/robolectric.properties.
 */
@Implements(TabHost.class)
public class ShadowTabs extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
