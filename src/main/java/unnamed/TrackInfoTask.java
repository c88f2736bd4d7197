package unnamed;

import android.os.AsyncTask;

/**
 * Reads information about a track off the main thread and hands it back on the main thread.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
