/*
 * Exercises the table query helper on lists of beans and of maps: a left join, sorting on several
 * keys, paging, null join and sort keys, and BigDecimal keys at different scales. Beans add their
 * getter properties as columns, and the expected strings show each result row as a map.
 */
package com.eltevel.utils.tableop;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class TQLTest {

	public static class User {
		private int id;
		private String name;
		private int age;

		User(int id, String name, int age) {
			this.id = id;
			this.name = name;
			this.age = age;
		}

		public int getId() { return id; }
		public String getName() { return name; }
		public int getAge() { return age; }
	}

	static Map<String, Object> score(int userId, int score) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("userId", userId);
		m.put("score", score);
		m.put("name", "s" + userId);
		return m;
	}

	static Map<String, Object> code(int id, String code) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("id", id);
		m.put("code", new BigDecimal(code));
		return m;
	}

	@Test
	public void selectJoinOrderAndLimit() throws Exception {
		OpTable users = new OpTable(Arrays.asList(new User(1, "a", 30), new User(2, "b", 20), new User(3, "c", 30)));
		OpTable scores = new OpTable(Arrays.asList(score(1, 90), score(3, 70)));
		// Both age-30 users tie, so score ascending puts id 3 (70) before id 1 (90). User 2 has no
		// score row and keeps only its own columns, and the right table's clashing name column
		// comes out as t2.name.
		OpTable joined = new TQL().leftJoin(users, scores).on("id", "userId").orderBy("age desc", "score").execute();
		assertEquals("[{age=30, id=3, name=c, score=70, t2.name=s3}, {age=30, id=1, name=a, score=90, t2.name=s1}, {age=20, id=2, name=b}]",
				joined.getBeans().toString());

		// limit(1, 5) skips one row and takes up to five: names descending give c, b, a, so b and
		// a remain. An offset past the end gives an empty table.
		OpTable page = new TQL().select(users).orderBy("name desc").limit(1, 5).execute();
		assertEquals("[{age=20, id=2, name=b}, {age=30, id=1, name=a}]", page.getBeans().toString());
		assertEquals("[]", new TQL().select(users).limit(9, 2).execute().getBeans().toString());
	}

	static String names(OpTable table) {
		List<Object> names = new ArrayList<Object>();
		for (Object row : table.getBeans()) {
			names.add(((Map<?, ?>) row).get("name"));
		}
		return names.toString();
	}

	@Test
	public void nullsInJoinAndSortColumns() throws Exception {
		Map<String, Object> anonymous = score(0, 50);
		anonymous.put("userId", null);
		Map<String, Object> unscored = score(2, 0);
		unscored.put("score", null);
		OpTable scores = new OpTable(Arrays.asList(score(1, 90), anonymous, unscored));
		OpTable users = new OpTable(Arrays.asList(new User(1, "a", 30)));
		// A null join key matches nothing, but the left join still keeps its row, and rows keep
		// their input order.
		OpTable joined = new TQL().leftJoin(scores, users).on("userId", "id").execute();
		assertEquals("[s1, s0, s2]", names(joined));
		assertEquals(30, ((Map<?, ?>) joined.getBeans().get(0)).get("age"));
		// keys equal in value at another scale still match
		OpTable codes = new OpTable(Arrays.asList(code(1, "7"), code(2, "8")));
		Map<String, Object> ann = code(0, "7.00");
		ann.put("name", "Ann");
		Map<String, Object> bob = code(0, "8.00");
		bob.put("name", "Bob");
		Map<String, Object> nobody = code(0, "0");
		nobody.put("code", null);
		// The right-side row with a null code joins to no left row, and ordering by id puts Ann
		// (id 1) before Bob (id 2).
		assertEquals("[Ann, Bob]", names(new TQL().leftJoin(codes, new OpTable(Arrays.asList(ann, nobody, bob))).on("code", "code").orderBy("id").execute()));
		TQL byScore = new TQL().select(new OpTable(Arrays.asList(unscored, score(1, 90), score(3, 70)))).orderBy("score desc");
		// A null score sorts after 90 and 70 in descending order.
		assertEquals("[s1, s3, s2]", names(byScore.execute()));
	}
}
