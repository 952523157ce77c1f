// Stand-in for the Sinch SDK's CallState.
package com.sinch.android.rtc.calling;

public enum CallState {
	INITIATING, PROGRESSING, ESTABLISHED, ENDED
}
