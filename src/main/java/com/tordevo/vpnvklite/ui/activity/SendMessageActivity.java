/*
 * Shows either an empty form for asking a question or a received message with its sender, and
 * sends the typed text back through the web service. onCreate reads the intent extras. "extraAsk"
 * selects question mode; otherwise "extraId" starts a fetch of the full message body, while
 * "extraMessage", "extraName" and "extraPhoto" fill the message card at once. onReplyClick sends
 * the text using "extraUserId" and "extraRandomId", with the loading view shown while the request
 * runs. Success clears notifications and closes the screen, failure restores the form, and an
 * empty field closes it without sending.
 */
package com.tordevo.vpnvklite.ui.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tordevo.vpnvklite.TordevoWebService;
import com.tordevo.vpnvklite.R;
import com.tordevo.vpnvklite.model.Message;
import com.tordevo.vpnvklite.model.MessagesResponse;
import com.tordevo.vpnvklite.model.ResponseWrapper;
import com.tordevo.vpnvklite.util.RxUtil;
import com.squareup.picasso.Picasso;

import io.reactivex.functions.Consumer;

public class SendMessageActivity extends AppCompatActivity {
    @BindView(R.id.buttonReply)
    Button buttonReply;
    @BindView(R.id.editTextMessage)
    EditText editTextMessage;
    @BindView(R.id.loading)
    View loading;
    @BindView(R.id.main)
    View main;
    @BindView(R.id.layoutInput)
    TextInputLayout inputLayout;
    @BindView(R.id.messageInContainer)
    View messageInContainer;
    @BindView(R.id.text)
    TextView text;
    @BindView(R.id.name)
    TextView name;
    @BindView(R.id.photo)
    ImageView photo;
    /**
     * True for question mode; read once in onCreate and false when the extra is absent.
     */
    private boolean ask = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_send_message);
        // Binding needs the content view in place, since it looks up every @BindView id and wires
        // buttonReply to onReplyClick.
        ButterKnife.bind(this);
        if (getIntent() != null) {
            ask = getIntent().getBooleanExtra("extraAsk", false);
        }

        // Question mode only relabels the button and hint; no message is fetched and
        // messageInContainer keeps its layout visibility.
        if (ask) {
            buttonReply.setText("Задать вопрос");
            inputLayout.setHint("Введите ваш вопрос");

        } else {
            String id = getIntent().getStringExtra("extraId");

            if (!TextUtils.isEmpty(id)) {
                // Runs asynchronously, so its result usually lands after the extraMessage preview
                // below is set and then overwrites that text when the body is non-empty.
                RxUtil.networkConsumer(TordevoWebService.service.getMessage(id), new Consumer<ResponseWrapper<MessagesResponse>>() {
                    @Override
                    public void accept(ResponseWrapper<MessagesResponse> responseWrapper) throws Exception {
                        // A missing response or an empty items list throws here and is caught,
                        // which leaves the preview text unchanged.
                        try {
                            Message message = responseWrapper.getResponse().getItems().get(0);
                            String readFullMessage = message.getBody();
                            if (!TextUtils.isEmpty(readFullMessage)) {
                                // Lets a long body scroll inside the TextView instead of being cut
                                // off.
                                text.setMovementMethod(new ScrollingMovementMethod());
                                text.setText(readFullMessage);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                    }
                });
            }

            String msg = getIntent().getStringExtra("extraMessage");
            String from = getIntent().getStringExtra("extraName");
            String photo = getIntent().getStringExtra("extraPhoto");
            // Because of this fallback the name check in the next condition always passes, so the
            // card appears whenever extraMessage is non-empty.
            if (TextUtils.isEmpty(from)) {
                from = getString(R.string.app_name);
            }
            if (!TextUtils.isEmpty(msg) && !TextUtils.isEmpty(from)) {
                messageInContainer.setVisibility(View.VISIBLE);
                text.setText(msg);
                name.setText(from);
                if (TextUtils.isEmpty(photo)) {
                    this.photo.setImageResource(R.mipmap.ic_launcher);
                } else {
                    // The field is reached through this because the local String photo shadows it.
                    Picasso.with(this).load(photo).fit().centerCrop().into(this.photo);
                }
            }
        }

    }

    @OnClick(R.id.buttonReply)
    public void onReplyClick() {
        if (editTextMessage.getText().toString().length() > 0) {
            loading.setVisibility(View.VISIBLE);
            main.setVisibility(View.GONE);
            // A missing "extraUserId" is sent as the string "-1".
            String id = String.valueOf(getIntent().getLongExtra("extraUserId", -1));
            RxUtil.networkConsumer(TordevoWebService.service
                    .sendMessage(id, editTextMessage.getText().toString(),
                            getIntent().getStringExtra("extraRandomId"),
                            null), new Consumer<ResponseWrapper<Integer>>() {
                @Override
                public void accept(ResponseWrapper<Integer> integerResponseWrapper) throws Exception {
                    // Every notification is cleared on success and on failure alike.
                    clearNotifications();
                    finish();
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    throwable.printStackTrace();
                    loading.setVisibility(View.GONE);
                    main.setVisibility(View.VISIBLE);
                    clearNotifications();
                }
            });
        } else {
            finish();
        }
    }

    /**
     * Cancels every notification this app has posted, not just the one for this message; a
     * SecurityException is logged and ignored.
     */
    private void clearNotifications() {
        NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            nMgr.cancelAll();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }
}
