/*
 * Shows each Question with its text and four lettered options, and highlights the correct option
 * with a green background. Rows are recycled through a tag holder that caches the five text views.
 * Every option background is first reset to black and then at most one is turned green according
 * to the question's correct-answer key.
 */
package com.dalvivik.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.dalvivik.app.R;
import com.dalvivik.app.model.Question;

import java.util.ArrayList;

public class QueResultListAdapter extends BaseAdapter {
	private ArrayList<Question> questions;
	private LayoutInflater inflater;

	public QueResultListAdapter (Context context, ArrayList<Question> questions){
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.questions = questions;
	}

	@Override
	public int getCount() {
		// The count is the size of the questions list passed to the constructor.
		return questions.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Nullable
	@Override
	public CharSequence[] getAutofillOptions() {
		return new CharSequence[0];
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		QuestionResultRowHolder holder;
		// The question view and the four option views are found once, when a new row is inflated,
		// and cached in the tag.
		if (view == null) {
			view = inflater.inflate(R.layout.questionlist_row, viewGroup, false);
			holder = new QuestionResultRowHolder();
			holder.questionView = view.findViewById(R.id.tv_question);
			holder.option1View = view.findViewById(R.id.tv_option1);
			holder.option2View = view.findViewById(R.id.tv_option2);
			holder.option3View = view.findViewById(R.id.tv_option3);
			holder.option4View = view.findViewById(R.id.tv_option4);
			view.setTag(holder);
		} else {
			holder = (QuestionResultRowHolder) view.getTag();
		}

		// Each line gets a prefix: "Q. " for the question and "A. " to "D. " for options 1 to 4,
		// so option3 is shown as C.
		holder.questionView.setText(String.format("%s%s", "Q. ", questions.get(position).getQuestion_text()));
		holder.option1View.setText(String.format("%s%s", "A. ", questions.get(position).getOption1()));
		holder.option2View.setText(String.format("%s%s", "B. ", questions.get(position).getOption2()));
		holder.option3View.setText(String.format("%s%s", "C. ", questions.get(position).getOption3()));
		holder.option4View.setText(String.format("%s%s", "D. ", questions.get(position).getOption4()));

		// All four backgrounds are reset first because a recycled row may still show another
		// question's green highlight. Without this reset, two options could appear correct.
		holder.option1View.setBackgroundResource(R.drawable.round_black);
		holder.option2View.setBackgroundResource(R.drawable.round_black);
		holder.option3View.setBackgroundResource(R.drawable.round_black);
		holder.option4View.setBackgroundResource(R.drawable.round_black);

		// The key must exactly match "option1" to "option4". For example, "option3" turns the C
		// line green, and any other value leaves all four black. A null key throws
		// NullPointerException, because a switch on a null String does.
		switch (questions.get(position).getCorrectans()) {
			case "option1" :
				holder.option1View.setBackgroundResource(R.drawable.round_green);
				break;
			case "option2" :
				holder.option2View.setBackgroundResource(R.drawable.round_green);
				break;
			case "option3" :
				holder.option3View.setBackgroundResource(R.drawable.round_green);
				break;
			case "option4" :
				holder.option4View.setBackgroundResource(R.drawable.round_green);
				break;
		}

		return view;
	}

	private static class QuestionResultRowHolder {
		private TextView questionView;
		private TextView option1View;
		private TextView option2View;
		private TextView option3View;
		private TextView option4View;
	}
}
