/*
 * Sends the user to this app's store page, building an Amazon, Samsung or Google Play link from
 * one sublink string resource; MarketHelper picks the market and opens each link given an
 * app-scheme form and a web form.
 */
package com.VelvoRo.CantosdeColeiroMateiro;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

/*
 * Opens the store link configured in Market132092_sublink in the matching market.
 */
public class Market132092 {
    public void runIntent(Context context){
        Resources res = context.getApplicationContext().getResources();
        String sublink = res.getString(R.string.Market132092_sublink);

        if (MarketHelper.isAmazonMarket()) {
            String amazonAppId = MarketHelper.getAmazonAppId(sublink);
            // An empty Amazon id shows a toast instead of opening anything.
            if (amazonAppId.length() > 0) {
                MarketHelper.openLink(context,
                        "amzn://apps/" + amazonAppId,
                        "http://www.amazon.com/gp/mas/dl/" + amazonAppId);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link,
                        Toast.LENGTH_SHORT).show();
            }
        } else if (MarketHelper.isSamsungMarket()) {
            String samsungLink =
                    MarketHelper.getSamsungLink(context, sublink);
            // A null or empty Samsung link does nothing, with no toast.
            if (samsungLink != null && !samsungLink.equals("")) {
                MarketHelper.openLink(context, samsungLink, samsungLink);
            }
        } else {
            MarketHelper.openLink(context,
                    "market://" + sublink,
                    sublink.startsWith("details?") || sublink.startsWith("developer?")
                            ? "http://play.google.com/store/apps/" + sublink
                            : "http://play.google.com/store/" + sublink);
        }
    }
}
