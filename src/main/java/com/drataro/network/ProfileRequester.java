/*
 * Implements both NetworkUtil listener callbacks with empty bodies, so any result it receives is
 * ignored.
 */
package com.drataro.network;

public class ProfileRequester implements NetworkUtil.NetworkResultListener, NetworkUtil.FileDownloadListener {

	@Override
	public void onNetworkResult(int type, Object res) {
		
	}

	@Override
	public void onFileDownload(int result, byte[] res) {
		
	}

}
