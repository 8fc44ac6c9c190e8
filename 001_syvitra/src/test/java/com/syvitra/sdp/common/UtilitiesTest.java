/*
 * Checks that CheckSumUtils sums depend only on the data bytes. Also checks that
 * FieldVisitorExecutor visits the fields marked with a category in declaration order and stops
 * when the visitor returns false.
 */
package com.syvitra.sdp.common;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNotEquals;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.testng.annotations.Test;

import com.syvitra.sdp.common.test.ITestGroups;

@Test(groups = ITestGroups.UNIT_TESTS)
public class UtilitiesTest {

	static class Marked {
		@FieldMarker({ "key", "audit" })
		String id;
		@FieldMarker("audit")
		String user;
		String plain;
		@FieldMarker("key")
		String code;
	}

	public void checkSumFollowsData() {
		byte[] data = "feed-line".getBytes(StandardCharsets.UTF_8);
		long sum = CheckSumUtils.generateCheckSum("k1", data);
		// Key k2 with the same bytes gives the same sum, so the key plays no part. One changed
		// letter changes the sum, and empty data sums to zero.
		assertEquals(CheckSumUtils.generateCheckSum("k2", "feed-line".getBytes(StandardCharsets.UTF_8)), sum);
		assertNotEquals(CheckSumUtils.generateCheckSum("k1", "feed-linE".getBytes(StandardCharsets.UTF_8)), sum);
		assertEquals(CheckSumUtils.generateCheckSum("k1", new byte[0]), 0L);
	}

	public void fieldVisitorVisitsCategoryAndStops() {
		List<String> visited = new ArrayList<>();
		// List.add returns true, so this visitor never stops the walk. Only id and code carry key;
		// user and plain do not.
		new FieldVisitorExecutor().iterateFields(Marked.class, "key", (Field field) -> visited.add(field.getName()));
		assertEquals(visited, Arrays.asList("id", "code"));

		visited.clear();
		new FieldVisitorExecutor().iterateFields(Marked.class, "key", (Field field) -> {
			visited.add(field.getName());
			return false;
		});
		assertEquals(visited, Arrays.asList("id"));
	}
}
