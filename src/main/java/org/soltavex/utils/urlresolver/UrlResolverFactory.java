/*
 * Holds one lazily created, shared list of extractors. updateUrlExtractors refills it with a fresh
 * instance of each site extractor, and createUrlExtractor hands out the first one whose getMediaID
 * accepts a URL. The same instances are reused across calls, so a new request for a site replaces
 * the previous request's mKey on that extractor.
 */
package org.soltavex.utils.urlresolver;

import java.util.ArrayList;

public class UrlResolverFactory
{
    static final String TAG = "UrlResolverFactory";
    private ArrayList<UrlExtractor> mExtractors = new ArrayList<>();
    private static UrlResolverFactory singleton = null;

    public static synchronized UrlResolverFactory getInstance()
    {
        // Creation is synchronized, so concurrent first calls still share one instance.
        if (singleton == null) {
            singleton = new UrlResolverFactory();
        }
        return singleton;
    }

    public void updateUrlExtractors()
    {
        // Clearing first means repeated calls replace the old instances instead of adding
        // duplicates.
        singleton.mExtractors.clear();
        // List order is matching priority: when several patterns match a URL, the earliest
        // extractor wins.
        singleton.mExtractors.add(new OpenLoad());
        singleton.mExtractors.add(new VideoFarmDaumNet());
        singleton.mExtractors.add(new Streamango());
        singleton.mExtractors.add(new EstreamTo());
        singleton.mExtractors.add(new GogovidNet());
        singleton.mExtractors.add(new KvidNet());
        singleton.mExtractors.add(new Dailymotion());
        singleton.mExtractors.add(new OkRu());
        singleton.mExtractors.add(new HqqTv());
        singleton.mExtractors.add(new Mailru());
        singleton.mExtractors.add(new VideoIframe());
        singleton.mExtractors.add(new VkinosCom());
        singleton.mExtractors.add(new VkCom());
        singleton.mExtractors.add(new LiveOnlineTv247());
        singleton.mExtractors.add(new RapidVideoCom());
        singleton.mExtractors.add(new PandoraTv());
        singleton.mExtractors.add(new Mgoon());
        singleton.mExtractors.add(new SweetIPTV());
        singleton.mExtractors.add(new LiveIptv23());
        singleton.mExtractors.add(new AzVideoNet());
        singleton.mExtractors.add(new VidloxTV());
    }

    public UrlExtractor createUrlExtractor(String url)
    {
        UrlExtractor extractor = null;
        // Returns null when no pattern matches, or when updateUrlExtractors has not run and the
        // list is empty.
        for (int i = 0; i < mExtractors.size(); ++i)
        {
            UrlExtractor temp = mExtractors.get(i);
            if (temp.getMediaID(url) != null) {
                extractor = temp;
                break;
            }
        }
        return(extractor);
    }

}
