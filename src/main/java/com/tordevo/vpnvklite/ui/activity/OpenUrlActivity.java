/*
 * Resolves a link through the web service's outer-link endpoint before opening it in a browser.
 * Redirect-style links, those containing "/away.php", "away.vk.com" or "vk.cc", are sent back for
 * another lookup. Any other link is opened with ACTION_VIEW, and the activity finishes. The count
 * field stops the chain after at most four requests. A failed request shows an error toast and
 * closes the activity.
 */
package com.tordevo.vpnvklite.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import com.tordevo.vpnvklite.TordevoWebService;
import com.tordevo.vpnvklite.R;
import com.tordevo.vpnvklite.VpnApp;
import com.tordevo.vpnvklite.model.OuterLinkResponse;
import com.tordevo.vpnvklite.model.ResponseWrapper;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class OpenUrlActivity extends AppCompatActivity {

    private static final String EXTRA_URL = "url";
    /**
     * Used when the starting intent has no url extra, then cleared after one use. handleUrlLoading
     * sets it to the last resolved link.
     */
    public static String urlToOpen;
    private int count = 0;

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(context, OpenUrlActivity.class);
        intent.putExtra(EXTRA_URL, url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_open_url);

        String url = getIntent().getStringExtra(EXTRA_URL);
        if (url == null) url = urlToOpen;

        loadUrl(url);
        urlToOpen = null;
    }

    private void loadUrl(String url) {
        // The counter is incremented before the check. The first call makes it 1, and the fifth
        // call reaches 5 and gives up, so at most four lookups are sent.
        count++;
        // Give up after too many redirect resolutions
        if (count == 5) {
            // The application context is used for the toast because the activity finishes right
            // away.
            Toast.makeText(VpnApp.getInstance(), R.string.error_loading_url, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        TordevoWebService.service.getOuterLink(url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResponseWrapper<OuterLinkResponse>>() {
                    @Override
                    public void accept(ResponseWrapper<OuterLinkResponse> outerLinkResponseResponseWrapper) throws Exception {
                        // The resolved link goes back through handleUrlLoading, which may call
                        // loadUrl again for another redirect.
                        handleUrlLoading(outerLinkResponseResponseWrapper.getResponse().getLink());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A failed request shows the error and closes, like too many redirects.
                        throwable.printStackTrace();
                        Toast.makeText(VpnApp.getInstance(), R.string.error_loading_url, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return false;
        }

        return super.onOptionsItemSelected(item);
    }

    private boolean handleUrlLoading(String url) {
        try {
            Log.e("OpenUrl", url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A plain substring test is used, so any link that contains one of these fragments
        // anywhere is looked up again instead of opened.
        if (url.contains("/away.php") || url.contains("away.vk.com") || url.contains("vk.cc"))
            loadUrl(url);
        else {
            urlToOpen = url;
            // The browser is opened with the final link, and this activity finishes. The return
            // value reports whether a link was opened.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);
            finish();
            return true;
        }
        return false;
    }

}
