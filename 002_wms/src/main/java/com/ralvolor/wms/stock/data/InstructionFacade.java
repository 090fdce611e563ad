/*
 * Serializable, read-only pairing of an Instruction with the place its WMS record lives: table,
 * status column, instruction-ID column, ckdm and the row's id value. Every field is final and set
 * only by the constructor, and the getters return the references as given, with no copying or null
 * checks.
 */
package com.ralvolor.wms.stock.data;

import java.io.Serializable;

import com.solrinix.stock.Instruction;

/**
 * 发给监控系统的指令及其在 WMS 中的来源：表、状态列、指令编号列、仓库、编号值
 */
public class InstructionFacade implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Instruction inst;

	private final String table, statusColumn, instructionIDColumn;

	private final Object ckdm, id;

	public InstructionFacade(Instruction inst, String table, String statusColumn, String instructionIDColumn,
			Object ckdm, Object id) {
		this.inst = inst;
		this.table = table;
		this.statusColumn = statusColumn;
		this.instructionIDColumn = instructionIDColumn;
		this.ckdm = ckdm;
		this.id = id;
	}

	public Instruction getInst() {
		return inst;
	}

	public String getTable() {
		return table;
	}

	public String getStatusColumn() {
		return statusColumn;
	}

	public String getInstructionIDColumn() {
		return instructionIDColumn;
	}

	public Object getCkdm() {
		return ckdm;
	}

	public Object getID() {
		return id;
	}
}
