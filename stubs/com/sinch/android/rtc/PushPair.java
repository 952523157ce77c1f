// Stand-in for the Sinch SDK's PushPair: push data for a callee; in-process calls need none.
package com.sinch.android.rtc;

public interface PushPair {
}
