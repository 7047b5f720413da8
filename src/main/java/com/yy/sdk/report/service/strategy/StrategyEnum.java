package com.yy.sdk.report.service.strategy;

public enum StrategyEnum {
	/**
	 * report immediately
	 */
	STRATEGY_OF_IMMEDITALY,
	/**
	 * report when hearbeat event report
	 */
	STRATEGY_OF_HEATBEAT,
	/**
	 * report in startup.
	 */
	STRATEGY_OF_STARTUP;

	@Override
	public String toString() {
		switch (this) {
		case STRATEGY_OF_IMMEDITALY:
			return "immediate";
		case STRATEGY_OF_HEATBEAT:
			return "heartbeat";
		case STRATEGY_OF_STARTUP:
			return "startup";
		default:
			return "other";
		}
	}
}
