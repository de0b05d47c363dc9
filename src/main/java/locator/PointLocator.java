package locator;

import android.graphics.Point;

/**
 * Gives the window point of the test label, for the first-use tip.
 */
public interface PointLocator {
    Point getTestLabelCenter();
}
