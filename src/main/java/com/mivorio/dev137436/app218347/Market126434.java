/*
 * Opens an app store page for a link fragment read from string resources. The store is chosen by
 * IntentLauncher checks: Amazon first, then an alternate store, and Google Play otherwise. Each
 * branch builds a primary URI and a fallback URI and passes both to IntentLauncher.openUri.
 */
package com.mivorio.dev137436.app218347;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

/**
 * Intent launcher.
 */
public class Market126434 {
    
    
    //region Public Methods
    
    /**
     * Launches the intent.
     * 
     * @param context A context associated with this intent.
     */
    public void runIntent(Context context){
        
        Resources res = context.getApplicationContext().getResources(); 
        String sublink = res.getString(R.string.Market126434_sublink); 
        
        if (IntentLauncher.isAmazon()){
            String storeId = IntentLauncher.resolveAmazonId(sublink);
            // When no Amazon id is resolved, a short toast is shown instead of opening anything.
            if (!storeId.isEmpty()){
                String primaryUri = "amzn://apps/" + storeId;
                String alternateUri = "http://www.amazon.com/gp/mas/dl/" + storeId;
                IntentLauncher.openUri(context, primaryUri, alternateUri);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else {
            if (IntentLauncher.isAlternateStore()){
                String storeUri = IntentLauncher.resolveAlternateId(context, sublink);
                // A null or empty result opens nothing and shows no message.
                if ((storeUri != null) && !storeUri.equals("")){
                    // Open the resolved URI, passing it as the "alternate" URI as well.
                    IntentLauncher.openUri(context, storeUri, storeUri);
                }
            } else {
                String primaryUri = "market://" + sublink;
                String alternateUri = "http://play.google.com/store/";
                if (sublink.startsWith("details?") || sublink.startsWith("developer?")){
                    alternateUri += "apps/";
                } else if (sublink.startsWith("dev?")) {
                    alternateUri = "https://play.google.com/store/apps/";
                }
                alternateUri += sublink;
                IntentLauncher.openUri(context, primaryUri, alternateUri);
            }
        }
    }
    
    //endregion
    

}
