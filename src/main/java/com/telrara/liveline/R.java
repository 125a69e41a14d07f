package com.telrara.liveline;

public final class R {
    private R() {}
}
