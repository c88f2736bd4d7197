package unnamed;

/**
 * Attribute sets of the app's own views.
 */
public final class ViewAttributes {
    private ViewAttributes() {
    }

    public static final class Styleable {
        private Styleable() {
        }

        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}
