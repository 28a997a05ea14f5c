package com.elbeza.nativetext;

public final class R
{
    private R() {}
}
