package com.lannorio.sdk.base.entity;

/**
 * A question of a QuestionList page. Nothing reads a question's fields yet, so it has none.
 */
public class QuestionInfo {
}
