package com.seldelix.game;

// What the native game calls on the Java side
public interface NativeCalls {
	void sendBuy(int index);
	void showAD(int index);
	void restorePurchase(int index);
}
