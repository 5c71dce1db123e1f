package com.drataro.activities;

/**
 * Tells the chat service that ChatActivity2 came to the front. It stands in its own file, not
 * nested in ChatActivity2, since the two classes implement each other's listeners.
 */
public interface ChatActivityActiveListener {
	public void onChatActivityActive();
}
