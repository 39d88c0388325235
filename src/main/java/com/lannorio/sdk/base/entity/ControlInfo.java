package com.lannorio.sdk.base.entity;

/**
 * The switches the server sends at init; JsonBinder fills it through String setters.
 */
public class ControlInfo {
}
