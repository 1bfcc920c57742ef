// Stand-in for the game engine's runner bridge, which is a host and not rebuilt here. It makes and
// fills the maps that the extension hands over, keeps each async event in `events` and prints it.
package com.yoyogames.runner;

import android.content.Context;

import com.wellelio.madhillbt.RunnerActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RunnerJNILib {
	private static final List<Map<String, Object>> maps = new ArrayList<>();
	/** Each delivered event's map, in order; the reader and accept threads add to it too. */
	public static final List<Map<String, Object>> events = new ArrayList<>();

	public static Context GetApplicationContext() {
		return RunnerActivity.CurrentActivity;
	}

	public static synchronized int jCreateDsMap(String[] keys, String[] strings, double[] doubles) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; keys != null && i < keys.length; i++) {
			map.put(keys[i], strings != null && strings[i] != null ? strings[i] : (Object) doubles[i]);
		}
		maps.add(map);
		return maps.size() - 1;
	}

	public static synchronized void DsMapAddString(int map, String key, String value) {
		maps.get(map).put(key, value);
	}

	public static synchronized void DsMapAddDouble(int map, String key, double value) {
		maps.get(map).put(key, value);
	}

	public static void CreateAsynEventWithDSMap(int map, int eventType) {
		Map<String, Object> event;
		synchronized (RunnerJNILib.class) {
			event = maps.get(map);
		}
		synchronized (events) {
			events.add(event);
			events.notifyAll();
		}
		System.out.println("async event " + eventType + ": " + event);
	}
}
