package com.kwai.opensdk.allin.client;

import android.content.Intent;
import android.net.Uri;

import com.kwai.opensdk.allin.client.listener.AllInSchemeListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AllInSchemeClientTest {

    @Test
    public void aListedLinkGivesItsQueryPathAndBaseUrlOthersNothing() {
        final List<String> results = new ArrayList<>();
        AllInSchemeListener listener = new AllInSchemeListener() {
            @Override
            public void onResult(Map<String, String> params, String path, String baseUrl) {
                // The TreeMap sorts the keys, so the text compare does not depend on the map's
                // order.
                results.add(new TreeMap<>(params) + " " + path + " " + baseUrl);
            }
        };
        AllInSchemeClient.init(Collections.singletonList("game://open"));
        AllInSchemeClient.parseScheme(new Intent(Intent.ACTION_VIEW, Uri.parse("game://open/a/b?x=1&y=2")), listener);
        // This scheme is not registered, so the listener must not be called and results keeps a
        // single entry.
        AllInSchemeClient.parseScheme(new Intent(Intent.ACTION_VIEW, Uri.parse("other://open/a?x=1")), listener);
        assertEquals(Collections.singletonList("{x=1, y=2} /a/b game://open"), results);
    }
}
