/*
 * Keeps menu entries in insertion order for display and in a map for lookup by id; add and clear
 * always update both together.
 */
package com.altero.pugpig.products.settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MenuOptions
{
  public static class Item
  {
    public final String id;
    public final String content;

    public Item(String i, String c)
    {
      id = i;
      content = c;
    }

    public String toString()
    {
      return content;
    }
  }

  private void add(Item item)
  {
    list.add(item);
    // A duplicate id leaves both entries in the list, while the map points only at the later one.
    map.put(item.id, item);
  }

  public void add(String id, String content)
  {
    add(new Item(id, content));
  }

  public void clear()
  {
    list.clear();
    map.clear();
  }

  public Item get(String id)
  {
    return map.get(id);
  }

  public Item get(int index)
  {
    // Returns null past the end instead of throwing.
    return list.size() > index ? list.get(index) : null;
  }

  public List<Item> list()
  {
    return list;
  }

  private final List<Item> list = new ArrayList<Item>();
  private final Map<String, Item> map = new HashMap<String, Item>();
}
