/*
 * Holds one question type's name, as in the entries of ApiService.getQuestionTypes' answer;
 * setName stores it unchanged.
 */
package com.lannorio.sdk.base.entity;

/**
 * A kind of question the customer service takes, as the server lists them.
 */
public class QuestionType {
    public String name;

    public void setName(String name) {
        this.name = name;
    }
}
