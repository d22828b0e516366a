package util;

import java.util.HashMap;
import java.util.Map;

/**
 * Character trie from string keys to values; used for longest-prefix lookups (walk the key down
 * from root, then back up through parent to the nearest terminal node).
 */
public class Trie {

	public static class Node {
		public final Map<Character, Node> children = new HashMap<Character, Node>();
		public final Node parent;
		public boolean terminal;
		public String value;

		public Node(Node parent) {
			this.parent = parent;
		}
	}

	public final Node root = new Node(null);

	/** Stores the value under the key; a later put of the same key replaces it. */
	public void put(String key, String value) {
		Node node = root;
		for (int i = 0; i < key.length(); i++) {
			char c = key.charAt(i);
			Node child = node.children.get(c);
			if (child == null) {
				child = new Node(node);
				node.children.put(c, child);
			}
			node = child;
		}
		node.terminal = true;
		node.value = value;
	}

	/** The value of the longest key that is a prefix of the text, or null. */
	public String longestPrefixValue(String text) {
		Node node = root;
		String found = root.terminal ? root.value : null;
		for (int i = 0; i < text.length(); i++) {
			node = node.children.get(text.charAt(i));
			if (node == null) {
				break;
			}
			if (node.terminal) {
				found = node.value;
			}
		}
		return found;
	}
}
