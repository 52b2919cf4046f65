/*
 * Shows one zoomable photo from the "extraUrl" intent extra, loaded with Picasso over a
 * placeholder image. A save button downloads the same URL through AppUtil.downloadDoc once storage
 * permissions are granted; without them, it only requests them.
 */
package com.tordevo.vpnvklite.ui.activity;

import android.Manifest;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.tordevo.vpnvklite.R;
import com.tordevo.vpnvklite.VpnApp;
import com.tordevo.vpnvklite.util.AppUtil;
import com.github.chrisbanes.photoview.PhotoView;
import com.squareup.picasso.Picasso;

public class PhotoActivity extends BaseActivity {

    PhotoView photoView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);

        setSupportActionBar(findViewById(R.id.toolbar));
        photoView = findViewById(R.id.photoView);
        // Picasso fills the PhotoView asynchronously and shows ph_photo until the image loads.
        Picasso.with(this).load(getIntent().getStringExtra("extraUrl"))
                .placeholder(R.drawable.ph_photo)
                .into(photoView);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without permission, this tap only asks for it with request code 5454, so a
                // second tap is needed to save.
                if (!checkReadWritePermissions()) {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5454);
                } else {
                    String url = getIntent().getStringExtra("extraUrl");
                    if (url != null) {
                        String extension;
                        // The file extension is guessed from the URL text. ".jpg" is checked with
                        // its dot, while "jpeg" and "png" are checked without one. For example,
                        // "a.png?x=1" gives png, and "a.gif" falls back to jpg.
                        if (url.contains(".jpg")) {
                            extension = "jpg";
                        } else if (url.contains("jpeg")) {
                            extension = "jpeg";
                        } else if (url.contains("png")) {
                            extension = "png";
                        } else {
                            extension = "jpg";
                        }

                        // The download is started with the application context instead of this
                        // activity.
                        AppUtil.downloadDoc(VpnApp.getInstance(), url, extension, null, null);
                    }
                }
            }
        });
    }
}
