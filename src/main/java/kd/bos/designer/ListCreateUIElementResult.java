/*
 * What a ListCreateUIElemntListener produced: whether the drop was accepted, and each control it
 * built as the pair [control map, container map], in the order the controls were made.
 */
package kd.bos.designer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ListCreateUIElementResult {

	/**
	 * A drop counts as accepted until the listener refuses it.
	 */
	private boolean success = true;

	/**
	 * One [control map, container map] pair per control built.
	 */
	private final List<List<Map<String, Object>>> data = new ArrayList<>();

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public List<List<Map<String, Object>>> getData() {
		return data;
	}
}
