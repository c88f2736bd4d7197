package unnamed;

/**
 * Stand-in for the analytics service: it records and sends nothing.
 */
public final class Analytics {
    private Analytics() {
    }

    public static void trackEvent(String category, String action, String label) {
    }

    public static void trackContent(String type, String name, String id) {
    }

    public static void trackScreen(String name) {
    }
}
