/*
 * Holds one page of question results, storing the paging values and status as strings beside the
 * list of QuestionInfo entries.
 */
package com.lannorio.sdk.base.entity;

import java.util.List;

public class QuestionList {
    public String CurPage;
    public String pageSize;
    public String QuestionStatus;
    public List<QuestionInfo> question_list;
    public String TotalPage;

    public void setCurPage(final String curPage) {
        this.CurPage = curPage;
    }

    public void setPageSize(final String pageSize) {
        this.pageSize = pageSize;
    }

    public void setQuestionStatus(final String questionStatus) {
        this.QuestionStatus = questionStatus;
    }

    /**
     * Keeps the caller's list itself rather than a copy, and the field stays null until this is
     * called.
     */
    public void setQuestion_list(final List<QuestionInfo> question_list) {
        this.question_list = question_list;
    }

    public void setTotalPage(final String totalPage) {
        this.TotalPage = totalPage;
    }
}
