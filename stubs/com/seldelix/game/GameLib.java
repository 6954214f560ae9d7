// Stand-in for the native game, which is not rebuilt here: it keeps and logs each purchase result handed to it.
package com.seldelix.game;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GameLib {
	public static final List<Integer> bought = new ArrayList<>();

	public static void Buy(int result) {
		Log.i("GameLib", "Buy " + result);
		bought.add(result);
	}
}
