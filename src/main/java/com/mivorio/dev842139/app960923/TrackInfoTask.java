package com.mivorio.dev842139.app960923;

import android.os.AsyncTask;

/**
 * A lookup of a track's info on a background thread. The screen keeps the one running to cancel
 * it; a cancelled lookup reports nothing. The result is reported on the main thread.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

    /**
     * Looks up the info of the source; a failure throws with a readable message.
     */
    abstract Object lookUp(P source) throws Exception;

    abstract void found(Object info);

    abstract void failed(String message);

    @Override
    @SafeVarargs
    protected final Object doInBackground(P... sources) {
        try {
            return lookUp(sources[0]);
        } catch (Exception e) {
            return e;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof Exception) {
            Exception e = (Exception) result;
            failed(e.getMessage() != null ? e.getMessage() : e.toString());
        } else {
            found(result);
        }
    }
}
