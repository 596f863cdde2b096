/*
 * Stand-in for the K4LVideoTrimmer library's trim listener (no registry here serves the library);
 * see K4LVideoTrimmer.
 */
package life.knowledge4.videotrimmer.interfaces;

import android.net.Uri;

public interface OnTrimVideoListener {

    void onTrimStarted();

    void getResult(Uri uri);

    void cancelAction();

    void onError(String message);
}
