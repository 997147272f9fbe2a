/*
 * The reference to the list is final, but the sender adds the values after construction.
 */
package com.developer.utsav.magnetdownloader3.helper.events;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.List;

/**
 * Each website's _id and Response_time after a search, for MyApplication.saveResponseTime.
 */
public final class ResponseTimeEvent {
    public final List<ContentValues> values = new ArrayList<>();
}
