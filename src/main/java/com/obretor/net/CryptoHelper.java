package com.obretor.net;

import com.obretor.util.PushUtil;

/**
 * AES with the SDK's own key (PushUtil.getPluginPackageKey), e.g. for device ids.
 */
public class CryptoHelper {
	private static CryptoHelper instance;

	public static synchronized CryptoHelper getInstance() {
		if (instance == null) {
			instance = new CryptoHelper();
		}
		return instance;
	}

	public byte[] encrypt(byte[] data) {
		return PushUtil.aesEncrypt(PushUtil.getPluginPackageKey(), data);
	}

	public byte[] decrypt(byte[] data) {
		return PushUtil.aesDecrypt(PushUtil.getPluginPackageKey(), data);
	}
}
