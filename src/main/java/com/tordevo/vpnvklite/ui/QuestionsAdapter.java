/*
 * Shows a list of questions in a RecyclerView, one row per question with its text as the title.
 * Tapping a row opens an OK dialog with the question text and its answer. The adapter reads from
 * the list it was given and does not copy it, so the row count always follows that list's current
 * size.
 */
package com.tordevo.vpnvklite.ui;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordevo.vpnvklite.R;
import com.tordevo.vpnvklite.model.Question;
import com.tordevo.vpnvklite.util.DialogUtil;

import java.util.List;

public class QuestionsAdapter extends RecyclerView.Adapter<QuestionsAdapter.ViewHolderItem> {

    private List<Question> questions;

    /**
     * The list is kept by reference. A change to it shows only after the adapter is notified.
     */
    public QuestionsAdapter(List<Question> questions) {
        this.questions = questions;
    }

    @Override
    public ViewHolderItem onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View questionView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_question, viewGroup, false);
        return new ViewHolderItem(questionView);
    }

    @Override
    public void onBindViewHolder(ViewHolderItem viewHolder, int position) {
        // The Question is captured as final so the click listener shows the item bound at this
        // position, not a later one.
        final Question question = questions.get(position);
        viewHolder.textTitle.setText(question.getText());
        // A recycled holder gets a new listener on each bind, replacing the one from its previous
        // item.
        viewHolder.main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtil.showOkDialog(v.getContext(), question.getText(), question.getAnswer());
            }
        });
    }

    @Override
    public int getItemCount() {
        return questions.size();
    }

    static class ViewHolderItem extends RecyclerView.ViewHolder {
        TextView textTitle;
        View main;

        ViewHolderItem(View itemView) {
            super(itemView);
            // The whole row is the click target, not only the title view.
            this.main = itemView;
            textTitle = itemView.findViewById(R.id.title);
        }
    }
}
