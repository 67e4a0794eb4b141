/*
 * Checks that the manifest routes both link forms, as browsable VIEW intents, to DeepLinkActivity.
 */
package com.mirovel.djrequest;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
    @Test public void linksOpenDeepLinkActivity(){
        for(String link:new String[]{"djrequest://mirovel","https://djrequest.example/open.php?dj=mirovel"}){
            Intent i=new Intent(Intent.ACTION_VIEW,Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
            // resolveActivity gives null when nothing matches, so a missing route throws here
            // instead of failing the assert. The link is used as the assert message to show which
            // form failed.
            assertEquals(link,DeepLinkActivity.class.getName(),RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(i,0).activityInfo.name);
        }
    }
}
