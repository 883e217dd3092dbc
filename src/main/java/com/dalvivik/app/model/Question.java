/*
 * Holds one quiz question with its text, optional image, four options, the correct answer and the
 * chosen answer, all as strings. Each field names its JSON key explicitly through @SerializedName,
 * so renaming a Java field does not change the key Gson reads or writes. The class is Serializable
 * and implements Comparable, with compareTo testing only for matching question text.
 */
package com.dalvivik.app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Question implements Serializable, Comparable<Question> {

    @SerializedName("id")

    @Expose
    private String id;

    @SerializedName("question_text")
    @Expose
    private String question_text;

    @SerializedName("quesimage")
    @Expose
    private String quesimage;

    @SerializedName("option1")
    @Expose
    private String option1;

    @SerializedName("option2")
    @Expose
    private String option2;

    @SerializedName("option3")
    @Expose
    private String option3;

    @SerializedName("option4")
    @Expose
    private String option4;

    @SerializedName("correctans")
    @Expose
    private String correctans;

    /**
     * Serialized like every other field, so a chosen answer set through setSelectedans goes into
     * any Gson output produced from this object.
     */
    @SerializedName("selectedans")
    @Expose
    private String selectedans;

    public Question(String id, String question_text, String quesimage, String option1, String option2, String option3, String option4, String correctans, String selectedans) {
        this.id = id;
        this.question_text = question_text;
        this.quesimage = quesimage;
        this.option1 = option1;
        this.option2 = option2;
        this.option3 = option3;
        this.option4 = option4;
        this.correctans = correctans;
        this.selectedans = selectedans;
    }

    public String getCorrectans() {
        return correctans;
    }

    public String getId() {
        return id;
    }

    public String getOption1() {
        return option1;
    }

    public String getOption2() {
        return option2;
    }

    public String getOption3() {
        return option3;
    }

    public String getOption4() {
        return option4;
    }

    public String getQuesimage() {
        return quesimage;
    }

    public String getQuestion_text() {
        return question_text;
    }

    public String getSelectedans() {
        return selectedans;
    }

    public void setCorrectans(String correctans) {
        this.correctans = correctans;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setOption1(String option1) {
        this.option1 = option1;
    }

    public void setOption2(String option2) {
        this.option2 = option2;
    }

    public void setOption3(String option3) {
        this.option3 = option3;
    }

    public void setOption4(String option4) {
        this.option4 = option4;
    }

    public void setQuesimage(String quesimage) {
        this.quesimage = quesimage;
    }

    public void setQuestion_text(String question_text) {
        this.question_text = question_text;
    }

    public void setSelectedans(String selectedans) {
        this.selectedans = selectedans;
    }

    /**
     * Returns 0 when both question texts match ignoring case, otherwise 1 whichever order the two
     * appear in: "Sum?" against "sum?" gives 0, while "A" against "B" and "B" against "A" both
     * give 1. It throws NullPointerException when this question's text is null; a null text on the
     * other question just gives 1.
     */
    @Override
    public int compareTo(Question question) {
        if (question_text.equalsIgnoreCase(question.getQuestion_text())) {
            return 0;
        } else {
            return 1;
        }
    }
}
