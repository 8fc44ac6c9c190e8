/*
 * Writes a graph of Node objects with YodObjectOutputStream and reads it back with
 * YodObjectInputStream. It checks that object identity, subclass fields and enum constants survive
 * the round trip.
 */
package com.syvitra.sdp.common.serialization;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.testng.annotations.Test;

import com.syvitra.sdp.common.test.ITestGroups;

@Test(groups = ITestGroups.UNIT_TESTS)
public class YodSerializationTest {

	enum Kind { BRANCH, LEAF }

	// Not Serializable: travels as a DynamicObject
	static class Node {
		Kind kind = Kind.BRANCH;
		String name;
		int size;
		Node shared;
		Node self;
		List<Node> children = new ArrayList<>();

		Node() {
		}

		Node(String name, int size) {
			this.name = name;
			this.size = size;
		}
	}

	static class Leaf extends Node {
		/**
		 * A field that exists only on the subclass, so the read object must keep its runtime class
		 * for the Leaf cast to work.
		 */
		long weight;
		// private: restored through a private no-argument constructor
		private Leaf() {
			super("leaf", 1);
		}
	}

	public void graphRoundTripsWithSharing() throws Exception {
		Node root = new Node("root", 3);
		// Reached three ways, from root, a and b, and read back as one object.
		Node common = new Leaf();
		((Leaf) common).weight = 42L;
		Node a = new Node("a", 1);
		Node b = new Node("b", 2);
		a.shared = common;
		b.shared = common;
		root.children.add(a);
		root.children.add(b);
		// A cycle: root refers to itself.
		root.self = root;
		root.shared = common;
		common.kind = Kind.LEAF;

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (YodObjectOutputStream out = new YodObjectOutputStream(bytes)) {
			out.writeObject(root);
		}
		Node read;
		try (YodObjectInputStream in = new YodObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			read = (Node) in.readObject();
		}

		assertEquals(read.name, "root");
		assertEquals(read.size, 3);
		// assertSame checks identity, so the cycle must resolve to the very object that was read,
		// not to a copy.
		assertSame(read.self, read);
		assertEquals(read.children.size(), 2);
		Node readA = read.children.get(0);
		Node readB = read.children.get(1);
		assertEquals(readA.name, "a");
		assertEquals(readB.size, 2);
		assertSame(readA.shared, readB.shared);
		assertSame(read.shared, readA.shared);
		assertEquals(((Leaf) readA.shared).weight, 42L);
		assertEquals(readA.shared.name, "leaf");
		// Enum values come back as the same constants.
		assertSame(readA.shared.kind, Kind.LEAF);
		assertSame(read.kind, Kind.BRANCH);
	}
}
