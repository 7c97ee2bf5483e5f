// Stand-in for the handheld's GPIO driver, not the real one: it drives no pins and only
// remembers what was set.
package com.huayu.io;

import java.util.HashMap;
import java.util.Map;

public class EMgpio {
	private static final Map<Integer, Boolean> outputs = new HashMap<>();
	private static final Map<Integer, Boolean> levels = new HashMap<>();

	public static synchronized void GPIOInit() {
	}

	public static synchronized void SetGpioOutput(int gpio) {
		outputs.put(gpio, true);
	}

	public static synchronized void SetGpioDataHigh(int gpio) {
		levels.put(gpio, true);
	}

	public static synchronized void SetGpioDataLow(int gpio) {
		levels.put(gpio, false);
	}
}
