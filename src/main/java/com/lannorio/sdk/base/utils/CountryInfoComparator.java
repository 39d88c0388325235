package com.lannorio.sdk.base.utils;

import com.lannorio.sdk.base.entity.CountryInfo;

import java.util.Comparator;

public class CountryInfoComparator implements Comparator {

	public int compare(Object o1, Object o2) {
		CountryInfo country1 = (CountryInfo)o1;
		CountryInfo country2 = (CountryInfo)o2;
		return compareCountries(country1, country2);
	}
	
	public int compareCountries(CountryInfo country1, CountryInfo country2) {
		// "@" sorts before everything and "#" after everything. Others sort by sortLetters, which
		// must be non-null. Equal letters, "@" and "#" included, compare as equal.
		if(country1.sortLetters.equals(country2.sortLetters)){
			return 0;
		}else if(country1.sortLetters.equals("@") || country2.sortLetters.equals("#")){
			return -1;
		}else if(country1.sortLetters.equals("#") || country2.sortLetters.equals("@")){
			return 1;
		}else{
			return country1.sortLetters.compareTo(country2.sortLetters);
		}
	}

}
