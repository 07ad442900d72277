/*
 * Checks the reflection helpers against a small bean. ClassUtil.invokeMethod calls a method by
 * name or by Method object, and gives null when the class has no method of that name.
 * PropertyManager writes a property through its setter, or through an add-prefixed method when the
 * property is a list.
 */
package com.melraro.nms.common.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ClassUtilTest {

	/**
	 * The name property has a getter and a setter, count has only a setter, and items has only an
	 * adder, so each assertion reaches a different kind of method.
	 */
	public static class Agent {
		private CharSequence name;
		private long count;
		private List<String> items = new ArrayList<String>();

		public CharSequence getName() {
			return name;
		}

		public void setName(CharSequence name) {
			this.name = name;
		}

		public void setCount(long count) {
			this.count = count;
		}

		public void addItems(String item) {
			items.add(item);
		}
	}

	@Test
	public void invokesByNameOrGetterAndSkipsMissingMethods() throws Exception {
		Agent agent = new Agent();
		ClassUtil.invokeMethod(agent, "setName", new Object[] { "a" });
		// A null argument still finds setName, and the next assertion shows it overwrote the
		// earlier "a" with null.
		ClassUtil.invokeMethod(agent, "setName", new Object[] { null });
		assertNull(agent.getName());
		// Agent has no setEntityService, so invokeMethod returns null instead of throwing.
		assertNull(ClassUtil.invokeMethod(agent, "setEntityService", new Object[] { "x" }));
		agent.setName("b");
		assertEquals("b", ClassUtil.invokeMethod(agent, Agent.class.getMethod("getName")));
		assertNull(ClassUtil.getMethod(Agent.class, "getInstance", new Class[0]));
	}

	@Test
	public void propertyManagerFindsSettersAndAdders() {
		Agent agent = new Agent();
		PropertyManager manager = new PropertyManager();
		manager.set(agent, "name", "c");
		// 5L boxes to a Long while setCount takes a primitive long, so the setter must be matched
		// across boxing.
		manager.set(agent, "count", 5L);
		manager.add(agent, "items", "i");
		assertEquals("c", agent.getName());
		assertEquals(5L, agent.count);
		assertEquals(1, agent.items.size());
	}
}
