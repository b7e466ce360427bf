/*
 * Collects the outcome of an operation as three string lists: success messages, error messages and
 * file paths, all kept in one map under fixed keys. Callers append through the add methods and
 * read each list back either directly or as one string joined with CRLF.
 */
package kd.bos.designer.dao;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class OperationInfo {

	private static final String SUCCESS_MSG = "successMsg";

	private static final String ERROR_MSG = "errorMsg";

	private static final String FILE_PATH = "filePath";

	/**
	 * All three lists exist as soon as the object is built, so the typed add methods find their
	 * list unless setMessages has swapped in a map that lacks one of the keys.
	 */
	Map<String, List<String>> messages = new HashMap<String, List<String>>() {
		{
			put(OperationInfo.SUCCESS_MSG, new ArrayList<String>());
			put(OperationInfo.ERROR_MSG, new ArrayList<String>());
			put(OperationInfo.FILE_PATH, new ArrayList<String>());
		}
	};

	public Map<String, List<String>> getMessages() {
		return this.messages;
	}

	public void setMessages(Map<String, List<String>> messages) {
		this.messages = messages;
	}

	/**
	 * Only keys already in the map are accepted; any other key, such as warnMsg, throws a
	 * RuntimeException instead of creating a new list.
	 */
	public void addMessage(String key, String message) {
		if (this.messages.containsKey(key)) {
			List<String> messageList = this.messages.get(key);
			messageList.add(message);
		} else {
			throw new RuntimeException("not support key");
		}
	}

	public void addSuccessMessage(String message) {
		List<String> messageList = this.messages.get(SUCCESS_MSG);
		messageList.add(message);
	}

	/**
	 * Returns the live list from the map, so changes the caller makes show up in this object.
	 */
	public List<String> getSuccessMessage() {
		return messages.get(SUCCESS_MSG);
	}

	public String getSuccessMessageString() {
		List<String> messageList = messages.get(SUCCESS_MSG);
		return StringUtils.join(messageList.toArray(new String[0]), "\r\n");
	}

	public void addErrorMessage(String message) {
		List<String> messageList = this.messages.get(ERROR_MSG);
		messageList.add(message);
	}

	public List<String> getErrorMessage() {
		return messages.get(ERROR_MSG);
	}

	public String getErrorMessageString() {
		List<String> messageList = messages.get(ERROR_MSG);
		return StringUtils.join(messageList.toArray(new String[0]), "\r\n");
	}

	public void addFilePath(String filePath) {
		List<String> messageList = this.messages.get(FILE_PATH);
		messageList.add(filePath);
	}

	/**
	 * Each file adds its getPath() value, in array order.
	 */
	public void addFilePath(File[] files) {
		List<String> messageList = this.messages.get(FILE_PATH);
		for (File file : files) {
			messageList.add(file.getPath());
		}
	}

	public List<String> getFilePath() {
		return messages.get(FILE_PATH);
	}

	public String getFilePathString() {
		List<String> messageList = messages.get(FILE_PATH);
		return StringUtils.join(messageList.toArray(new String[0]), "\r\n");
	}
}
