/*
 * Stand-in for the module framework, which can't be had here: the answer a module gives back to
 * the scheduling server.
 */
package de.softquadrat.datasqill.modules;

import java.util.List;

public class datasqillTransformationAnswer {
	private final Long requestId;
	private Long errorCode;
	private final String moduleName;
	private String errorMessage;
	private long rowsProcessed;
	private String resultingStatement;
	private final Long rowsRejected;
	private List<datasqillPhysActionDep> dependencyList;
	private List<datasqillStatistic> statistics;

	/**
	 * @param requestId				The request answered
	 * @param errorCode				0 for success, negative for an error
	 * @param moduleName			The module that answers
	 * @param errorMessage			The error or warning text
	 * @param rowsProcessed			Rows processed
	 * @param resultingStatement	The statement run or validated
	 * @param rowsRejected			Rows rejected, -1 when not counted
	 * @param dependencyList		The objects the statements depend on
	 * @param statistics			The statistics of the run
	 */
	public datasqillTransformationAnswer(Long requestId, Long errorCode, String moduleName, String errorMessage, Long rowsProcessed, String resultingStatement, Long rowsRejected, List<datasqillPhysActionDep> dependencyList, List<datasqillStatistic> statistics) {
		this.requestId = requestId;
		this.errorCode = errorCode;
		this.moduleName = moduleName;
		this.errorMessage = errorMessage;
		this.rowsProcessed = rowsProcessed;
		this.resultingStatement = resultingStatement;
		this.rowsRejected = rowsRejected;
		this.dependencyList = dependencyList;
		this.statistics = statistics;
	}

	public Long getRequestId() {
		return requestId;
	}

	public Long getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(Long errorCode) {
		this.errorCode = errorCode;
	}

	public String getModuleName() {
		return moduleName;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public long getRowsProcessed() {
		return rowsProcessed;
	}

	public void setRowsProcessed(long rowsProcessed) {
		this.rowsProcessed = rowsProcessed;
	}

	public String getResultingStatement() {
		return resultingStatement;
	}

	public void setResultingStatement(String resultingStatement) {
		this.resultingStatement = resultingStatement;
	}

	public Long getRowsRejected() {
		return rowsRejected;
	}

	public List<datasqillPhysActionDep> getDependencyList() {
		return dependencyList;
	}

	public void setDependencyList(List<datasqillPhysActionDep> dependencyList) {
		this.dependencyList = dependencyList;
	}

	public List<datasqillStatistic> getStatistics() {
		return statistics;
	}

	public void setStatistics(List<datasqillStatistic> statistics) {
		this.statistics = statistics;
	}
}
