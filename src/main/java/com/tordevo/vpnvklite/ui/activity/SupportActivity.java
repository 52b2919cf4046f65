/*
 * Lists support questions from the web service with pull-to-refresh, and after each successful
 * load shows the intro text of the same response in a dialog. loadQuestions runs once on creation
 * and again on every refresh gesture. It turns the spinner on, and both the success and error
 * paths turn it off. The ask button returns RESULT_OK to the caller and closes this screen; the up
 * arrow only closes it.
 */
package com.tordevo.vpnvklite.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tordevo.vpnvklite.TordevoWebService;
import com.tordevo.vpnvklite.R;
import com.tordevo.vpnvklite.model.QuestionsResponse;
import com.tordevo.vpnvklite.ui.QuestionsAdapter;
import com.tordevo.vpnvklite.util.DialogUtil;
import com.tordevo.vpnvklite.util.RxUtil;

import io.reactivex.functions.Consumer;

public class SupportActivity extends BaseActivity {
    @BindView(R.id.swipeRefresh)
    SwipeRefreshLayout swipeRefresh;
    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        ButterKnife.bind(this);
        // Shows the up arrow that onOptionsItemSelected handles as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.support));

        swipeRefresh.setOnRefreshListener(this::loadQuestions);
        loadQuestions();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            // The screen finishes, yet false reports the item as not consumed.
            return false;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @OnClick(R.id.buttonAsk)
    public void onAskClick() {
        // No data goes with the result; the caller only learns that the user chose to ask.
        setResult(Activity.RESULT_OK);
        finish();
    }

    private void loadQuestions() {
        swipeRefresh.setRefreshing(true);
        RxUtil.networkConsumer(TordevoWebService.service.getQuestions(), new Consumer<QuestionsResponse>() {


            @Override
            public void accept(QuestionsResponse questionsResponse) throws Exception {
                swipeRefresh.setRefreshing(false);
                // Every load builds a new adapter and layout manager, so the list is replaced
                // wholesale rather than updated.
                QuestionsAdapter adapter = new QuestionsAdapter(questionsResponse.getQuestions());
                recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
                recyclerView.setAdapter(adapter);
                // Shown after every successful load, so each pull-to-refresh opens the intro
                // dialog again.
                DialogUtil.showOkDialog(SupportActivity.this,
                        getString(R.string.support),
                        questionsResponse.getIntro());
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                throwable.printStackTrace();
                // On failure the list from the previous load stays on screen.
                swipeRefresh.setRefreshing(false);
            }
        });
    }
}
