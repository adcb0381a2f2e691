package com.dalvavia.ble;

public final class BuildConfig {}
