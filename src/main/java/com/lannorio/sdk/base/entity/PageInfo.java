/*
 * Paging state: a pageCount of 0 means unknown, so isEnd and isNext both return false.
 */
package com.lannorio.sdk.base.entity;

public class PageInfo {

	public int page;// 当前页
	public int pageCount;// 总页数
	public int pageSize;// 每页数量

	public boolean isEnd(){
		return pageCount!=0&&page>=pageCount;
	}

	public boolean isNext(){
		return pageCount!=0&&page<pageCount;
	}
}
