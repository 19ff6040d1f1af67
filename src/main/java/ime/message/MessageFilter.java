/*
 * Routes incoming messages to registered handlers, keyed first by message type, then by receiver,
 * then by a regular expression tested against the message title. addTriger and removeTriger edit a
 * shared nested map, and onMessageReceived reads that map to call every matching handler
 * synchronously on the caller's thread. Each type and receiver holds at most one entry per pattern
 * text, so re-registering a pattern replaces its handler.
 */
package ime.message;

import ime.message.entity.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class MessageFilter {
	/**
	 * Created lazily on the first instance() call and returned on every later call.
	 */
	private static MessageFilter filter = null;
	
	//map<message type, map<receiver, trigerEntries>>
	private Map<String, Map<String, List<TrigerEntry>>> trigerMap = new HashMap<String, Map<String, List<TrigerEntry>>>();
	
	/**
	 * Protected rather than private, so subclasses can construct their own filters apart from the
	 * shared instance.
	 */
	protected MessageFilter() {
		
	}

	public static MessageFilter instance() {
		if (filter == null)
			filter = new MessageFilter();
		return filter;
	}
	
	public void onMessageReceived(Message msg, String receiver) {
		// A type or receiver with no registrations returns early, so unknown messages are silently
		// ignored.
		Map<String, List<TrigerEntry>> recMap = this.trigerMap.get(msg.getMessageType());
		if (recMap == null)
			return;
		List<TrigerEntry> entries = recMap.get(receiver);
		if (entries == null || entries.size() == 0)
			return;
		
		// Handlers fire in registration order, except that a replaced pattern moves to the end.
		// matches() needs the whole title to match: pattern "Order.*" accepts title "Order 42" but
		// not "New Order 42".
		for (TrigerEntry entry: entries) {
			if (entry.getPattern().matcher(msg.getTitle()).matches())
				entry.handler.handle(msg);
		}
	}
	
	public void addTriger(String msgType, String receiver, String pattern, TrigerHandler handler) {
		// Creates the inner map and list on first use, so callers need no setup before
		// registering.
		Map<String, List<TrigerEntry>> recMap = this.trigerMap.get(msgType);
		if (recMap == null) {
			recMap = new HashMap<String, List<TrigerEntry>>();
			this.trigerMap.put(msgType, recMap);
		}
		List<TrigerEntry> entries = recMap.get(receiver);
		if (entries == null) {
			entries = new ArrayList<TrigerEntry>();
			recMap.put(receiver, entries);
		}
		TrigerEntry triger = new TrigerEntry();
		triger.setMessageType(msgType);
		triger.setReceiver(receiver);
		triger.setHeadPattern(pattern);
		triger.setHandler(handler);
		// Compiled before any existing entry is removed, so an invalid regex throws
		// PatternSyntaxException and leaves the old registration in place.
		triger.setPattern(Pattern.compile(pattern));
		
		//去掉内存中存在的相同条件的事件监听。
		TrigerEntry item = null;
		for (TrigerEntry e: entries) {
			if (pattern.equals(e.getHeadPattern())) {
				item = e;
				break;
			}
		}
		if (item != null)
			entries.remove(item);
		
		// Appended after the removal, so the list never holds two entries with the same pattern
		// text.
		entries.add(triger);
	}
	
	/**
	 * Matches on the exact pattern string, not on its meaning: "a+" and "aa*" count as different.
	 * A null pattern throws at equals. Emptied lists and maps stay in place.
	 */
	public void removeTriger(String msgType, String receiver, String pattern) {
		Map<String, List<TrigerEntry>> recMap = this.trigerMap.get(msgType);
		if (recMap == null)
			return;
		List<TrigerEntry> entries = recMap.get(receiver);
		if (entries == null)
			return;
		
		TrigerEntry item = null;
		for (TrigerEntry e: entries) {
			if (pattern.equals(e.getHeadPattern())) {
				item = e;
				break;
			}
		}
		if (item != null)
			entries.remove(item);
	}
	
	/**
	 * Only headPattern, pattern and handler are read here, since type and receiver are already
	 * implied by the map keys.
	 */
	protected class TrigerEntry {
		private String messageType;
		private String receiver;
		/**
		 * Raw pattern text, used as the identity for replacement and removal.
		 */
		private String headPattern;
		private Pattern pattern;
		private TrigerHandler handler;
		
		public TrigerHandler getHandler() {
			return handler;
		}
		public void setHandler(TrigerHandler handler) {
			this.handler = handler;
		}
		public String getHeadPattern() {
			return headPattern;
		}
		public void setHeadPattern(String headPattern) {
			this.headPattern = headPattern;
		}
		public String getMessageType() {
			return messageType;
		}
		public void setMessageType(String messageType) {
			this.messageType = messageType;
		}
		public String getReceiver() {
			return receiver;
		}
		public void setReceiver(String receiver) {
			this.receiver = receiver;
		}
		public Pattern getPattern() {
			return pattern;
		}
		public void setPattern(Pattern pattern) {
			this.pattern = pattern;
		}
	}
}
