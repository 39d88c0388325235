package com.lannorio.sdk;

/**
 * The SDK's floating menu, held in SessionState.platformMenu.
 */
public class OASISPlatfromMenu {
}
