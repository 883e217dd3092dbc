/*
 * Drives a quiz screen in which each RecyclerView row shows one Question with four lettered
 * options and four status buttons. Each question's state lives in its selectedans string:
 * "option1" to "option4" for a picked answer, or "Review", or "N/A". onBindViewHolder repaints a
 * row from that string and installs click listeners. Option taps go through CheckAnswer, while
 * status taps rewrite selectedans directly, and both lock or unlock the options with
 * setEnabledRecursive. getScore and the get...List methods later read the same list, classifying
 * questions only by comparing selectedans with getCorrectans, so they reflect whatever the
 * listeners last stored.
 */
package com.dalvivik.app.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.dalvivik.app.R;
import com.dalvivik.app.model.Question;
import com.dalvivik.app.utils.BookmarkStorage;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class QuizQueListAdapter extends RecyclerView.Adapter<QuizQueListAdapter.MyViewHolder> {

    /**
     * Used for the bookmark store and for the toast shown when the question text is tapped.
     */
    private Context context;
    /**
     * Backing list supplied by the caller and held by reference; the listeners mutate its Question
     * objects in place, and getQuestionList hands back this same list.
     */
    private ArrayList<Question> questions;

    public QuizQueListAdapter(Context context, ArrayList<Question> questions) {
        this.context = context;
        this.questions = questions;
    }

    @NotNull
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.quiz_questionlist_row, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final Question question = questions.get(position);

        // Numbering is one-based with no space after the period, so position 0 with text "Why?"
        // shows "Q 1 .Why?".
        holder.questionText.setText(String.format("%s%s%s", "Q ", (position + 1) + " .", question.getQuestion_text()));
        holder.option1View.setText(String.format("%s%s", "A. ", question.getOption1()));
        holder.option2View.setText(String.format("%s%s", "B. ", question.getOption2()));
        holder.option3View.setText(String.format("%s%s", "C. ", question.getOption3()));
        holder.option4View.setText(String.format("%s%s", "D. ", question.getOption4()));

        // Only the stored choice is green, so a recycled holder keeps no other question's
        // highlight.
        String selected = question.getSelectedans();
        // selectedans must be non-null for every bound question, since equals is called on it
        // here.
        holder.option1View.setBackgroundResource(selected.equals("option1") ? R.drawable.round_green : R.drawable.round_black);
        holder.option2View.setBackgroundResource(selected.equals("option2") ? R.drawable.round_green : R.drawable.round_black);
        holder.option3View.setBackgroundResource(selected.equals("option3") ? R.drawable.round_green : R.drawable.round_black);
        holder.option4View.setBackgroundResource(selected.equals("option4") ? R.drawable.round_green : R.drawable.round_black);

        // The status follows selectedans: an answered question shows "Answered" with its options
        // locked, "Review" keeps them unlocked, and "N/A" shows "Not answered" with them locked.
        boolean answered = selected.startsWith("option"), review = selected.equals("Review");
        holder.answeredView.setBackgroundResource(answered ? R.drawable.bg_question : 0);
        holder.reviewView.setBackgroundResource(review ? R.drawable.bg_question : 0);
        holder.reviewAnswerView.setBackgroundResource(0);
        holder.notAnsweredView.setBackgroundResource(answered || review ? 0 : R.drawable.bg_question);
        // Options are unlocked only in Review state; an answered or "N/A" row must first be reset
        // through one of the status buttons below before another option can be tapped.
        setEnabledRecursive(review,holder.optionsLayout);


        // Tapping the question text stores the whole Question through BookmarkStorage and confirms
        // with a centered toast.
        holder.questionText.setOnClickListener(v -> {

            new BookmarkStorage().addFavorite(context,question);
            Toast toast=Toast.makeText(context,"Question saved in bookmark.",Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        });


        // Each lambda captures the bind-time position, which CheckAnswer uses to index questions.
        holder.option1View.setOnClickListener(v -> CheckAnswer(holder, "option1", position));

        holder.option2View.setOnClickListener(v -> CheckAnswer(holder, "option2", position));

        holder.option3View.setOnClickListener(v -> CheckAnswer(holder, "option3", position));

        holder.option4View.setOnClickListener(v -> CheckAnswer(holder, "option4", position));

        // Resets the stored choice to "N/A", clears all option colors and unlocks the options so a
        // new one can be picked; answeredView stays highlighted only until the row is rebound,
        // when "N/A" shows as not answered again.
        holder.answeredView.setOnClickListener(v -> {

            holder.answeredView.setBackgroundResource(R.drawable.bg_question);
            holder.reviewView.setBackgroundResource(0);
            holder.reviewAnswerView.setBackgroundResource(0);
            holder.notAnsweredView.setBackgroundResource(0);

            setEnabledRecursive(true,holder.optionsLayout);

            questions.get(position).setSelectedans("N/A");

            holder.option1View.setBackgroundResource(R.drawable.round_black);
            holder.option2View.setBackgroundResource(R.drawable.round_black);
            holder.option3View.setBackgroundResource(R.drawable.round_black);
            holder.option4View.setBackgroundResource(R.drawable.round_black);
        });

        // Marks the question as not answered: "N/A" is stored, and the options are locked and all
        // turned black.
        holder.notAnsweredView.setOnClickListener(v -> {

            holder.answeredView.setBackgroundResource(0);
            holder.reviewView.setBackgroundResource(0);
            holder.reviewAnswerView.setBackgroundResource(0);
            holder.notAnsweredView.setBackgroundResource(R.drawable.bg_question);

            questions.get(position).setSelectedans("N/A");
            setEnabledRecursive(false,holder.optionsLayout);

            holder.option1View.setBackgroundResource(R.drawable.round_black);
            holder.option2View.setBackgroundResource(R.drawable.round_black);
            holder.option3View.setBackgroundResource(R.drawable.round_black);
            holder.option4View.setBackgroundResource(R.drawable.round_black);
        });

        // Stores "Review" and unlocks the options without touching their colors, so a highlighted
        // choice stays visible until rebind, when no option matches "Review" and all turn black.
        holder.reviewView.setOnClickListener(v -> {

            holder.answeredView.setBackgroundResource(0);
            holder.notAnsweredView.setBackgroundResource(0);
            holder.reviewAnswerView.setBackgroundResource(0);
            holder.reviewView.setBackgroundResource(R.drawable.bg_question);

            questions.get(position).setSelectedans("Review");

            setEnabledRecursive(true,holder.optionsLayout);

        });

        // Behaves like the answeredView handler, except that reviewAnswerView takes the highlight.
        holder.reviewAnswerView.setOnClickListener(v -> {

            holder.answeredView.setBackgroundResource(0);
            holder.notAnsweredView.setBackgroundResource(0);
            holder.reviewView.setBackgroundResource(0);
            holder.reviewAnswerView.setBackgroundResource(R.drawable.bg_question);

            questions.get(position).setSelectedans("N/A");
            setEnabledRecursive(true,holder.optionsLayout);

            holder.option1View.setBackgroundResource(R.drawable.round_black);
            holder.option2View.setBackgroundResource(R.drawable.round_black);
            holder.option3View.setBackgroundResource(R.drawable.round_black);
            holder.option4View.setBackgroundResource(R.drawable.round_black);
        });


    }

    /**
     * Caches the row's child views once per inflated row, so binding does no view lookups.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout optionsLayout;
        private TextView questionText,option1View,option2View,option3View,option4View,answeredView,reviewView,reviewAnswerView,notAnsweredView;

        public MyViewHolder(View view) {
            super(view);

            optionsLayout = view.findViewById(R.id.ll_option);
            questionText = view.findViewById(R.id.tv_question);
            option1View = view.findViewById(R.id.tv_option1);
            option2View = view.findViewById(R.id.tv_option2);
            option3View = view.findViewById(R.id.tv_option3);
            option4View = view.findViewById(R.id.tv_option4);
            answeredView = view.findViewById(R.id.tv_answered);
            reviewView = view.findViewById(R.id.tv_review);
            reviewAnswerView = view.findViewById(R.id.tv_review_answer);
            notAnsweredView = view.findViewById(R.id.tv_not_answered);

        }
    }

    // Recursively toggle enabled and clickable state for a ViewGroup and its children.
    private void setEnabledRecursive(boolean enabled, ViewGroup layout) {
        // The group itself gets setEnabled but not setClickable; the loop touches only direct
        // children, and deeper levels are reached through the recursive call.
        layout.setEnabled(enabled);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            child.setEnabled(enabled);
            child.setClickable(enabled);
            if (child instanceof ViewGroup) {
                setEnabledRecursive(enabled, (ViewGroup) child);
            }
        }
    }

    /**
     * Handles a tap on one option: locks the options, stores the choice unless the question is in
     * Review, paints the tapped option green and clears the not-answered highlight.
     */
    public void CheckAnswer(MyViewHolder holder,String selectedans,int position){

        setEnabledRecursive(false,holder.optionsLayout);
        boolean update_value = true;
        // In Review the stored value stays "Review" and the options are unlocked again, so each
        // tap only recolors the tapped option and options painted green earlier are not reset.
        if(questions.get(position).getSelectedans().equals("Review")){
            update_value =false;
            setEnabledRecursive(true,holder.optionsLayout);
        }

        // A selectedans argument other than the four option strings matches no case, leaving the
        // options locked with nothing stored or painted.
        switch (selectedans) {
            case "option1":
                if (update_value)
                    questions.get(position).setSelectedans("option1");
                holder.option1View.setBackgroundResource(R.drawable.round_green);
                holder.notAnsweredView.setBackgroundResource(0);
                break;
            case "option2":
                if (update_value)
                    questions.get(position).setSelectedans("option2");
                holder.option2View.setBackgroundResource(R.drawable.round_green);
                holder.notAnsweredView.setBackgroundResource(0);
                break;
            case "option3":

                if (update_value)
                    questions.get(position).setSelectedans("option3");
                holder.option3View.setBackgroundResource(R.drawable.round_green);
                holder.notAnsweredView.setBackgroundResource(0);
                break;
            case "option4":

                if (update_value)
                    questions.get(position).setSelectedans("option4");
                holder.option4View.setBackgroundResource(R.drawable.round_green);
                holder.notAnsweredView.setBackgroundResource(0);
                break;
        }
    }

    public Question getQuestion(int position){
        return questions.get(position);
    }

    public ArrayList<Question> getQuestionList(){
        return questions;
    }

    /**
     * Counts questions whose selectedans equals their correct answer exactly; for example, stored
     * values "option2", "N/A" and "Review" against a correct answer of "option2" for each give a
     * score of 1.
     */
    public int getScore(){
        int score =0;

        for(int i=0;i<questions.size();i++){

            if(questions.get(i).getCorrectans().equals(questions.get(i).getSelectedans())){
                score=score+1;
            }
        }
        return score;
    }

    /**
     * Every question that is not right lands here, including "N/A" and "Review" ones, so with the
     * example above this list holds two entries and overlaps the skip and review lists.
     */
    public ArrayList<Question> getQuestionWrongList(){

        ArrayList<Question> questionsWrong = new ArrayList<>();

        for(int i=0;i<questions.size();i++){

            if(!questions.get(i).getSelectedans().equals(questions.get(i).getCorrectans())){
                questionsWrong.add(questions.get(i));
            }
        }

        return questionsWrong;
    }

    /**
     * Collects questions currently at "N/A", which includes those reset through answeredView or
     * reviewAnswerView as well as those marked not answered.
     */
    public ArrayList<Question> getQuestionSkipList(){

        ArrayList<Question> questionsSkipped = new ArrayList<>();

        for(int i=0;i<questions.size();i++){

            if(questions.get(i).getSelectedans().equals("N/A")){
                questionsSkipped.add(questions.get(i));
            }
        }

        return questionsSkipped;
    }

    public ArrayList<Question> getQuestionRightList(){

        ArrayList<Question> questionsRight = new ArrayList<>();

        for(int i=0;i<questions.size();i++){

            if(questions.get(i).getSelectedans().equals(questions.get(i).getCorrectans())){
                questionsRight.add(questions.get(i));
            }
        }
        return questionsRight;
    }

    /**
     * Questions left in "Review" at the time of the call; they are also counted in the wrong list.
     */
    public ArrayList<Question> getQuestionReviewList(){

        ArrayList<Question> questionsReviews = new ArrayList<>();

        for(int i=0;i<questions.size();i++){

            if(questions.get(i).getSelectedans().equals("Review")){
                questionsReviews.add(questions.get(i));
            }
        }
        return questionsReviews;
    }

    @Override
    public int getItemCount() {
        return questions.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
