package com.norsalor.mykapos;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows one FAQ entry. Question and Answer must be set before the view is created; they are kept
 * in the saved state for when the screen is made again. The answer is rendered as HTML and the
 * question as plain text.
 */
public class FAQDetails extends Fragment {
    public String Question;
    public String Answer;
    TextView questionView;
    TextView answerView;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.faq_details, container, false);
        if (savedInstanceState != null) {
            Question = savedInstanceState.getString("Question");
            Answer = savedInstanceState.getString("Answer");
        }
        questionView = v.findViewById(R.id.txt_question);
        answerView = v.findViewById(R.id.txt_answer);
        questionView.setText(Question);
        answerView.setText(Html.fromHtml(Answer));
        return v;
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("Question", Question);
        outState.putString("Answer", Answer);
    }
}
