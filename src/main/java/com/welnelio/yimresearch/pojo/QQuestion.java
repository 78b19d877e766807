/*
 * Mutable holder for one quick-survey question, filled field by field through setters. The map and
 * list setters keep the reference they are given and copy nothing, so later changes to those
 * collections are seen through the getters.
 */
package com.welnelio.yimresearch.pojo;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * A quick-survey question: its answers (id to text), the votes per answer text, whether the user
 * may still answer and why not.
 */
public class QQuestion {
    private int id;
    private String title;
    private String limitedNote;
    private int limitedNoteType;
    /**
     * Answer id mapped to answer text; as a LinkedHashMap, it iterates in insertion order, so
     * answers come back in the order they were put.
     */
    private LinkedHashMap<Integer, String> questions;
    /**
     * Keyed by answer text rather than answer id, with the vote count as the value; iteration is
     * in insertion order.
     */
    private LinkedHashMap<String, Integer> result;
    /**
     * Defaults to false until setCanAnswer is called.
     */
    private boolean canAnswer;
    private ArrayList<String> errorMessage;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLimitedNote() {
        return limitedNote;
    }

    public void setLimitedNote(String limitedNote) {
        this.limitedNote = limitedNote;
    }

    public int getLimitedNoteType() {
        return limitedNoteType;
    }

    public void setLimitedNoteType(int limitedNoteType) {
        this.limitedNoteType = limitedNoteType;
    }

    public LinkedHashMap<Integer, String> getQuestions() {
        return questions;
    }

    public void setQuestions(LinkedHashMap<Integer, String> questions) {
        this.questions = questions;
    }

    public LinkedHashMap<String, Integer> getResult() {
        return result;
    }

    public void setResult(LinkedHashMap<String, Integer> result) {
        this.result = result;
    }

    public boolean isCanAnswer() {
        return canAnswer;
    }

    public void setCanAnswer(boolean canAnswer) {
        this.canAnswer = canAnswer;
    }

    public ArrayList<String> getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(ArrayList<String> errorMessage) {
        this.errorMessage = errorMessage;
    }
}
