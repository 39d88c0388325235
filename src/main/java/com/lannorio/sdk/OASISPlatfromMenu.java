package com.lannorio.sdk;

/**
 * The SDK's floating menu, held in SessionState2.platformMenu.
 */
public class OASISPlatfromMenu {
}
