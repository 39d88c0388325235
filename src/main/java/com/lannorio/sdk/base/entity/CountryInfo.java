package com.lannorio.sdk.base.entity;

/**
 * A country in a sorted list.
 */
public class CountryInfo {
    public String sortLetters;
}
