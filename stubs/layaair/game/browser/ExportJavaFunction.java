/*
 * Stand-in for the LayaAir engine's bridge back to the game script. The engine is not part of
 * this build; this class only logs each answer under the tag "CallBackToJS" as
 * "<method> <value>", which is what the game's script would receive.
 */
package layaair.game.browser;

import android.util.Log;

public class ExportJavaFunction {
    public static void CallBackToJS(Class<?> pClass, String pMethod, Object pValue) {
        Log.i("CallBackToJS", pMethod + " " + pValue);
    }
}
