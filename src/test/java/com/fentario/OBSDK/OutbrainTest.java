package com.fentario.OBSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.CookieManager;

import app.main.Host;

import com.fentario.OBSDK.Entities.OBRecommendationsResponse;
import com.fentario.OBSDK.FetchRecommendations.OBRequest;
import com.fentario.OBSDK.FetchRecommendations.RecommendationsListener;
import com.fentario.OBSDK.HttpClient.OBHttpClient;
import com.fentario.OBSDK.HttpClient.PersistentCookieStore;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.OutbrainServer;

@RunWith(RobolectricTestRunner.class)
public class OutbrainTest {

    private Host host;
    private Application app;
    private volatile OBRecommendationsResponse recommendations;
    private volatile Exception failure;

    private final RecommendationsListener listener = new RecommendationsListener() {
        @Override
        public void onOutbrainRecommendationsSuccess(OBRecommendationsResponse response) {
            recommendations = response;
        }

        @Override
        public void onOutbrainRecommendationsFailure(Exception exception) {
            failure = exception;
        }
    };

    @Before
    public void startHost() throws Exception {
        host = new Host();
        app = host.app;
    }

    @After
    public void stopHost() {
        host.stop();
    }

    private void fetch(String url) throws InterruptedException {
        Outbrain.fetchRecommendations(new OBRequest(url, "AR_1"), listener);
        Host.runUntil(() -> recommendations != null || failure != null);
    }

    @Test
    public void registerReadsThePartnerKeyAndSharesTheKeptCookiesWithWebViews() throws Exception {
        BasicClientCookie earlier = new BasicClientCookie("obuid", "visitor-0");
        earlier.setDomain("127.0.0.1");
        earlier.setPath("/");
        new PersistentCookieStore(app).addCookie(earlier); // from an earlier run

        Outbrain.register(app);

        assertTrue(OBHttpClient.getInstance().getCookieStore() instanceof PersistentCookieStore);
        assertEquals("obuid=visitor-0", CookieManager.getInstance().getCookie("127.0.0.1"));
        fetch("http://news.example/1");
        assertEquals("APPMAIN1", host.outbrain.requests.get(0).get("key"));
        assertEquals("1.5", host.outbrain.requests.get(0).get("version"));
        assertEquals("AR_1", host.outbrain.requests.get(0).get("widgetJSId"));
    }

    @Test
    public void recommendationsForAPageComeInOrderAndTheirCookieIsKept() throws Exception {
        Outbrain.register(app);
        fetch("http://news.example/1");

        assertEquals(3, recommendations.getAll().size());
        assertEquals("Ten walks by the river", recommendations.get(0).getContent());
        assertEquals("City News", recommendations.get(1).getSourceName());
        assertFalse(recommendations.get(1).isPaid());
        assertTrue(recommendations.get(2).isPaid());
        assertEquals("http://travel.example/deal/thumb.png", recommendations.get(2).getThumbnail().getUrl());
        boolean kept = false;
        for (Cookie cookie : new PersistentCookieStore(app).getCookies()) {
            kept |= cookie.getName().equals("obuid") && cookie.getValue().equals("visitor-1");
        }
        assertTrue(kept);
    }

    @Test
    public void aRefusedPartnerKeyFailsWithAnOutbrainException() throws Exception {
        OutbrainServer otherPartners = new OutbrainServer("SOMEONE_ELSE");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("OBSDK_ServerUrl", otherPartners.url());
        Outbrain.register(app);
        fetch("http://news.example/1");
        otherPartners.stop();

        assertTrue(failure instanceof OutbrainException);
        assertEquals("Recommendations server returned 403", failure.getMessage());
    }
}
