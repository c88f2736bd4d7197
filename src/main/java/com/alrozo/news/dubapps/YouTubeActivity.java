package com.alrozo.news.dubapps;

/**
 * The videos of the app's YouTube channel.
 */
public class YouTubeActivity extends YouTubeActivityBase {
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_youtube);
    }

    @Override
    protected String getFeedUrl() {
        return getString(R.string.youtube_feed_url);
    }

    /** The list is filled as the service writes the videos: nothing to prepare. */
    @Override
    protected void prepareFeedUpdate() {
    }

    /** The loader follows the provider's changes: nothing to do when a download stops. */
    @Override
    protected void onRefreshStopped() {
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.parent_class_names);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
}
