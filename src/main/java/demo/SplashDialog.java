package demo;

import android.app.Dialog;
import android.content.Context;

/** Full-screen dialog with a plain splash colour, shown while the game loads. */
public class SplashDialog extends Dialog {
    public SplashDialog(Context context) {
        super(context, android.R.style.Theme_Material_NoActionBar_Fullscreen);
        setContentView(R.layout.splash);
    }

    public void dismissSplashFromManual() {
        dismiss();
    }
}
