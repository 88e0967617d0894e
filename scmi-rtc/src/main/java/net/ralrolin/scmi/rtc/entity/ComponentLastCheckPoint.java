package net.ralrolin.scmi.rtc.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * Serializable checkpoint for one component that holds only strings and a Date, so it can be
 * stored without the live Jazz component handle.
 */
public class ComponentLastCheckPoint implements Serializable {

	private String name; // component name
	private String id; // component id
	private Date lastCheckPoint; // last synchronized date
	
	public ComponentLastCheckPoint(){
	}

	/**
	 * The Date is kept as passed, not copied, so changing it afterwards also changes this
	 * checkpoint.
	 */
	public ComponentLastCheckPoint(String name, String id,
			Date lastCheckPoint) {		
		this.name = name;
		this.id = id;
		this.lastCheckPoint = lastCheckPoint;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return the lastCheckPoint
	 */
	public Date getLastCheckPoint() {
		return lastCheckPoint;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @param lastCheckPoint the lastCheckPoint to set
	 */
	public void setLastCheckPoint(Date lastCheckPoint) {
		this.lastCheckPoint = lastCheckPoint;
	}
}
