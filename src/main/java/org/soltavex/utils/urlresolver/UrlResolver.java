package org.soltavex.utils.urlresolver;

import android.content.Context;
import android.content.Intent;

/**
 * How to use:
 *
 * I. Register a BroadcastReceiver at runtime (the result broadcast is sent
 *    to registered receivers only) for the action
 *    "org.soltavex.utils.urlresolver.OnResult".
 *
 * II. Init:
 * 		mUrlResolver = new UrlResolver();
 * 		mUrlResolver.start(context);
 *
 * III. Using:
 * 		mUrlResolver.getMediaUrl("<url need extract>");
 *
 * IV. Run on quitting application:
 *  	mUrlResolver.stop();
 */
public class UrlResolver implements UrlExtractor.OnResultListener
{
    private Context mContext;

    public void start(Context context)
    {
        mContext = context;
        WebPageUtils.getInstance().setContext(mContext);
        // Must run before getMediaUrl; with no extractors loaded every URL returns false.
        UrlResolverFactory.getInstance().updateUrlExtractors();
    }

    /**
     * Get media list from url.
     * The result is delivered as extra "result" in broadcast org.soltavex.utils.urlresolver.OnResult.
     * @param url Url need extract
     * return false if failed
     */
    public boolean getMediaUrl(String url)
    {
        boolean result = false;
        UrlExtractor extractor =  UrlResolverFactory.getInstance().createUrlExtractor(url);
        if (extractor == null) {
            result = false;
        } else {
            // Extractors are shared factory instances, so this replaces any earlier listener on
            // them.
            extractor.setOnResultListener(this);
            // true means a worker was started, not that media was found; the list arrives later by
            // broadcast.
            result = extractor.getMediaUrl(url);
        }
        return(result);
    }

    public void stop()
    {
        mContext = null;
    }

    /**
     *
     * @param result call from UrlExtractor. Don't call this directly
     */
    @Override
    public void onResultUrlExtractor(String result)
    {
        // Called on an extractor's worker thread; after stop() results are dropped.
        Context context = mContext;
        if (context == null) {
            return;
        }
        Intent intent = new Intent("org.soltavex.utils.urlresolver.OnResult");
        intent.putExtra("result", result);
        // Only receivers registered at runtime get the broadcast.
        intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        context.sendBroadcast(intent);
    }
}
