package systembars;

import android.view.View;
import android.view.Window;

/** Lays the window out edge to edge: content is drawn behind the status and navigation bars. */
public final class WindowSetup {

    private WindowSetup() {
    }

    public static void setupApi35(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    /** API 30–34: also keeps the stable layout, as MainActivity's flags do below API 30. */
    public static void setupApi30(Window window) {
        window.setDecorFitsSystemWindows(false);
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(
                decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }
}
