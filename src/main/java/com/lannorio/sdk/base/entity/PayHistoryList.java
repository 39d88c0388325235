package com.lannorio.sdk.base.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the user's orders, newest first.
 */
public class PayHistoryList {
    /** The page these rows are (1-based); 0 before the first page came. */
    public int page;
    /** How many pages there are. */
    public int pages = 1;
    public List<PayInfoDetail> msg = new ArrayList<>();
}
