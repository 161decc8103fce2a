package com.cylebex.pos;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.HashSet;
import java.util.Set;

/**
 * The Android system print dialog for the POS.
 *
 * printPage: prints whatever the app WebView is currently showing.
 *
 * printHtml: loads a raw HTML string into a separate (never shown)
 * WebView and prints that.
 */
@CapacitorPlugin(name = "AndroidPrint")
public class AndroidPrintPlugin extends Plugin {

    /**
     * Holds each off-screen WebView so it stays referenced while it loads and prints;
     * onFinish destroys it.
     */
    private final Set<WebView> htmlWebViews = new HashSet<>();

    @PluginMethod
    public void printPage(PluginCall call) {
        final String name = call.getString("name", "Resto360");
        // WebView and PrintManager calls must run on the UI thread, not the plugin call thread.
        getBridge().executeOnMainThread(() ->
                startJob(call, getBridge().getWebView(), name));
    }

    @PluginMethod
    public void printHtml(PluginCall call) {
        // Only a missing html is rejected; an empty string still loads and prints.
        final String html = call.getString("html");
        if (html == null) {
            call.reject("html is required");
            return;
        }
        // The name titles both the print job and the generated document.
        final String name = call.getString("name", "Resto360");
        getBridge().executeOnMainThread(() -> {
            // Rebuilt per job so each print gets a fresh page.
            WebView htmlWebView = new WebView(getActivity());
            htmlWebViews.add(htmlWebView);
            htmlWebView.setWebViewClient(new WebViewClient() {
                private boolean started = false;

                @Override
                public void onPageFinished(WebView view, String url) {
                    // The job must be created exactly once per page.
                    if (started) return;
                    started = true;
                    startJob(call, view, name);
                }

                // Returning true reports the tap as handled, so it does
                // nothing at all instead of navigating.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return true;
                }
            });
            // With a null base URL, relative links and assets in the HTML have no origin to
            // resolve against.
            htmlWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        });
    }

    /**
     * Must be called on the UI thread (loadDataWithBaseURL, print()).
     */
    private void startJob(PluginCall call, WebView view, String name) {
        try {
            PrintManager manager =
                    (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
            PrintDocumentAdapter adapter = view.createPrintDocumentAdapter(name);
            // Empty attributes leave paper, orientation and colour to the system dialog.
            manager.print(
                    name,
                    new ResolveOnFinish(adapter, call, view),
                    new PrintAttributes.Builder().build()
            );
        } catch (RuntimeException e) {
            // Rejecting here ends the call, because no ResolveOnFinish was handed to the print
            // manager.
            if (htmlWebViews.remove(view)) view.destroy();
            call.reject("Could not open the print screen", e);
        }
    }

    /** Delegates everything, only hooking onFinish to resolve the call. */
    private class ResolveOnFinish extends PrintDocumentAdapter {

        /**
         * The WebView's own adapter does all the layout and page writing.
         */
        private final PrintDocumentAdapter inner;
        private final PluginCall call;
        private final WebView view;

        ResolveOnFinish(PrintDocumentAdapter inner, PluginCall call, WebView view) {
            this.inner = inner;
            this.call = call;
            this.view = view;
        }

        @Override
        public void onStart() {
            inner.onStart();
        }

        @Override
        public void onLayout(
                PrintAttributes oldAttributes,
                PrintAttributes newAttributes,
                CancellationSignal cancellationSignal,
                LayoutResultCallback callback,
                Bundle extras) {
            inner.onLayout(oldAttributes, newAttributes, cancellationSignal, callback, extras);
        }

        @Override
        public void onWrite(
                PageRange[] pages,
                ParcelFileDescriptor destination,
                CancellationSignal cancellationSignal,
                WriteResultCallback callback) {
            inner.onWrite(pages, destination, cancellationSignal, callback);
        }

        @Override
        public void onFinish() {
            inner.onFinish();
            if (htmlWebViews.remove(view)) view.destroy();
            // Fires when the print job is handed off to the spooler — not
            // when the printer itself finishes.
            call.resolve();
        }
    }
}
