package data;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.TreeSet;

import utils.Utils;

import web.Jsonizable;

/**
 * Sorted by name. Each distinct name appears once in the TreeSets that getCats and getMenuData
 * build.
 */
public class Category implements Comparable<Category>, Jsonizable {
	public final String name;
	public final String firstletter;
	/**
	 * A TreeSet ordered by Item.compareTo, so only items with the same id collapse.
	 */
	public final Collection<Item>items=new TreeSet<>();

	public Category(String name) {
		// A null name takes the same label that getMenuData uses for sources without a category.
		// The name must not be empty, because substring(0, 1) throws on an empty string.
		if (name==null)
			name="Uncategorized";
		this.name = name;
		firstletter=name.substring(0, 1);
	}

	public Collection<Item> getItems() {
		return items;
	}
	
	public String getFirstletter() {
		return firstletter;
	}

	public String getName() {
		return name;
	}
	
	/**
	 * Equal names always give equal ids.
	 */
	public String getId() {
		return Utils.base64encode(name.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public int compareTo(Category o) {
		return name.compareTo(o.name);
	}
	
	@Override
	public Object toJsonObject() {
		HashMap<String,String>ret=new HashMap<>();
		ret.put("id", getId());
		ret.put("name", name);
		return ret;
	}
	
	/**
	 * Ordered by title, then by id. The title must be non-null and non-empty for firstletter. The icon
	 * path is built from the id, so id "ab12" gives "icons/ab12".
	 */
	public static class Item implements Comparable<Item>{
		public final String id;
		public final String title;
		public final String icon;
		public final String firstletter;
		public final String url;

		public Item(String id, String title, String url) {
			this.id=id;
			this.title = title;
			icon="icons/"+id;
			firstletter=title.substring(0, 1);
			this.url=url;
		}

		public String getIcon() {
			return icon;
		}

		public String getTitle() {
			return title;
		}

		public String getFirstletter() {
			return firstletter;
		}

		public String getId() {
			return id;
		}
		
		@Override
		public int compareTo(Item o) {
			int c = title.compareTo(o.title);
			return c != 0 ? c : id.compareTo(o.id);
		}
	}
}
