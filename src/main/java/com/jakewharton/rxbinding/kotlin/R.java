package com.jakewharton.rxbinding.kotlin;

public final class R {
}
