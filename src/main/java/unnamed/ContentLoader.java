package unnamed;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * A loader that knows the id its LoaderManager gave it.
 */
public abstract class ContentLoader<D> extends AsyncTaskLoader<D> {
    public int loaderId = -1;

    public ContentLoader(Context context) {
        super(context);
    }

    @Override
    public void registerListener(int id, OnLoadCompleteListener<D> listener) {
        super.registerListener(id, listener);
        loaderId = id;
    }
}
