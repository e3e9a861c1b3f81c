package insets;

import android.view.Window;

/** API 35+: the same WindowInsetsController calls as API 30. */
public class Api35Controller extends Api30Controller {

    public Api35Controller(Window window) {
        super(window);
    }
}
