package com.valmerix.adapter;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;

import com.valmerix.activity.TestActivity;
import com.valmerix.commerce.R;
import com.valmerix.databinding.PageQuestionBinding;
import com.valmerix.datamodels.Question;
import com.valmerix.util.AppLogger;
import com.valmerix.util.AppUtils;

import java.util.ArrayList;

/**
 * One page per question of the test screen: the question, its options (answer types 1-2) or an
 * input (types 3-5), mark for review (timed tests), a calculator button when the quiz allows one,
 * and Next, or Submit on the last page. Answers are kept on the Question; in practice mode an
 * answer is graded at once through TestActivity.saveCurrentAnswer and the page shows the result.
 */
public class QuestionPagerAdapter extends PagerAdapter {

    static final String TAG = QuestionPagerAdapter.class.getSimpleName();

    /** When the page on screen was opened; the time taken passed to saveCurrentAnswer. */
    private static long pageStartTime;

    private final TestActivity activity;
    private final ArrayList<Question> questions;
    private final boolean isPractiseMode;
    private final String id;
    private Listener listener;
    private boolean calculatorEnabled;
    private boolean dynamicTest;
    private boolean submitting;

    public interface Listener {
        void onNext(int position);

        void onSubmit();

        void onAnswerChanged();
    }

    public QuestionPagerAdapter(TestActivity activity, ArrayList<Question> questions, boolean isPractiseMode, String id) {
        this.activity = activity;
        this.questions = questions;
        this.isPractiseMode = isPractiseMode;
        this.id = id;
        pageStartTime = System.currentTimeMillis();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setCalculatorEnabled(boolean calculatorEnabled) {
        this.calculatorEnabled = calculatorEnabled;
    }

    /** A dynamic test is a session: its last button reads "End session". */
    public void setDynamicTest(boolean dynamicTest) {
        this.dynamicTest = dynamicTest;
    }

    /** The submit dialog was closed without ending the test: the Submit button works again. */
    public void onSubmitCancelled() {
        submitting = false;
        notifyDataSetChanged();
    }

    /** Called by the screen when another page is selected: that page's time starts now. */
    public static void onPageChanged() {
        pageStartTime = System.currentTimeMillis();
    }

    @Override
    public int getCount() {
        return questions.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    /** Every page is rebuilt on notifyDataSetChanged, so restored answers and states show. */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        PageQuestionBinding b = PageQuestionBinding.inflate(LayoutInflater.from(activity));
        Question question = questions.get(position);
        b.tvQuestion.setText(AppUtils.fromHtml((position + 1) + ". " + question.getQuestion()));
        boolean graded = question.getState() == 5 || question.getState() == 55;
        // A graded answer restored from the server is held in getUserAnswer().
        String answer = graded && question.getAnswerString().isEmpty() ? question.getUserAnswer() : question.getAnswerString();
        if (question.getAnswerType() == 1 || question.getAnswerType() == 2) {
            // The answer of a choice is its letter: A for the first option, B for the second...
            for (int i = 0; i < question.getOptions().size(); i++) {
                String letter = String.valueOf((char) ('A' + i));
                RadioButton optionButton = new RadioButton(activity);
                optionButton.setText(AppUtils.fromHtml(letter + ". " + question.getOptions().get(i)));
                optionButton.setChecked(letter.equalsIgnoreCase(answer));
                optionButton.setOnClickListener(v -> {
                    question.markAnswer(letter);
                    onAnswered(b, position);
                });
                b.rgOptions.addView(optionButton);
            }
        } else {
            b.etAnswer.setVisibility(View.VISIBLE);
            b.etAnswer.setText(answer);
            b.etAnswer.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    question.editTextAnswer(s.toString());
                }
            });
            b.etAnswer.setOnEditorActionListener((v, actionId, event) -> {
                activity.hideKeyboard();
                onAnswered(b, position);
                return true;
            });
        }
        b.cbMarkReview.setVisibility(isPractiseMode ? View.GONE : View.VISIBLE);
        b.cbMarkReview.setChecked(question.getState() == 999 || question.getState() == 9999);
        b.cbMarkReview.setOnCheckedChangeListener((v, marked) -> {
            boolean answered = !question.getAnswerString().isEmpty();
            question.setState(marked ? (answered ? 999 : 9999) : (answered ? 99 : 9));
            listener.onAnswerChanged();
        });
        b.btnCalculator.setVisibility(calculatorEnabled ? View.VISIBLE : View.GONE);
        b.btnCalculator.setOnClickListener(v -> {
            try {
                activity.startActivity(Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_CALCULATOR));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, "No calculator app found", Toast.LENGTH_SHORT).show();
            }
        });
        boolean last = position == questions.size() - 1;
        b.btnNext.setText(!last ? "Next" : dynamicTest ? "End session" : "Submit");
        b.btnNext.setEnabled(!(last && submitting));
        b.btnNext.setOnClickListener(v -> {
            activity.hideKeyboard();
            if (!last) {
                listener.onNext(position + 1);
            } else {
                submitting = true;
                v.setEnabled(false);
                listener.onSubmit();
            }
        });
        showResult(b, question);
        container.addView(b.getRoot());
        return b.getRoot();
    }

    /**
     * Keeps the answer just given: in practice mode it is graded (5 correct, 55 wrong) by
     * saveCurrentAnswer, which sends nothing there; timed tests save it when the page is left.
     */
    private void onAnswered(PageQuestionBinding b, int position) {
        AppLogger.log(TAG, "Answer: id=" + id + ", position=" + position);
        if (isPractiseMode)
            activity.saveCurrentAnswer(System.currentTimeMillis() - pageStartTime, position);
        listener.onAnswerChanged();
        showResult(b, questions.get(position));
    }

    /** A graded question is locked and shows whether it was right, with the key when wrong. */
    private void showResult(PageQuestionBinding b, Question question) {
        boolean graded = question.getState() == 5 || question.getState() == 55;
        for (int i = 0; i < b.rgOptions.getChildCount(); i++)
            b.rgOptions.getChildAt(i).setEnabled(!graded);
        b.etAnswer.setEnabled(!graded);
        b.tvResult.setVisibility(graded ? View.VISIBLE : View.GONE);
        if (graded) {
            boolean correct = question.getState() == 5;
            b.tvResult.setText(correct ? "Correct" : "Wrong. Correct answer: " + question.getAnswer());
            b.tvResult.setTextColor(ContextCompat.getColor(activity, correct ? R.color.green : R.color.incorrect_red));
        }
    }
}
