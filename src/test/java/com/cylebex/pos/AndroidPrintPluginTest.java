/*
 * Tests the AndroidPrint plugin by posting bridge messages into the running app's WebView and
 * checking the print jobs that reach a shadowed PrintManager. Static lists shared with the two
 * shadows record each job's name and adapter, the WebView each adapter came from, and the order of
 * adapter calls. startApp clears them before each test because they outlive test instances. call
 * sends a message, answer drains every looper and returns the last JavaScript sent to the page,
 * and runJob plays the print system's start, layout, write, finish sequence on the first job.
 */
package com.cylebex.pos;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.*;
import android.util.Pair;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AndroidPrintPluginTest.ShadowPrintManager.class, AndroidPrintPluginTest.ShadowPrintWebView.class})
public class AndroidPrintPluginTest {

    // Static because the static shadow classes can only reach static state, not this test
    // instance.
    static final List<Pair<String, PrintDocumentAdapter>> jobs = new ArrayList<>();
    static final List<WebView> adapterViews = new ArrayList<>();
    static final List<String> adapterCalls = new ArrayList<>();
    // When true, the shadowed print throws, acting as a print screen that cannot open.
    static boolean printScreenFails;
    private WebView appView;

    @Before
    public void startApp() {
        jobs.clear();
        adapterViews.clear();
        adapterCalls.clear();
        printScreenFails = false;
        // The bridge's own WebView: adapter sources are compared against it, and the page's
        // answers are read from it.
        appView = MainActivityTest.start().getBridge().getWebView();
    }

    @Test
    public void printPagePrintsTheAppWebViewAndAnswersWhenTheJobIsHandedOff() {
        // A null answer means the call stays open after print returns, instead of being resolved
        // at once.
        assertNull(call("printPage", "{\"name\":\"Table 4\"}"));
        assertEquals("Table 4", jobs.get(0).first);
        assertSame(appView, adapterViews.get(0));
        assertTrue(runJob().contains("\"success\":true"));
        assertEquals(asList("start", "layout", "write", "finish"), adapterCalls);
        assertFalse(shadowOf(appView).wasDestroyCalled());

        // With no name, the job title falls back to "Resto360".
        call("printPage", "{}");
        assertEquals("Resto360", jobs.get(1).first);
    }

    @Test
    public void printHtmlPrintsTheHtmlFromAnOffScreenWebView() {
        assertNull(call("printHtml", "{\"html\":\"<p>Bill</p>\",\"name\":\"Bill 7\"}"));
        WebView view = adapterViews.get(0);
        assertNotSame(appView, view);
        ShadowWebView.LoadDataWithBaseURL load = shadowOf(view).getLastLoadDataWithBaseURL();
        assertNull(load.baseUrl);
        assertEquals("<p>Bill</p>", load.data);
        assertEquals("Bill 7", jobs.get(0).first);
        // An empty html string is accepted, unlike a missing one, and at once yields a second
        // off-screen view and job.
        call("printHtml", "{\"html\":\"\"}");

        WebViewClient client = shadowOf(view).getWebViewClient();
        // A repeated onPageFinished on the first view must not print again, so the job count stays
        // at two.
        client.onPageFinished(view, null);
        assertEquals(2, jobs.size());
        // The client claims every navigation, so the off-screen page cannot leave the loaded HTML.
        assertTrue(client.shouldOverrideUrlLoading(view, (WebResourceRequest) null));
        assertTrue(runJob().contains("\"success\":true"));
        // Only the view whose job reached onFinish is destroyed; the second job never ran, so its
        // view stays.
        assertTrue(shadowOf(view).wasDestroyCalled());
        assertFalse(shadowOf(adapterViews.get(1)).wasDestroyCalled());
    }

    @Test
    public void printHtmlWithoutHtmlIsRejected() {
        // Missing html is rejected before any view or job exists, so jobs stays empty.
        assertTrue(call("printHtml", "{}").contains("\"message\":\"html is required\""));
        assertTrue(jobs.isEmpty());
    }

    @Test
    public void aPrintScreenThatFailsToOpenRejects() {
        printScreenFails = true;
        assertTrue(call("printPage", "{}").contains("\"message\":\"Could not open the print screen\""));
    }

    private String call(String method, String options) {
        MessageHandler page = (MessageHandler) shadowOf(appView).getJavascriptInterface("androidBridge");
        // The options JSON is spliced in raw, so callers must pass a complete object literal.
        page.postMessage("{\"type\":\"message\",\"callbackId\":\"1\",\"pluginId\":\"AndroidPrint\","
                + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return answer();
    }

    /** Runs what the bridge and main threads have queued; returns the last answer to the page. */
    private String answer() {
        // Several rounds let work that one looper posts to another while idling run as well.
        for (int round = 0; round < 3; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
        // Null when nothing has been sent to the page yet.
        return shadowOf(appView).getLastEvaluatedJavascript();
    }

    /** Drives a job as the print system does; the call is answered at onFinish, not before. */
    private String runJob() {
        // Always the first job, so tests with several jobs drive only that one.
        PrintDocumentAdapter job = jobs.get(0).second;
        job.onStart();
        // Nulls suffice because the shadow adapter only records that it was called.
        job.onLayout(null, null, null, null, null);
        job.onWrite(null, null, null, null);
        // No answer after write shows the plugin waits for onFinish before resolving.
        assertNull(answer());
        job.onFinish();
        return answer();
    }

    /** Stands in for the device's print system: takes each job as its dialog would. */
    @Implements(PrintManager.class)
    public static class ShadowPrintManager {
        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            // Throws before recording, so a failed open leaves jobs empty.
            if (printScreenFails) throw new IllegalStateException();
            jobs.add(Pair.create(name, adapter));
            return null;
        }
    }

    /** Stands in for the device's WebView: a print adapter that records its calls, and page loads that finish. */
    @Implements(WebView.class)
    public static class ShadowPrintWebView extends ShadowWebView {
        /**
         * The real WebView behind this shadow, recorded so tests can tell the app view from
         * off-screen ones.
         */
        @RealObject WebView view;

        @Implementation
        protected PrintDocumentAdapter createPrintDocumentAdapter(String name) {
            adapterViews.add(view);
            return new PrintDocumentAdapter() {
                @Override
                public void onStart() {
                    adapterCalls.add("start");
                }

                @Override
                public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                        CancellationSignal signal, LayoutResultCallback callback, Bundle extras) {
                    adapterCalls.add("layout");
                }

                @Override
                public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                        CancellationSignal signal, WriteResultCallback callback) {
                    adapterCalls.add("write");
                }

                @Override
                public void onFinish() {
                    adapterCalls.add("finish");
                }
            };
        }

        @Override
        @Implementation
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            // Runs the client's successful page-load callbacks first, so printHtml's
            // onPageFinished handling happens inside the loadDataWithBaseURL call.
            performSuccessfulPageLoadClientCallbacks();
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }
    }
}
