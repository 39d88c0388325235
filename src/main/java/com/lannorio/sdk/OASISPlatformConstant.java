package com.lannorio.sdk;

public class OASISPlatformConstant {
    /** Languages the SDK screens can show in; the name in lower case is the language code. */
    public enum Language {
        ES, PT
    }
}
