/*
 * Stand-in for the module framework, which can't be had here: one named statistic value of a run.
 */
package de.softquadrat.datasqill.modules;

public class datasqillStatistic {
	private final long hostId;
	private final String name;
	private final long value;

	public datasqillStatistic(long hostId, String name, long value) {
		this.hostId = hostId;
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public long getValue() {
		return value;
	}

	@Override
	public String toString() {
		return name + "=" + value + " (host " + hostId + ")";
	}
}
