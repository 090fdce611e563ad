package com.solrinix.swing;

import java.io.Serializable;
import java.util.List;

/**
 * ComboItem是JComboBox的项类型。由id和name构成。id仅仅对程序有效，一般用于编号或主键值等。
 * name是要显示的内容。
 */
public final class ComboItem implements Serializable
{
	static final long serialVersionUID = -8605120000032014001L;

	private Object id;

	private Object name;

	public ComboItem(Object id, Object name)
	{
		this.setId(id);
		this.setName(name);
	}

	/**
	 * 参数值不能为空，至少有两个元素，只使用前两个元素，其它元素被丢弃
	 */
	public ComboItem(List idAndName)
	{
		if (idAndName == null || idAndName.size() < 2)
		{
			throw new IllegalArgumentException(idAndName == null ? "idAndName is null"
					: "idAndName.size<2");
		}
		this.setId(idAndName.get(0));
		this.setName(idAndName.get(1));
	}

	/**
	 * @return 返回id对象
	 */
	public Object getId()
	{
		return id;
	}

	/**
	 * @return 返回name对象
	 */
	public Object getName()
	{
		return name;
	}

	/**
	 * 设置id对象，id对象不能为null，id是用来惟一标识一个ComboItem
	 */
	public void setId(Object newId)
	{
		if (newId == null)
			throw new NullPointerException("newId is null");
		this.id = newId;
	}

	/**
	 * 设置name对象
	 */
	public void setName(Object newName)
	{
		this.name = newName;
	}

	/**
	 * @return 返回用于显示的名称字符串
	 */
	@Override
	public String toString()
	{
		return String.valueOf(this.name);
	}

	/**
	 * Compares another ComboItem by id's equals and then by its name (null-safe).
	 * Any other non-null object is compared with the name.
	 */
	@Override
	public boolean equals(Object item)
	{
		if ((item instanceof ComboItem))
		{
			ComboItem ci = (ComboItem) item;
			return this.id.equals(ci.id)
					&& ((this.name != null && this.name.equals(ci.name)) || this.name == ci.name);
		}
		else if (item != null)
		{
			return this.name != null && this.name.equals(item);
		}
		else
			return false;
	}

	/**
	 * 与 equals 一致：相等的项 id 相等
	 */
	@Override
	public int hashCode()
	{
		return this.id.hashCode();
	}
}
