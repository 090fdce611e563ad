/*
 * Models a serializable stock job: a sequence number, source and target cells, a type string, a
 * status and several producer and carrier references. Identity rests on no alone, because equals
 * and hashCode ignore every other field, while internalEquals also compares both cells.
 * writeObject and readObject stream the fields in one fixed order and skip the two transient
 * fields, so startToExecuteTime and jobNo come back as 0 after deserialization. setStatus records
 * the start time only on a READY to BUSY transition.
 */
package com.solrinix.stock;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 库存作业指令，可设定操作状态，有调用者和执行者
 */
public class Instruction implements Serializable, Cloneable {
	/** @serial */
	private static final long serialVersionUID = -8605105615032010001L;

	/**
	 * 指令状态
	 */
	public static final String READY = "0", BUSY = "1", FINISHED = "2",
			FULL_IN = "3", EMPTY_OUT = "4";

	/** 指令类型 */
	public static final String IN = "\u5165\u5e93",
			OUT = "\u51fa\u5e93",
			PICK_OUT = "\u62e3\u9009\u51fa\u5e93",
			SEND_BACK = "\u62e3\u9009\u56de\u5e93",
			TRANSFER = "\u8f6c\u5e93";

	/** 源库位及目标库位 */
	protected StockCell from, to;

	/** 指令状态及调用者 */
	private Object status = READY, producer,
	/* 指示联合设备的唯一ID */
	footprint,
	/** 货箱及货箱所在位置 */
	carrier, carrierLoc;

	/** 是否进行安全校验 */
	private boolean secureCheck = true;

	/** 说明信息 */
	private String remark;

	/** 指令类型 */
	protected String type;
	/** 回执地址 */
	public String feedbackURL;
	/** 空托盘个数 */
	public short emptySalvers;
	/** 优先级 */
	public int priority;

	/** 指令序号，用以唯一标识指令 */
	protected int no;

	/** 该指令开始执行的时间 */
	private transient long startToExecuteTime;
	/** 用来记录使用jobs表格里面的第几条记录 */
	private transient int jobNo;

	public Instruction() {
	}

	public Instruction(int no) {
		this.no = no;
	}

	/** no相同即视为同一指令 */
	public boolean equals(Object obj) {
		// Because hashCode returns no, two instructions with the same no but different cells are
		// interchangeable as keys in hash collections.
		return obj instanceof Instruction && ((Instruction) obj).no == no;
	}

	/* 比较序号、源库位及目标库位 */
	public boolean internalEquals(Instruction instruction) {
		// Each cell check passes when both references are identical, including both null, or when
		// the local cell is non-null and equals the other; a null local cell against a non-null
		// one fails.
		return instruction.no == no
				&& (instruction.getFrom() == from || (from != null && from
						.equals(instruction.getFrom())))
				&& (instruction.getTo() == to || (to != null && to
						.equals(instruction.getTo())));
	}

	public int hashCode() {
		/* no是唯一的,所以用no做hashCode */
		return no;
	}

	/** 源库位 */
	public StockCell getFrom() {
		return from;
	}

	/** 设置源库位 */
	public void setFrom(StockCell from) {
		this.from = from;
	}

	/** 目标库位 */
	public StockCell getTo() {
		return to;
	}

	/** 设置目标库位 */
	public void setTo(StockCell to) {
		this.to = to;
	}

	/** 返回说明信息 */
	public String getRemark() {
		return remark;
	}

	/** 设置说明信息 */
	public void setRemark(String remark) {
		this.remark = remark;
	}

	/** 获取调用者 */
	public String getProducer() {
		return (String) producer;
	}

	/** 设置调用者 */
	public void setProducer(Object producer) {
		this.producer = producer;
	}

	/** 获取指令序号 */
	public int getNo() {
		return no;
	}

	/** 指令类型 */
	public String getType() {
		return type;
	}

