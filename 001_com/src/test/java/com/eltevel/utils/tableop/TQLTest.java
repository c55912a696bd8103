package com.eltevel.utils.tableop;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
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

	@Test
	public void selectJoinOrderAndLimit() throws Exception {
		OpTable users = new OpTable(Arrays.asList(new User(1, "a", 30), new User(2, "b", 20), new User(3, "c", 30)));
		OpTable scores = new OpTable(Arrays.asList(score(1, 90), score(3, 70)));
		OpTable joined = new TQL().leftJoin(users, scores).on("id", "userId").orderBy("age desc", "score").execute();
		assertEquals("[{age=30, id=3, name=c, score=70, t2.name=s3}, {age=30, id=1, name=a, score=90, t2.name=s1}, {age=20, id=2, name=b}]",
				joined.getBeans().toString());

		OpTable page = new TQL().select(users).orderBy("name desc").limit(1, 5).execute();
		assertEquals("[{age=20, id=2, name=b}, {age=30, id=1, name=a}]", page.getBeans().toString());
		assertEquals("[]", new TQL().select(users).limit(9, 2).execute().getBeans().toString());
	}
}
