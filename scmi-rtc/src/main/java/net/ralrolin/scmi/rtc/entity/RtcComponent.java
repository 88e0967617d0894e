/*
 * Wraps a Jazz SCM component with its name, id, last checked date and the ComponentAction found
 * for it. Equality and hashing cover all five fields, so two wrappers of the same component differ
 * once their date or action differs.
 */
package net.ralrolin.scmi.rtc.entity;

import com.ibm.team.scm.common.IComponent;

import java.util.Date;

import net.ralrolin.scmi.rtc.util.ComponentAction;

/**
 * RTCComponent entity
 */
public final class RtcComponent {
	// Jazz SCM component
	private IComponent comp;

	/**
	 * Defaults to the moment of construction, so the no-argument constructor yields a component
	 * last checked now rather than null.
	 */
	private Date lastCheckedDate = new Date(); // last synchronized date
	private ComponentAction compAction;

	private String compName;
	private String compId;

	public RtcComponent() {
	}

	/**
	 * Parameter order puts compId before compName, the reverse of the field order; swapping them
	 * at a call site still compiles.
	 */
	public RtcComponent(IComponent comp, Date lastCheckedDate,
			ComponentAction compAction, String compId, String compName) {
		this.comp = comp;
		this.lastCheckedDate = lastCheckedDate;
		this.compAction = compAction;
		this.compName = compName;
		this.compId = compId;
	}


	public String getCompName() {
		return compName;
	}

	/**
	 * @return the LastCheckedDate
	 */
	public Date getLastCheckedDate() {
		return lastCheckedDate;
	}

	/**
	 * @return the Comp
	 */
	public IComponent getComp() {
		return comp;
	}

	public String getCompId() {
		return compId;
	}

	/**
	 * @return the compAction
	 */
	public ComponentAction getCompAction() {
		return compAction;
	}

	/**
	 * @param compAction the compAction to set
	 */
	public void setCompAction(ComponentAction compAction) {
		this.compAction = compAction;
	}

	/**
	 * comp, compAction and lastCheckedDate have setters and feed this hash, so changing one while
	 * the object is held in a hash-based collection leaves it unreachable there.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((comp == null) ? 0 : comp.hashCode());
		result = prime * result
				+ ((compAction == null) ? 0 : compAction.hashCode());
		result = prime * result
				+ ((lastCheckedDate == null) ? 0 : lastCheckedDate.hashCode());
		result = prime * result + ((compName == null) ? 0 : compName.hashCode());
		result = prime * result + ((compId == null) ? 0 : compId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The class is final, so instanceof keeps equals symmetric.
		if (!(obj instanceof RtcComponent))
			return false;
		RtcComponent other = (RtcComponent) obj;
		if (comp == null) {
			if (other.comp != null)
				return false;
		} else if (!comp.equals(other.comp))
			return false;
		// Reference comparison is enough because ComponentAction is an enum.
		if (compAction != other.compAction)
			return false;
		if (lastCheckedDate == null) {
			if (other.lastCheckedDate != null)
				return false;
		} else if (!lastCheckedDate.equals(other.lastCheckedDate))
			return false;	
		if (compName == null) {
			if (other.compName != null)
				return false;
		} else if (!compName.equals(other.compName))
			return false;
		if (compId == null) {
			if (other.compId != null)
				return false;
		} else if (!compId.equals(other.compId))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Shows the component by its item UUID, guarding against a null comp, and leaves compId
		// out.
		return "ComponentLastCheckPoint [comp=" + (comp == null ? null : comp.getItemId().getUuidValue())
				+ ", compName=" + compName + ", lastCheckedDate=" + lastCheckedDate + ", compAction=" + compAction
				+ "]";
	}


	/**
	 * @param lastCheckedDate the lastCheckedDate to set
	 */
	public void setLastCheckedDate(Date lastCheckedDate) {
		this.lastCheckedDate = lastCheckedDate;
	}


	/**
	 * @param comp the comp to set
	 */
	public void setComp(IComponent comp) {
		this.comp = comp;
	}	
	
}
