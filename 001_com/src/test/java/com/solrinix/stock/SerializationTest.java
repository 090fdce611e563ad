/*
 * Round-trips objects through Java serialization. It checks that Instruction, StockCell, PageData
 * and ComboItem keep the fields their readers use, and it shows the fields that are dropped along
 * the way.
 */
package com.solrinix.stock;

import static org.junit.Assert.*;

import java.io.*;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

import com.solrinix.dbvisit.PageData;
import com.solrinix.swing.ComboItem;

public class SerializationTest {

	/**
	 * Writes one object into memory and reads it back through a fresh stream.
	 */
	static Object roundTrip(Object o) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(o);
		}
		return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
	}

	@Test
	public void instructionKeepsEveryField() throws Exception {
		// The test expects "A0102" to split into line "A0", column "10" and layer "2", and
		// "01-02-03" to split at its hyphens.
		StockCell from = new StockCell("A0102");
		from.setTpbh("T1");
		from.setZyl(1.5f);
		from.setCntPallets(3);
		from.setKcxx(Arrays.asList("k"));
		Instruction in = new Instruction(9);
		in.setFrom(from);
		in.setTo(new StockCell("01-02-03"));
		in.setType(Instruction.TRANSFER);
		in.setStatus(Instruction.BUSY);
		in.setProducer("wms");
		in.setCarrier("P1");
		in.setCarrierLoc("L");
		in.setFootprint("F");
		in.setRemark("r");
		in.setSecureCheck(false);
		in.feedbackURL = "http://x/";
		in.emptySalvers = 4;
		in.priority = 7;
		in.setJobNo(5);
		Instruction back = (Instruction) roundTrip(in);
		assertTrue(back.internalEquals(in));
		// The job number is set to 5 but comes back as 0, so it is not carried; emptySalvers comes
		// back as a short.
		assertEquals(Arrays.asList(9, Instruction.TRANSFER, Instruction.BUSY, "wms", "P1", "L", "F", "r", false, "http://x/", (short) 4, 7, 0),
				Arrays.asList(back.getNo(), back.getType(), back.getStatus(), back.getProducer(), back.getCarrier(), back.getCarrierLoc(),
						back.getFootprint(), back.getRemark(), back.isSecureCheck(), back.feedbackURL, back.emptySalvers, back.priority, back.getJobNo()));
		StockCell c = back.getFrom();
		assertEquals(Arrays.asList("A0", "10", "2", "T1", 1.5f, 3, Arrays.asList("k")),
				Arrays.asList(c.getLine(), c.getColumn(), c.getLayer(), c.getTpbh(), c.getZyl(), c.getCntPallets(), c.getKcxx()));
		assertEquals(Arrays.asList("01", "02", "03"), Arrays.asList(back.getTo().getLine(), back.getTo().getColumn(), back.getTo().getLayer()));
	}

	@Test
	public void pageDataCarriesValueOnlyWithoutQuery() throws Exception {
		// currentPage is never set and reads -1 after the round trip.
		PageData pd = new PageData();
		pd.setPageRows(10);
		pd.setNextPage(2);
		pd.setRowCount(25);
		pd.setValue(new Vector(Arrays.asList("v")));
		PageData back = (PageData) roundTrip(pd);
		assertEquals(Arrays.asList(-1, 2, 10, 25, Arrays.asList("v")),
				Arrays.asList(back.getCurrentPage(), back.getNextPage(), back.getPageRows(), back.getRowCount(), back.getValue()));
		// Once a query is set, the round trip keeps the query and drops the value.
		pd.setSqlQuery("SELECT 1");
		back = (PageData) roundTrip(pd);
		assertEquals("SELECT 1", back.getSqlQuery());
		assertNull(back.getValue());
	}

	@Test
	public void comboItem() throws Exception {
		// Built from a list, a ComboItem takes the first two elements as code and text and ignores
		// the rest, so it equals ComboItem("01","one").
		ComboItem item = new ComboItem(Arrays.asList("01", "one", "extra"));
		assertEquals(new ComboItem("01", "one"), roundTrip(item));
		assertNotEquals(new ComboItem("02", "one"), item);
		// equals also accepts a plain string equal to the text, which is what toString returns.
		assertTrue(item.equals("one"));
		assertEquals("one", item.toString());
		try {
			// A list with fewer than two elements is refused, and a null code throws
			// NullPointerException.
			new ComboItem(Arrays.asList("01"));
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			new ComboItem(null, "x");
			fail();
		} catch (NullPointerException expected) {
		}
	}
}
