/*
 * Holds one stock cell keyed by kwbh and splits that id into line, column and layer parts. The
 * parts are transient and are rebuilt from kwbh whenever it is set, including after
 * deserialization. Equality and hashing use kwbh alone. The externalized form writes fields in a
 * fixed order that readExternal must mirror.
 */
package com.solrinix.stock;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

public class StockCell implements Externalizable
{
	private static final long serialVersionUID = -8605105614012015001L;
	/**
	 * 指明货位状态为未封锁，可以从此货位出库货物
	 */
	public static String UNLOCKED = "0";
	/**
	 * 指明货位被封锁
	 */
	public static String MANDATORY = "-1";

	private String kwbh;
	private String sbh;
	private String wzlb;
	private String zlzt;
	private String tpbh;
	private String kwxl;
	private float zyl;
	private String kwlx;
	private List kcxx;

	/**
	 * These three fields are derived only in setKwbh and are not written by writeExternal.
	 */
	private transient String pai;
	private transient String lie;
	private transient String ceng;
	
	private int cntPallets;

	public int getCntPallets()
	{
		return cntPallets;
	}

	public void setCntPallets(int cntPallets)
	{
		this.cntPallets = cntPallets;
	}

	public StockCell()
	{
	}

	public StockCell(String kwbh)
	{
		setKwbh(kwbh);
	}

	public String getKwbh()
	{
		return kwbh;
	}

	public void setKwbh(String kwbh)
	{
		// The id is split before anything is assigned, so a rejected id leaves the object
		// unchanged.
		if (kwbh == null) {
			throw new NullPointerException("kwbh cannot be null");
		}
		String store[] = new String[3];
		StockCell.fetchLineColumnLayer(kwbh, store);
		this.kwbh = kwbh;
		pai = store[0];
		lie = store[1];
		ceng = store[2];
	}

	/**
	 * Fills store[0..2] with line, column and layer; store needs at least three slots.
	 */
	public static void fetchLineColumnLayer(String kwbh, String[] store)
	{
		int len = kwbh.length(), indexSep;
		if (len < 3) {
			throw new IllegalArgumentException("Illegal argument value " + kwbh);
		}
		indexSep = kwbh.indexOf('-');
		if (indexSep < 0) {
			// Without a dash, a leading run of non-digits becomes a prefix that is later glued
			// onto the line. For example, "A0102" gives prefix "A" and the digits "0102".
			String prefix = null;
			char c = kwbh.charAt(0);
			if (c > '9') {
				int i;
				for (i = 1; i < len; i++) {
					c = kwbh.charAt(i);
					if ('0' <= c && c <= '9')
						break;
				}
				len -= i;
				if (len < 3)
					throw new IllegalArgumentException("Illegal argument value " + kwbh);
				prefix = kwbh.substring(0, i);
				kwbh = kwbh.substring(i);
			}
			else if (c < '0')
				throw new IllegalArgumentException("Illegal the first charactor of " + kwbh);
			// With six or more digits the outer two-character fields enclose a middle of any
			// width: "0112305" gives "01", "123", "05".
			if (len >= 6) {
				store[0] = kwbh.substring(0, 2);
				store[1] = kwbh.substring(2, len - 2);
				store[2] = kwbh.substring(len - 2, len);
			}
			else if (len >= 4) {
				store[0] = kwbh.substring(0, 1);
				store[1] = kwbh.substring(1, 3);
				store[2] = kwbh.substring(3, len);
			}
			else {
				store[0] = kwbh.substring(0, 1);
				store[1] = kwbh.substring(1, 2);
				store[2] = kwbh.substring(2, len);
			}
			if (prefix != null) {
				store[0] = prefix + store[0];
			}
		}
		else {
			String layer, column;
			// The search starts two past the first dash, so a dash right after it is not taken as
			// the second separator. For example, "A1-2-3" gives "A1", "2", "3", and "A1-2" gives
			// layer "0".
			int indexSep2 = kwbh.indexOf('-', indexSep + 2);
			if (indexSep2 > 0)
				layer = kwbh.substring(indexSep2 + 1);
			else
				layer = "0";
			// A layer that is empty or not all digits falls back to "0".
			if ((layer.length() == 0) || (!layer.matches("[0-9]*")))
				layer = "0";
			if (indexSep2 > 0)
				column = kwbh.substring(indexSep + 1, indexSep2);
			else
				column = kwbh.substring(indexSep + 1);
			store[0] = kwbh.substring(0, indexSep);
			store[1] = column;
			store[2] = layer;
		}
	}

	public String getLineNo()
	{
		// Strips a leading non-digit prefix from the line: "A0" gives "0". A line with no digits
		// is returned whole.
		char c = pai.charAt(0);
		if (c > '9') {
			for (int i = 1; i < pai.length(); i++) {
				c = pai.charAt(i);
				if ('0' <= c && c <= '9')
					return pai.substring(i);
			}
		}
		return pai;
	}

	public String getLine()
	{
		return pai;
	}

	public String getColumn()
	{
		return lie;
	}

	public String getLayer()
	{
		return ceng;
	}

	public String getKwxl()
	{
		return kwxl;
	}

	public void setKwxl(String kwxl)
	{
		this.kwxl = kwxl;
	}

	public String getSbh()
	{
		return sbh;
	}

	public void setSbh(String sbh)
	{
		this.sbh = sbh;
	}

	public String getTpbh()
	{
		return tpbh;
	}

	public void setTpbh(String tpbh)
	{
		this.tpbh = tpbh;
	}

	public String getWzlb()
	{
		return wzlb;
	}

	public void setWzlb(String wzlb)
	{
		this.wzlb = wzlb;
	}

	public String getZlzt()
	{
		return zlzt;
	}

	public void setZlzt(String zlzt)
	{
		this.zlzt = zlzt;
	}

	public float getZyl()
	{
		return zyl;
	}

	public void setZyl(float zyl)
	{
		this.zyl = zyl;
	}

	public String toString()
	{
		return kwbh;
	}

	public boolean equals(Object to)
	{
		if (to == null || !(to instanceof StockCell))
			return false;

		return ((StockCell) to).kwbh.equals(kwbh);
	}

	public int hashCode()
	{
        return kwbh.hashCode();
	}

	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeObject(kwbh);
		out.writeObject(kwxl);
		out.writeObject(sbh);
		out.writeObject(tpbh);
		out.writeObject(wzlb);
		out.writeObject(zlzt);
		out.writeFloat(zyl);
		out.writeObject(kwlx);
		out.writeObject(kcxx);
		// writeByte keeps only the low eight bits and readByte sign-extends them, so only values
		// from -128 to 127 survive the round trip; 200 reads back as -56.
		out.writeByte(cntPallets);
	}

	public void readExternal(ObjectInput in) throws IOException,
		ClassNotFoundException
	{
		String kwbh = (String) in.readObject();
		// When the id is null, setKwbh is skipped and the line, column and layer stay null.
		if (kwbh != null)
			setKwbh(kwbh);
		kwxl = (String) in.readObject();
		sbh = (String) in.readObject();
		tpbh = (String) in.readObject();
		wzlb = (String) in.readObject();
		zlzt = (String) in.readObject();
		zyl = in.readFloat();
		kwlx = (String) in.readObject();
		kcxx = (List) in.readObject();
		cntPallets = in.readByte();
	}

	public List getKcxx()
	{
		return kcxx;
	}

	public void setKcxx(List kcxx)
	{
		this.kcxx = kcxx;
	}

	public String getKwlx()
	{
		return kwlx;
	}

	public void setKwlx(String kwlx)
	{
		this.kwlx = kwlx;
	}
}