	/** 设置指令类型 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * 输出该指令的详细内容
	 * 
	 * @return 该指令的详细内容
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		if (producer != null) {
			sb.append(producer);
		}
		sb.append('.').append(no).append(", \u7c7b\u578b:").append(type);

		if (TRANSFER.equals(type)) {
			sb.append(" \u4ece ").append(from).append(" \u5230 ").append(to);
		} else {
			// Non-transfer types print a single cell, preferring the target and falling back to
			// the source.
			sb.append(", \u5e93\u4f4d:").append(to != null ? to : from);
		}
		return sb.toString();
	}

	/**
	 * 指示执行此指令的联合设备的唯一ID(footprint)
	 * 
	 * @return 指示联合设备的唯一ID
	 */
	public Object getFootprint() {
		return footprint;
	}

	/**
	 * 设置指示联合设备的唯一ID
	 * 
	 * @param footprint 联合设备的唯一ID
	 */
	public void setFootprint(Object footprint) {
		this.footprint = footprint;
	}

	/* 序列化指令 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		/* 写入顺序须与readObject的读取顺序一致 */
		out.writeObject(footprint);
		out.writeObject(from);
		out.writeInt(no);
		out.writeObject(producer);
		out.writeObject(remark);
		out.writeObject(to);
		out.writeObject(type);
		out.writeObject(status);
		out.writeObject(carrier);
		out.writeObject(carrierLoc);
		out.writeBoolean(secureCheck);
		out.writeObject(feedbackURL);
		out.writeShort(emptySalvers);
		out.writeInt(priority);
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		/* 读取顺序须与writeObject的写入顺序一致 */
		footprint = in.readObject();
		from = (StockCell) in.readObject();
		no = in.readInt();
		producer = in.readObject();
		remark = (String) in.readObject();
		to = (StockCell) in.readObject();
		type = (String) in.readObject();
		status = in.readObject();
		carrier = in.readObject();
		carrierLoc = in.readObject();
		secureCheck = in.readBoolean();
		feedbackURL = (String) in.readObject();
		emptySalvers = in.readShort();
		priority = in.readInt();
	}

	/** 得到现在的状态 */
	public Object getStatus() {
		return status;
	}

	/**
	 * A repeated BUSY, or BUSY reached from any status other than READY, such as FINISHED, leaves
	 * the earlier start time unchanged.
	 */
	public void setStatus(Object status) {
		Object oldStatus = this.status;
		this.status = status;
		/* 从待执行转入执行中，才是开始执行  */
		if (Instruction.BUSY.equals(status)&&Instruction.READY.equals(oldStatus)) 
			setStartToExecuteTime(System.currentTimeMillis());
	}

	/* 货箱 */
	public String getCarrier() {
		return (String) carrier;
	}

	public void setCarrier(Object carrier) {
		this.carrier = carrier;
	}

	/* 货箱所在位置 */
	public Object getCarrierLoc() {
		return carrierLoc;
	}

	public void setCarrierLoc(Object carrierLoc) {
		this.carrierLoc = carrierLoc;
	}

	/** 浅克隆，失败时返回null */
	public Object clone() {
		try {
			// The copy shares the same StockCell, producer, carrier and other references and keeps
			// the same no, so it equals the original; transient fields are copied too.
			return super.clone();
		} catch (CloneNotSupportedException ce) {
			return null;
		}
	}
	/**
	 * Changing no changes hashCode, so an instance should not be renumbered while it sits in a
	 * hash-based collection.
	 */
	public void setNo(int no){
		this.no = no;
	}

	public void setStartToExecuteTime(long startToExecuteTime) {
		this.startToExecuteTime = startToExecuteTime;
	}

	public long getStartToExecuteTime() {
		return startToExecuteTime;
	}

	public int getJobNo() {
		return jobNo;
	}
	/**
	 * jobNo is independent of no and plays no part in equality or serialization.
	 */
	public void setJobNo(int no) {
		this.jobNo = no;
	}
	/* 本指令是否要进行安全性检查 */
	public boolean isSecureCheck() {
		return secureCheck;
	}

	public void setSecureCheck(boolean secureCheck) {
		this.secureCheck = secureCheck;
	}

}
