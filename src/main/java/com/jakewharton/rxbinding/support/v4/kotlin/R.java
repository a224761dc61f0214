package com.jakewharton.rxbinding.support.v4.kotlin;

public final class R {
}
