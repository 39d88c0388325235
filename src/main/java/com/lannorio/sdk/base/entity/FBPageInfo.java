package com.lannorio.sdk.base.entity;

/**
 * One page of the player's Facebook friends.
 */
public class FBPageInfo {
}
